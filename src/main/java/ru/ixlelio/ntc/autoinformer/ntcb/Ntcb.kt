package ru.ixlelio.ntc.autoinformer.ntcb

/**
 * As a const val it is inlined at each use, so callers must recompile after a change.
 */
const val GEOZONES_LST = "GEOZONES.LST"
