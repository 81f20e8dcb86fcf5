/*
 * Checks that GeozonesLstFileParser reads lowercase hex of windows-1251 XML, leaves out type 1
 * stops, and gives each stop the route before it.
 */
package ru.ixlelio.ntc.autoinformer.geozones_lst_file

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ixlelio.ntc.autoinformer.utils.ByteUtils

class GeozonesLstFileParserTest {

    @Test
    fun stopsOfType1AreLeftOutAndStopsBeforeAnyRouteHaveNoRoute() {
        val xml = """<Geozones><Stop type="2" title="Депо" number="1"/><Route id="7" number="12" char="А"/>
            <Stop type="1" title="Гараж" number="6"/><Stop title="Школа" number="7"/></Geozones>"""
        val file = GeozonesLstFileParser.parse(ByteUtils.toHex(xml.toByteArray(charset("windows-1251"))).lowercase())

        // Депо comes before any Route, so its route is null, while Школа after route 7 gets "7".
        assertEquals(listOf(StopTag("2", "Депо", "1", null, null), StopTag(null, "Школа", "7", null, "7")), file.stopTagList)
        assertEquals(RouteTag("7", numberAttribute = "12", charAttribute = "А"), file.routeTagList.single())
    }
}
