/*
 * Reports the battery charge to a listener as a percentage string such as "45 %". The receiver is
 * created once but is registered only between on() and off(), so the calls must alternate,
 * starting with on. Each ACTION_BATTERY_CHANGED broadcast produces one onBatteryLevel call.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

@Deprecated("")
internal class Battery (private val context: Context, private val batteryListener: BatteryListener) {
    private val batteryActionFilter: IntentFilter
    private val batteryActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_BATTERY_CHANGED  -> {
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // For example, level 45 and scale 100 give 45.0 and print "45 %"; toInt
                    // truncates, so 45.9 prints "45 %".
                    val percentage = (level.toFloat() / scale) * 100
                    batteryListener.onBatteryLevel("${percentage.toInt()} %")
                }

            }
        }
    }

    init {
        batteryActionFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    }

    fun on() {
        context.registerReceiver(batteryActionReceiver, batteryActionFilter)
    }

    fun off() {
        context.unregisterReceiver(batteryActionReceiver)
    }

    interface BatteryListener {
        fun onBatteryLevel(batteryLevel: String)
    }
}
