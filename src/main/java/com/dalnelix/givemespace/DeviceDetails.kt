/*
 * Pairs a Bluetooth address with its computed distance in meters.
 */
package com.dalnelix.givemespace

data class DeviceDetails(
    val address: String,
    val distance:Double,
    )
