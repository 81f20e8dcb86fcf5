/*
 * The three SD file steps, matching Packet's open, read and close factories.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

enum class SdOperation { OPEN_FILE_FOR_READING, READ_FILE, CLOSE_FILE }
