/*
 * Shows the driver–dispatcher chat, backed by the shared Messages.history list. When the view is
 * created it sets up the adapter, replays the history, confirms reading of pending messages and
 * clears the activity's unread badge. Text the driver enters is sent as a packet through the
 * activity's ntcb and appended locally. Dispatcher messages and send results arrive over EventBus
 * only between onStart and onStop. ctx is set in onCreateView, and every other method depends on
 * it.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter

import es.dmoral.toasty.Toasty

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat.view_holder.MessageFromDriverViewHolder
import ru.ixlelio.ntc.autoinformer.ntcb.MessageFromDispatcherEvent
import ru.ixlelio.ntc.autoinformer.ntcb.MessageSendingEvent
import ru.ixlelio.ntc.autoinformer.ntcb.Packet
import ru.ixlelio.ntc.autoinformer.utils.TimeUtils

class ChatFragment : Fragment() {

  /**
   * The cast means this fragment works only inside PassengerTransportationActivity; in any other
   * host it throws a ClassCastException.
   */
  private lateinit var ctx: PassengerTransportationActivity

  private lateinit var messagesListAdapter: MessagesListAdapter<Message>

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val vw = inflater.inflate(R.layout.fragment_chat, container, false)

    ctx = context as PassengerTransportationActivity

    setupMessageListAdapter(vw)
    setupMessageInput(vw)
    setupAttachmentsButton(vw)
    // Открытый чат - все сообщения прочитаны
    ctx.cleanUpUnreadMessageVw()

    return vw
  }

  override fun onStart() {
    super.onStart()
    // Events are delivered only while the fragment is started, and unregistering before
    // super.onStop stops any delivery once the fragment begins stopping.
    EventBus.getDefault().register(this)
  }

  override fun onStop() {
    EventBus.getDefault().unregister(this)
    super.onStop()
  }

  private fun setupMessageInput(vw: View) {
    val messageInput = vw.findViewById<MessageInput>(R.id.messageInputVw)

    // Сообщение водителя уходит диспетчеру по каналу из настроек; его id - время отправки
    messageInput.setInputListener { input ->
      val sentAt = Date()
      // The hex string of the current time serves as the message id in the packet and in the local
      // message.
      val messageId = TimeUtils.currentTimeToHexString()
      // When ntcb is null nothing is sent, yet the message is still added below, so it appears in
      // the chat anyway.
      ctx.ntcb?.send(
        Packet.messageSending(
          ctx,
          channel = ctx.appConfig.messageChannel.value,
          messageId = messageId,
          text = input.toString()
        )
      )
      addMessage(Messages.fromDriver(sentAt, messageId, input.toString()))
      true
    }
  }

  private fun setupMessageListAdapter(vw: View) {
    // Сообщения водителя (отправитель "1") показываются своим холдером со временем отправки
    val holders = MessageHolders().setOutcomingTextConfig(
      MessageFromDriverViewHolder::class.java,
      R.layout.item_message_from_driver,
      MessageFromDriverViewHolder.Payload(ctx)
    )
    // Messages whose author id is "1" are treated as outgoing and use the driver holder configured
    // above.
    messagesListAdapter = MessagesListAdapter("1", holders)
    vw.findViewById<MessagesList>(R.id.messagesList).setAdapter(messagesListAdapter)

    // Replays the stored history without scrolling on each item.
    Messages.history.forEach { messagesListAdapter.addToStart(it, false) }
    // Confirms messages that arrived while the chat was closed, now that the driver can see them.
    confirmReading()
  }

  private fun addMessage(message: Message) {
    // History is the shared store that outlives the fragment, so each message goes into both
    // history and adapter to keep them in step.
    Messages.history.add(message)
    messagesListAdapter.addToStart(message, true)
  }

  /**
   * Сообщения, которые просят подтвердить прочтение, подтверждаются один раз, когда водитель
   * увидел их в чате.
   */
  private fun confirmReading() {
    // Without a connection nothing is confirmed and read stays false, so those messages are
    // confirmed on a later call.
    val ntcb = ctx.ntcb ?: return
    Messages.history.filter { it.confirmReading && !it.read }.forEach {
      ntcb.send(Packet.messageRead(ctx, ctx.appConfig.messageChannel.value, it.messageId))
      // Marking the message read stops later calls from sending the confirmation again.
      it.read = true
    }
  }

  private fun setupAttachmentsButton(vw: View) {
    val messageInput = vw.findViewById<MessageInput>(R.id.messageInputVw)

    messageInput.setAttachmentsListener {
      MaterialDialog(ctx).title(text = "Чат").listItems(
        items = listOf(
          "Отчистить историю сообщений"
        )
      ) { _, index, _ ->
        if (index == 0) {
          clearMessageHistory()
        }
      }.show()
    }
  }

  @Subscribe
  fun onMessageSendingEvent(e: MessageSendingEvent) {
    val result = e.result

    // Result codes map to toasts: 1 means sent, 2 means it cannot be sent now, 3 means a parameter
    // error, and any other value shows a generic failure.
    when (result) {
      1 -> {
        Toasty.success(
          ctx,
          "Сообщение успешно отправлено диспетчеру",
          Toast.LENGTH_SHORT,
          true
        ).show()
      }
      2 -> {
        Toasty.warning(
          ctx,
          "Сообщение не может быть отправлено диспетчеру сейчас",
          Toast.LENGTH_SHORT,
          true
        ).show()
      }
      3 -> {
        Toasty.error(
          ctx,
          "Ошибка в параметрах сообщения водителя",
          Toast.LENGTH_SHORT,
          true
        ).show()
      }
      else -> {
        Toasty.error(
          ctx,
          "Ошибка выполнения команды отправки сообщения диспетчеру",
          Toast.LENGTH_SHORT,
          true
        ).show()
      }
    }
  }

  @Subscribe
  fun onMessageFromDispatcherEvent(e: MessageFromDispatcherEvent) {
    // The driver sees the message at once, so it is confirmed straight away when it asks for that.
    addMessage(Messages.fromDispatcher(e))
    confirmReading()
  }

  /**
   * Clears both the shared history and the adapter so the list and the store stay in step.
   */
  fun clearMessageHistory() {
    Messages.history.clear()
    messagesListAdapter.clear()
  }

  companion object {
    fun newInstance(): ChatFragment {
      return ChatFragment()
    }
  }

}
