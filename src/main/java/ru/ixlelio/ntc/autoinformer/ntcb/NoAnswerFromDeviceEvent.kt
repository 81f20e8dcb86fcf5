/*
 * Posted by Ntcb with the packet it dropped once its send attempts ran out.
 */
package ru.ixlelio.ntc.autoinformer.ntcb

data class NoAnswerFromDeviceEvent (val packet: Packet)
