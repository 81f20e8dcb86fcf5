/*
 * Driver status that Ntcb posts only when a DDS query answer reports code 1.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

data class DriverStatusEvent (val driverStatus: Int)
