/*
 * Cellular registration state the record parser derives from module status bits: none, home or
 * roaming.
 */
package ru.ixlelio.ntc.autoinformer.ntcb.flex

enum class CellularNetworkStatus {
    NO,
    HOME,
    ROAM
}
