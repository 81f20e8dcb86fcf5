package ru.ixlelio.ntc.autoinformer.utils

import com.google.common.io.BaseEncoding
import java.nio.ByteBuffer

/**
 * Утилитный класс для работы с последовательностью байтов
 */
object ByteUtils {

    /**
     * Возвращает массив байтов в 16-ричном представлении в верхнем регистре
     */
    fun toHex(bytes: ByteArray): String = BaseEncoding.base16().encode(bytes).toUpperCase()

    /**
     * Возвращает массив байтов из строки в 16-ричном представлении (нечувствительно к регистру)
     */
    fun fromHex(hex: String): ByteArray = BaseEncoding.base16().decode(hex.toUpperCase())

    /**
     * То же, что toHex(bytes), в виде расширения (другое имя в JVM, чтобы не совпасть с ним)
     */
    @JvmName("toHexOf")
    fun ByteArray.toHex(): String = toHex(this)

    /**
     * То же, что fromHex(hex), в виде расширения (другое имя в JVM, чтобы не совпасть с ним)
     */
    @JvmName("fromHexOf")
    fun String.fromHex(): ByteArray = fromHex(this)

    /**
     * Возвращает 4-байтное представление числа в обратном порядке (Little-endian)
     */
    fun toReversed4ByteArray(value: Int): ByteArray =
            ByteBuffer.allocate(4).putInt(java.lang.Integer.reverseBytes(value)).array()

    /**
     * Возвращает 4-байтное число, восстановленное из массива байтов (Little-endian)
     */
    fun reversed4ByteArrayToInt(byteArray: ByteArray): Int =
            java.lang.Integer.reverseBytes(ByteBuffer.wrap(byteArray).int)

}
