/*
 * Screen-switching helpers: each one starts the target activity through its getIntent factory and
 * then finishes the caller. Back therefore does not return to the previous screen.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.app.Activity

import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity

object Navigation {
    fun goToAppConfigActivity(activity: Activity) {
        activity.startActivity(AppConfigActivity.getIntent(activity))
        activity.finish()
    }
    fun goToPassengerTransportationActivity(activity: Activity) {
        activity.startActivity(PassengerTransportationActivity.getIntent(activity))
        activity.finish()
    }
    fun goToMainActivity(activity: Activity) {
        activity.startActivity(MainActivity.getIntent(activity))
        activity.finish()
    }
}
