/*
 * Pushes the current time ("HH:mm") and date ("dd.MM.yy") to a listener about once a second from a
 * coroutine on the IO dispatcher, so callbacks arrive on a background thread. on() starts the loop
 * only when no job is held, and off() cancels the job and clears it so on() can start the loop
 * again.
 */
package ru.ixlelio.ntc.autoinformer.face

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

@Deprecated("")
internal class Clock (private val clockListener: ClockListener) {
    private var clock: Job? = null

    interface ClockListener {
        fun onDateTime(time: String, date: String)
    }

    fun on() {
        if(clock == null) {
            clock = GlobalScope.launch(Dispatchers.IO) {
                while (true) {
                    clockListener.onDateTime (
                        DateTimeFormat.forPattern("HH:mm").print(DateTime()),
                        DateTimeFormat.forPattern("dd.MM.yy").print(DateTime())
                    )
                    // delay is the suspension point where the cancellation from off() takes effect
                    // and ends the loop.
                    delay(1000)
                }
            }
        }
    }

    fun off() {
        clock?.cancel()
        clock = null
    }
}
