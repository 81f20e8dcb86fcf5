/*
 * Замена библиотеки chatkit (com.github.stfalcon:chatkit), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывает чат приложения.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stfalcon.chatkit.R;

/**
 * Поле ввода с кнопкой отправки и кнопкой вложений (видна, когда задан её обработчик).
 */
public class MessageInput extends LinearLayout {

    private final EditText input;
    private final Button sendButton;
    private final Button attachmentButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_message_input, this);
        input = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.messageSendButton);
        attachmentButton = findViewById(R.id.attachmentButton);
        sendButton.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendButton.setOnClickListener(v -> submit());
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
        // In this stub the attachment button is shown whenever a listener is set and hidden when
        // it is null. In chatkit its visibility comes from the showAttachmentButton layout
        // attribute instead.
        attachmentButton.setVisibility(attachmentsListener != null ? View.VISIBLE : View.GONE);
    }

    public EditText getInputEditText() {
        return input;
    }

    // Пустое поле не отправляется; поле очищается, когда обработчик принял текст
    private void submit() {
        CharSequence text = input.getText();
        if (text.length() > 0 && inputListener != null && inputListener.onSubmit(text)) {
            input.setText("");
        }
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
