/*
 * Wraps a single nullable Boolean flag marking manual mode.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

data class Mode (val manual: Boolean?)
