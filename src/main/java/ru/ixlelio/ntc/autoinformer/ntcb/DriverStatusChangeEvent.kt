/*
 * Result code and new driver status parsed by Ntcb from a DDS change answer.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

data class DriverStatusChangeEvent (
        val result: Int,
        val driverStatus: Int
)
