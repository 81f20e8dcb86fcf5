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
import org.junit.Assert.assertNull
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
 * J1: запуск приложения, как его запускает пользователь (MAIN / LAUNCHER).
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
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun firstRunOpensSettingsScreen() {
        shadowOf(app).grantPermissions(*permissions)
        val main = launch()

        val next = shadowOf(app).nextStartedActivity
        assertEquals(AppConfigActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)

        val screen = Robolectric.buildActivity(AppConfigActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
