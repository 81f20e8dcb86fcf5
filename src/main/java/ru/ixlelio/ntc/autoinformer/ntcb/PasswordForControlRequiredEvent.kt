/*
 * Holds no fields; only the type of an instance carries meaning.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

class PasswordForControlRequiredEvent
