/*
 * Room table of pins, holding at most one row per notificationKey and deviceId pair.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Entity

@Entity(
  tableName = "pins",
  primaryKeys = ["notificationKey", "deviceId"],
)
data class PinnedStreamEntity(
  val notificationKey: String,
  val deviceId: String,
)
