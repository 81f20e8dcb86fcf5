/*
 * Holds route and stop entries in mutable lists that can be filtered by route.
 */
package ru.ixlelio.ntc.autoinformer.geozones_lst_file

data class GeozonesLstFile(val routeTagList: MutableList<RouteTag> = mutableListOf(), val stopTagList: MutableList<StopTag> = mutableListOf()) {
    /**
     * Returns a fresh list of matches, and stops with a null routeid never match.
     */
    fun getStopTagListByRouteId(routeid: String): MutableList<StopTag> {
        val result = mutableListOf<StopTag>()
        for (stopTag in stopTagList) {
            if(stopTag.routeid == routeid) result.add(stopTag)
        }
        return result
    }
}
