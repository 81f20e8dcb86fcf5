package ru.ixlelio.ntc.autoinformer.ntcb

import ru.ixlelio.ntc.autoinformer.ntcb.flex.Record

/**
 * Carries the FLEX record parsed from a "*#A" reply; its fields stay null when the record lacks
 * them.
 */
data class TelemetryEvent(val record: Record)
