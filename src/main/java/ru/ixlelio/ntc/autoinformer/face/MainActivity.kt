/*
 * Entry screen that asks for storage and location permissions and then sends the user on. onCreate
 * starts askForPermissions on the main thread. Once all three permissions are granted, the stored
 * config picks the next screen: settings when both appConfigPassword and last6ImeiDegits are
 * empty, and passenger transportation otherwise. Refusing any permission closes the activity.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.araujo.jordan.excuseme.ExcuseMe
import com.blankj.utilcode.util.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.ixlelio.ntc.autoinformer.R
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Navigation.goToMainActivity uses this factory to come back here.
         */
        fun getIntent(context: Context) =
            Intent(context, MainActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Проверим на доступ к файлу на sdcard и геолокации
        GlobalScope.launch(Dispatchers.Main) {
            askForPermissions()
        }
    }

    /**
     * Suspends until the user answers the permission prompt. Every branch ends with this activity
     * finished, either directly or through Navigation.
     */
    suspend fun askForPermissions() {
        val result = ExcuseMe.couldYouGive(this).permissionFor(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // All three must be granted. A partial grant, for example location allowed but storage
        // denied, takes the finish() branch.
        if (result.granted.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            result.granted.contains(android.Manifest.permission.ACCESS_FINE_LOCATION) &&
            result.granted.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {

            val appConfig=AppConfigStorage.get(this)

            LogUtils.d(appConfig)

            // Only a config with both fields empty counts as a first launch. A config with a
            // password but no IMEI digits goes to passenger transportation.
            val fillApplicationConfigFirstTime =
                appConfig.appConfigPassword.isEmpty() &&
                appConfig.last6ImeiDegits.isEmpty()

           if (fillApplicationConfigFirstTime) {
                Navigation.goToAppConfigActivity(this)
            } else {
                Navigation.goToPassengerTransportationActivity(this)
            }
        } else {
            finish()
        }
    }
}
