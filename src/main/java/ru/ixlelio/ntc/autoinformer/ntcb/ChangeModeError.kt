/*
 * Empty event posted by Ntcb when a mode-change answer lacks OK.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

class ChangeModeError
