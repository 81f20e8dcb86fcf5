package ru.ixlelio.ntc.autoinformer.ntcb

/**
 * The raw result text after "*@AINF ROUTE,", such as "OK" or "NOROUTE"; nothing here checks it.
 */
data class RouteChangeEvent(val result: String)
