package com.prinotra.app.background.state.app

/**
 * Interception counts of this device, of the other linked devices and of Noti-Clean's own origin
 * ids.
 */
data class InterceptionStats(
    val localDevice: DeviceStats,
    val otherDevices: DeviceStats,
    val notiClean: DeviceStats,
)
