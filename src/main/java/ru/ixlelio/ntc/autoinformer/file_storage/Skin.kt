package ru.ixlelio.ntc.autoinformer.file_storage

/**
 * NOT_SET is the config default; constants are saved by name.
 */
enum class Skin {
    /** Скин пока еще не определен */
    NOT_SET,

    /** Скин для пассажирских перевозок */
    PASSENGER_TRANSPORTATION,
}
