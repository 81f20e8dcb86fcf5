/*
 * Robolectric tests of AppConfigStorage. Files are saved under a subfolder of the external files
 * directory, checked for existence and listed by extension. AppConfig is loaded when its JSON file
 * is missing or empty.
 */
package ru.ixlelio.ntc.autoinformer.file_storage

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Файлы в папке приложения; настройки по умолчанию.
 */
@RunWith(RobolectricTestRunner::class)
class FileStorageTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedFileExistsAndIsListedByItsExtension() {
        assertFalse(AppConfigStorage.isFileWithSuchNameAlreadyExists(app, "logs/2", "map", ".bin"))
        val file = AppConfigStorage.saveFile(app, "logs/2", "map", ".bin", byteArrayOf(1, 2))!!
        // ROUTE.BIN is listed under the filter ".bin" while note.txt is not, so the extension
        // match ignores case.
        AppConfigStorage.saveFile(app, "logs/2", "ROUTE", ".BIN", byteArrayOf(3))
        AppConfigStorage.saveFile(app, "logs/2", "note", ".txt", byteArrayOf(4))

        assertEquals(File(app.getExternalFilesDir(null), "logs/2/map.bin"), file)
        assertArrayEquals(byteArrayOf(1, 2), file.readBytes())
        assertTrue(AppConfigStorage.isFileWithSuchNameAlreadyExists(app, "logs/2", "map", ".bin"))
        assertEquals(setOf("map.bin", "ROUTE.BIN"), AppConfigStorage.getFileList(app, "logs/2", listOf(".bin")).map { it.name }.toSet())
    }

    @Test
    fun missingOrEmptyConfigGivesDefaults() {
        // With no config file get returns defaults, and an empty AppConfig.json gives the same
        // defaults.
        assertEquals(AppConfig(), AppConfigStorage.get(app))
        File(AppConfigStorage.getAppDirectory(app), "AppConfig.json").writeText("")
        assertEquals(AppConfig(), AppConfigStorage.get(app))
    }
}
