package ru.ixlelio.ntc.autoinformer.file_storage

import android.content.Context
import com.blankj.utilcode.util.FileIOUtils
import com.google.gson.Gson
import java.io.File

object AppConfigStorage : FileStorage<AppConfig> {
    private val gson = Gson()

    /**
     * Replaces the whole file with the current JSON; false means the write failed.
     */
    override fun save(context: Context, file: AppConfig): Boolean =
        FileIOUtils.writeFileFromString(getAppConfigFile(context), gson.toJson(file))

    override fun get(context: Context): AppConfig {
        // An empty file makes Gson return null, so fall back to the defaults then as well
        return FileIOUtils.readFile2String(getAppConfigFile(context))?.run {
            // A missing file also gives null here, so the defaults are returned.
            gson.fromJson(this, AppConfig::class.java)
        } ?: AppConfig()
    }

    private fun getAppConfigFile(context: Context) = File(getAppDirectory(context).absolutePath, "AppConfig.json")
}
