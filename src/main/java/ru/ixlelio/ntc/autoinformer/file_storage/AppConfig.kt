/*
 * Holds the app's settings, which AppConfigStorage saves as JSON and rebuilds from these defaults
 * when the file is empty.
 */
package ru.ixlelio.ntc.autoinformer.file_storage

import android.content.pm.ActivityInfo

/**
 * Every parameter has a default, so AppConfig() is the full default configuration; dispatcherId
 * and driverId are read-only.
 */
data class AppConfig(
    var appConfigPassword: String = "",

    var last6ImeiDegits: String = "",

    var skin: Skin = Skin.NOT_SET,

    var connection: Connection = Connection.BLUETOOTH,

    var passwordForControl: String = "",

    var messageChannel: MessageChannel = MessageChannel.SERVER_1,

    var phoneForSmsChannel: String = "",

    var telemetryRequestPeriodS: Int = 5,

    var screenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,

    val dispatcherId: String = "",

    val driverId: String = "1",
)
