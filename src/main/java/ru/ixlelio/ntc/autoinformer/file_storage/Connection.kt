package ru.ixlelio.ntc.autoinformer.file_storage

/**
 * Saved by constant name in the JSON config, so renaming breaks stored settings.
 */
enum class Connection {
    /** Подключение к программируемому терминалу осуществляется по Bluetooth */
    BLUETOOTH,

    /** Подключение к программируемому терминалу осуществляется по USB */
    USB,
}
