package ru.ixlelio.ntc.autoinformer.file_storage

import android.content.Context
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.io.FileFilter

/**
 * Интерфейс, обеспечивающий работу с текстовыми файлами.
 */
interface FileStorage<T> {
    /**
     * Сохранить данные, которые представляют собой строку в файле
     *
     * @param context [Context] контекст, который необходим для получения хранилища.
     * @param file объект, который содержит данные для сохранения.
     * @return `true` если операция завершена успешно, иначе `false`.
     */
    fun save(context: Context, file: T): Boolean

    fun get(context: Context): T

    /**
     * Сохранить данные, которые представляют собой двоичный файл в файле
     *
     * @param context [Context] контекст, который необходим для получения хранилища.
     * @param directoryPath путь к директории от корня директории App.
     * @param fileName имя файла.
     * @param fileExtension расширение файла.
     * @param content массив байтов для записи в файл.
     * @return ссылка на файл(который может быть использован для получения метаданных файла) в случае если операция завершена успешно, иначе `null`.
     */
    fun saveFile(
        context: Context,
        directoryPath: String,
        fileName: String,
        fileExtension: String = "",
        content: ByteArray,
    ): File? {
        // The directory is created if absent, so saving needs no prior setup.
        val dir = getDirectory(context, directoryPath)
        // The extension is appended as given, so it needs its dot: "map" + ".bin" gives "map.bin",
        // but "map" + "bin" gives "mapbin".
        val file = File(dir.absolutePath, fileName + fileExtension)
        // A failed write yields null instead of an exception.
        return if (!FileIOUtils.writeFileFromBytesByStream(file, content)) null else file
    }

    /**
     * Проверить, существует ли файл
     *
     * @param context [Context] контекст, который необходим для получения хранилища.
     * @param directoryPath путь к директории от корня директории App.
     * @param fileName имя файла.
     * @param fileExtension расширение файла.
     * @return `true` если файл уже существует, иначе `false`.
     */
    fun isFileWithSuchNameAlreadyExists(
        context: Context,
        directoryPath: String,
        fileName: String,
        fileExtension: String = "",
    ): Boolean {
        // Even this existence check creates the directory if it is absent.
        val dir = getDirectory(context, directoryPath)
        val file = File(dir.absolutePath, fileName + fileExtension)
        return file.exists()
    }

    /**
     * Получить список файлов, находящихся в директории, где полученный файл имеет одно из указанных расширений.
     *
     * @param context [Context] контекст, который необходим для получения хранилища.
     * @param directoryPath путь к директории от корня директории App.
     * @param fileExtensions расширение файлов.
     * @return список файлов с указанными расширениями.
     */
    fun getFileList(context: Context, directoryPath: String, fileExtensions: List<String>): List<File> {
        val dir = getDirectory(context, directoryPath)
        return FileUtils.listFilesInDirWithFilter(
            dir,
            FileFilter {
                // A null entry is rejected, and an empty extension list rejects every file.
                it?.run {
                    for (extension in fileExtensions) {
                        // Case-insensitive suffix match, so ".txt" also picks up "A.TXT"; an empty
                        // string matches every name.
                        if (name.endsWith(extension, true)) {
                            return@FileFilter true
                        }
                    }
                }
                false
            },
        )
    }

    /** Получить папку App в ExternalStorage, которую пользователь может увидеть в файловом менеджере */
    fun getAppDirectory(context: Context) = getDirectory(context, "NTCDisplay")

    /**
     * Получить папку App `directoryPath` в ExternalStorage, которую пользователь может увидеть в файловом менеджере
     *
     * @param context [Context] контекст, который необходим для получения хранилища.
     * @param directoryPath путь к директории от корня директории App.
     * @return ссылка на файл.
     */
    fun getDirectory(context: Context, directoryPath: String): File {
        // Throws when external storage is unavailable, since getExternalFilesDir then returns
        // null; this app-specific folder is removed on uninstall.
        val dir = File(context.getExternalFilesDir(null)!!.absolutePath, directoryPath)
        // Parent directories are created too, so directoryPath may be nested, e.g. "logs/2".
        FileUtils.createOrExistsDir(dir)
        return dir
    }
}
