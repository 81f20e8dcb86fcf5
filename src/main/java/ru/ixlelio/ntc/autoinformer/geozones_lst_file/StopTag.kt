/*
 * Holds one stop's nullable attributes, with routeid being the key that GeozonesLstFile filters
 * stops by.
 */
package ru.ixlelio.ntc.autoinformer.geozones_lst_file

data class StopTag(val typeAttribute: String? = null, val titleAttribute: String? = null, val numberAttribute: String? = null, val zoneidAttribute: String? = null, val routeid: String? = null)
