package ru.ixlelio.ntc.autoinformer.ntcb.flex

/**
 * Representation of Protocol Ntcb Flex record.
 *
 * Every field is optional and defaults to null.
 */
data class Record(
    var recordNumber: Int? = null,
    var eventCode: Int? = null,
    var eventTime: String? = null,
    var cellularNetworkState: CellularNetworkStatus? = null,
    var gsmLevel: Int? = null,
    var navigationReceiverOn: Boolean? = null,
    var navigationValid: Boolean? = null,
    var numberOfSatellites: Int? = null,
    var timeOfLastValidCoordinates: String? = null,
    var lastValidLatitude: Double? = null,
    var lastValidLongitude: Double? = null,
    var lastValidHeight: Int? = null,
    var speed: Float? = null,
    var course: Short? = null,
    var currentMileage: Float? = null,
    var mainPowerSupply: Double? = null,
    var reservePowerSupply: Double? = null,
    var server1Connected: Boolean? = null,
    var server2Connected: Boolean? = null,
    var server3Connected: Boolean? = null,
    var autoinformerOn: Boolean? = null,
    var objInGeo: Boolean? = null,
    var geoMatchRoute: Boolean? = null,
    var routeError: Boolean? = null,
    var sdError: Boolean? = null,
    var trafficViolation: Boolean? = null,
    var manualMode: Boolean? = null,
    var lastGeozoneId: Short? = null,
    var lastStopId: Short? = null,
    var currentRouteId: Short? = null
)
