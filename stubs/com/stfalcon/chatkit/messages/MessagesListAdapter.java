/*
 * Замена библиотеки chatkit (com.github.stfalcon:chatkit), которой нет ни в одном доступном
 * реестре: своя реализация только того, что вызывает чат приложения.
 */
package com.stfalcon.chatkit.messages;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Сообщения от новых к старым. Сообщения, чей автор - тот, кто пишет (senderId), исходящие.
 */
public class MessagesListAdapter<M extends IMessage>
        extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<M>> {

    private static final int INCOMING = 0;
    private static final int OUTCOMING = 1;

    private final String senderId;
    private final MessageHolders holders;
    private final List<M> items = new ArrayList<>();
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, MessageHolders holders) {
        this.senderId = senderId;
        this.holders = holders;
    }

    public void addToStart(M message, boolean scroll) {
        // Only the message is inserted. Unlike chatkit, this stub adds no date headers between
        // days, so every row is a message.
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        return senderId.equals(items.get(position).getUser().getId()) ? OUTCOMING : INCOMING;
    }

    @NonNull
    @Override
    public MessageHolders.BaseMessageViewHolder<M> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holders.create(parent, viewType == OUTCOMING);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolders.BaseMessageViewHolder<M> holder, int position) {
        holder.onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
