/*
 * Robolectric tests of Ntcb over a fake Connectable that records each frame it sends in sent,
 * while this class collects the events Ntcb posts on the default EventBus in events. Both are
 * thread-safe lists because the retry test polls them with Terminal.waitFor while Ntcb adds to
 * them. setUp registers the subscriber, and tearDown unregisters it and cleans up Ntcb, so one
 * test's queue and events don't carry into the next.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

import android.os.Parcelable
import java.util.concurrent.CopyOnWriteArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ixlelio.ntc.autoinformer.Terminal
import ru.ixlelio.ntc.autoinformer.connection.Connectable
import ru.ixlelio.ntc.autoinformer.ntcb.evangel.EvangelChecker

/**
 * Кадры NTCB, их сборка из кусков и доставка пакетов с повторами.
 */
@RunWith(RobolectricTestRunner::class)
class NtcbTest {

    private val sent = CopyOnWriteArrayList<ByteArray>()
    private val events = CopyOnWriteArrayList<Any>()
    private val ntcb = Ntcb(object : Connectable {
        override fun open(parcelable: Parcelable) {}
        override fun close() {}
        override fun send(data: ByteArray) { sent += data }
        override fun cleanUp() {}
    }, RuntimeEnvironment.getApplication())

    @Subscribe
    fun onDriverStatus(e: DriverStatusEvent) { events += e }

    @Subscribe
    fun onDriverStatusChange(e: DriverStatusChangeEvent) { events += e }

    @Subscribe
    fun onNoAnswer(e: NoAnswerFromDeviceEvent) { events += e }

    @Before
    fun setUp() = EventBus.getDefault().register(this)

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        ntcb.cleanUp()
    }

    @Test
    fun frameSplitInTwoChunksIsHandledOnce() {
        // The frame is split at byte 10, inside the header that begins with @NTC. The first chunk
        // alone posts nothing; the second completes the frame and exactly one DriverStatusEvent(3)
        // follows.
        val frame = Packet.buildData("*#DDS 1,1,3".toByteArray())
        ntcb.parse(frame.copyOfRange(0, 10))
        ntcb.parse(frame.copyOfRange(10, frame.size))
        assertEquals(listOf(DriverStatusEvent(3)), events)
    }

    @Test
    fun unansweredPacketIsSentThreeTimesThenReportedAndAnAnswerTakesItOffTheQueue() {
        // With 3 as the third argument and no answer, the frame goes out three times and then one
        // NoAnswerFromDeviceEvent carrying this packet is posted.
        val unanswered = Packet("*!DDS *@DDS", Packet.buildData("*!DDS 1,4".toByteArray()), 3, 100)
        ntcb.send(unanswered)
        Terminal.waitFor { events.isNotEmpty() }
        assertEquals(listOf(NoAnswerFromDeviceEvent(unanswered)), events)
        assertEquals(3, sent.count { it.contentEquals(unanswered.data) })

        events.clear()
        val answered = Packet("*!DDS *@DDS", Packet.buildData("*!DDS 1,5".toByteArray()), 3, 100)
        ntcb.send(answered)
        Terminal.waitFor { sent.any { it.contentEquals(answered.data) } }
        // A matching *@DDS answer after the first send stops the repeats. The half-second sleep
        // leaves room for more sends, yet only one is counted, and the answer posts
        // DriverStatusChangeEvent(1, 5).
        ntcb.parse(Packet.buildData("*@DDS 1,1,5".toByteArray()))
        Thread.sleep(500)
        assertEquals(listOf(DriverStatusChangeEvent(1, 5)), events)
        assertEquals(1, sent.count { it.contentEquals(answered.data) })
    }

    @Test
    fun builtFramesPassTheCheckerAndCorruptedOnesAreHeldBack() {
        // For the three-byte body "*?A" the frame starts with @NTC and bytes 12 and 13 hold the
        // length 3 little-endian. The checker returns a valid frame as it is.
        val frame = Packet.buildData("*?A".toByteArray())
        assertArrayEquals("@NTC".toByteArray(), frame.copyOfRange(0, 4))
        assertArrayEquals(byteArrayOf(3, 0), frame.copyOfRange(12, 14))
        assertArrayEquals(frame, EvangelChecker().check(frame))

        // Changing the byte at index 15 or the one at index 16 is enough for check to return null.
        val badHeader = frame.copyOf().also { it[15] = (it[15] + 1).toByte() }
        assertNull(EvangelChecker().check(badHeader))
        val badBody = frame.copyOf().also { it[16] = '!'.code.toByte() }
        assertNull(EvangelChecker().check(badBody))
    }
}
