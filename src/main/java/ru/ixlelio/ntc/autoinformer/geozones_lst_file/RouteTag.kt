/*
 * Holds one route's attributes as nullable strings that default to null, so absent values differ
 * from empty ones.
 */
package ru.ixlelio.ntc.autoinformer.geozones_lst_file

data class RouteTag(val idAttribute: String? = null, val beginAttribute: String? = null, val endAttribute: String? = null, val numberAttribute: String? = null,
                    val charAttribute: String? = null, val setsndAttribute: String? = null, val flagsAttribute: String? = null, val countStopAttribute: String? = null)
