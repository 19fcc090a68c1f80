/*
 * Describes a BLE device by optional name, address and RSSI reading.
 */
package com.example.dpp

data class BleProvisionDevice(
    val name: String?,
    val address: String,
    val rssi: Int
)
