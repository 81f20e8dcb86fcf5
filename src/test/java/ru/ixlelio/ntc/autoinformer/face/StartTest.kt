/*
 * Launches MainActivity with the package's launcher intent, then checks which screen it hands over
 * to. That depends on whether a config is saved and whether the location and storage permissions
 * are granted. The first test also renders the settings screen into a PNG. NATIVE graphics mode
 * and the fixed qualifiers give that drawing a real canvas and a set screen size.
 */
package ru.ixlelio.ntc.autoinformer.face

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfig
import ru.ixlelio.ntc.autoinformer.file_storage.AppConfigStorage
import ru.ixlelio.ntc.autoinformer.face.passenger_transportation.PassengerTransportationActivity

/**
 * Запуск приложения, как его запускает пользователь (MAIN / LAUNCHER).
 * Первый тест заодно - запуск из README: снимок следующего экрана в target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private fun launch(): MainActivity {
        // !! throws if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs work MainActivity posted during setup before the started intent is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun firstRunOpensSettingsScreen() {
        // Granting all three permissions means no request dialog comes between launch and the next
        // screen.
        shadowOf(app).grantPermissions(*permissions)
        val main = launch()

        val next = shadowOf(app).nextStartedActivity
        assertEquals(AppConfigActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)

        // The settings screen is built from the intent MainActivity sent, so it gets the same
        // extras.
        val screen = Robolectric.buildActivity(AppConfigActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        // The path is relative to the test's working directory, which is why target is created
        // first.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun configuredAppOpensPassengerTransportationScreen() {
        shadowOf(app).grantPermissions(*permissions)
        // A saved password and IMEI digits are enough for the launcher to skip the settings
        // screen.
        AppConfigStorage.save(app, AppConfig(appConfigPassword = "1111", last6ImeiDegits = "123456"))
        launch()

        val next = shadowOf(app).nextStartedActivity
        assertEquals(PassengerTransportationActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun deniedPermissionClosesTheScreen() {
        // Only ACCESS_FINE_LOCATION is left out, so it should be the only permission requested.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = launch()

        // Пользователь отказывает в системном диалоге
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(main.isFinishing)
        // запущен только системный диалог разрешений, экраны приложения - нет
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // Only the system permission dialog may have been started. No intent may name a screen of
        // this app.
        assertTrue(started.none { it.component?.packageName == app.packageName })
    }
}
