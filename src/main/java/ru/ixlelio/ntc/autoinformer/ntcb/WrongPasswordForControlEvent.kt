/*
 * Holds no fields, so every instance is interchangeable and only its type matters.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

class WrongPasswordForControlEvent
