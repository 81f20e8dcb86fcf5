package ru.ixlelio.ntc.autoinformer.file_storage

/**
 * Gson stores the constant name, not value, so renaming a constant invalidates saved configs.
 */
enum class MessageChannel(
    /** Название канала для отправки сообщения */
    val value: String,
) {
    /** Пакет в виде системного по серверу 3 */
    SERVER_1("SRV1"),

    /** Пакет в виде системного по серверу 4 */
    SERVER_2("SRV2"),

    /** Пакет в виде свободного информационного */
    SERVER_3("SRV3"),

    /** Пакет в виде специального информационного */
    SERVER_4_RCS_OR_DRC("SRV4"),

    /** Сообщение на номер телефона сотового терминала */
    SMS("SMS"),

    /** Пакет в виде системного по USB */
    USB("USB"),
    ;
}
