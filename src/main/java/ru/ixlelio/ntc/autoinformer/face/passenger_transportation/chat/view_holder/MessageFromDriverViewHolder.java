/*
 * Chat view holder that draws a driver's message with the chat library's outgoing text layout. It
 * then fills a sentAt view with the message time as hours and minutes.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat.view_holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ixlelio.ntc.autoinformer.R;
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat.Message;

public class MessageFromDriverViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<Message> {

  public MessageFromDriverViewHolder(View itemView, Object payload) {
    super(itemView, payload);
  }

  @Override
  public void onBind(Message message) {
    super.onBind(message);

    // The lookup runs on every bind, and the layout must contain a view with id sentAt.
    TextView sentAt = this.itemView.findViewById(R.id.sentAt);
    DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
    // The getTime value is printed as epoch milliseconds in the formatter's default zone, so a
    // time of five past two in the afternoon shows as 14:05.
    sentAt.setText(formatter.print(message.getReceivedOrSentAt().getTime()));
  }

  public static class Payload {

    private final Context context;

    public Payload(Context context) {
      this.context = context;
    }
  }
}
