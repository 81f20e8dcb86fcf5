/*
 * Plays the dispatcher through a Terminal against the chat tab of the passenger screen. It checks
 * the acknowledgement and unread badge for an incoming message, the single read confirmation, a
 * driver message sent in Windows-1251 with its delivery toast, and clearing the history from the
 * chat menu.
 */
package ru.ixlelio.ntc.autoinformer.face.passenger_transportation.chat

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.stfalcon.chatkit.messages.MessagesList
import java.util.Date
import org.joda.time.format.DateTimeFormat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.Terminal
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity

/**
 * Чат с диспетчером.
 */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {

    /**
     * Saves the default config before the screen is built, so the link opens to the default
     * device.
     */
    private val terminal = Terminal().apply { saveConfig() }

    @After
    fun tearDown() = terminal.stop()

    @Test
    fun dispatcherAndDriverMessages() {
        val activity = terminal.start(PassengerTransportationActivity::class.java).get()
        val navbar = activity.findViewById<BottomNavigationView>(R.id.navbar)
        val unread = activity.findViewById<TextView>(R.id.numberOfUnreadMessages)

        // Сообщение диспетчера, пока чат закрыт
        terminal.send("*>DDM 1,5F5E1000,1,Проверка связи")
        // The app acknowledges at once, echoing the message's hex value, and counts the message as
        // unread while the chat is closed.
        assertEquals("*<DDM 1,1,5F5E1000", String(terminal.expect("*<DDM")))
        assertEquals("1", unread.text)

        // Opening the chat shows the message, resets the counter to "0" and hides the badge.
        navbar.selectedItemId = R.id.chat
        Terminal.idle()
        val list = activity.findViewById<MessagesList>(R.id.messagesList)
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue("Проверка связи" in Terminal.texts(list))
        assertEquals("0", unread.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.unreadMessages).visibility)

        // Подтверждение прочтения - один раз
        assertEquals("*!DDM SRV1,1,5F5E1000,2", String(terminal.expect("*!DDM")))
        // After the terminal acknowledges, switching tabs away and back must not send a second
        // confirmation.
        terminal.send("*@DDM 1,1,5F5E1000")
        navbar.selectedItemId = R.id.monitor
        navbar.selectedItemId = R.id.chat
        Terminal.idle()

        // Сообщение водителя
        val input = activity.findViewById<EditText>(R.id.messageInput)
        input.setText("Еду по маршруту")
        val sentAt = DateTimeFormat.forPattern("HH:mm").print(Date().time)
        activity.findViewById<View>(R.id.messageSendButton).performClick()
        Terminal.idle()
        val sent = terminal.expect("*!DDM")
        // следующий *!DDM - уже сообщение водителя (тип подтверждения 1), а не второе подтверждение
        assertTrue(Regex("\\*!DDM SRV1,1,[0-9A-F]+,1,.+").matches(String(sent, Charsets.ISO_8859_1)))
        assertArrayEquals("Еду по маршруту".toByteArray(charset("windows-1251")),
            sent.copyOfRange(sent.size - "Еду по маршруту".length, sent.size))
        val texts = Terminal.texts(activity.findViewById<MessagesList>(R.id.messagesList))
        assertTrue(texts.containsAll(listOf("Еду по маршруту", sentAt)))
        // The input is cleared after sending, and the sent message shows with its HH:mm time.
        assertEquals("", input.text.toString())

        // The terminal's acknowledgement for the driver's message brings the success toast.
        terminal.send("*@DDM 1,1,5F5E1001")
        assertEquals("Сообщение успешно отправлено диспетчеру", ShadowToast.getTextOfLatestToast())

        // Меню чата: очистка истории
        activity.findViewById<View>(R.id.attachmentButton).performClick()
        Terminal.idle()
        val menu = ShadowDialog.getLatestDialog() as MaterialDialog
        // The first item in the chat menu clears the history, so the list is left with no items.
        menu.getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Terminal.idle()
        assertEquals(0, activity.findViewById<MessagesList>(R.id.messagesList).adapter!!.itemCount)
    }
}
