/*
 * Замена библиотеки chatkit (com.github.stfalcon:chatkit), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывает чат приложения.
 */
package com.stfalcon.chatkit.messages;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.models.IMessage;

/**
 * Какими холдерами и разметкой показываются входящие и исходящие сообщения.
 */
public class MessageHolders {

    private Class<? extends BaseMessageViewHolder<? extends IMessage>> outcomingHolder =
            castHolder(OutcomingTextMessageViewHolder.class);
    private int outcomingLayout = R.layout.item_outcoming_text_message;
    private Object outcomingPayload;

    /**
     * Свой холдер исходящих сообщений: класс с конструктором (View, Object), разметка и данные,
     * которые холдер получит в payload.
     */
    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder,
                                                 int layout, Object payload) {
        this.outcomingHolder = holder;
        this.outcomingLayout = layout;
        this.outcomingPayload = payload;
        return this;
    }

    @SuppressWarnings("unchecked")
    <M extends IMessage> BaseMessageViewHolder<M> create(ViewGroup parent, boolean outcoming) {
        Class<? extends BaseMessageViewHolder<? extends IMessage>> holder =
                outcoming ? outcomingHolder : castHolder(IncomingTextMessageViewHolder.class);
        int layout = outcoming ? outcomingLayout : R.layout.item_incoming_text_message;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            // Only a public (View, Object) constructor is looked up, and if it is missing the stub
            // throws IllegalStateException. The chatkit library also accepts a holder that has
            // just a (View) constructor.
            return (BaseMessageViewHolder<M>) holder.getConstructor(View.class, Object.class)
                    .newInstance(view, outcoming ? outcomingPayload : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Холдер " + holder + " не создаётся из (View, Object)", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends BaseMessageViewHolder<? extends IMessage>> castHolder(Class<?> holder) {
        return (Class<? extends BaseMessageViewHolder<? extends IMessage>>) holder;
    }

    public abstract static class BaseMessageViewHolder<M extends IMessage> extends RecyclerView.ViewHolder {

        protected Object payload;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        /**
         * Текст в messageText, время в messageTime, если такой вид есть в разметке.
         */
        public void onBind(M message) {
            ((TextView) itemView.findViewById(R.id.messageText)).setText(message.getText());
            TextView time = itemView.findViewById(R.id.messageTime);
            if (time != null && message.getCreatedAt() != null) {
                time.setText(DateFormat.format("HH:mm", message.getCreatedAt()));
            }
        }
    }

    public static class IncomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
