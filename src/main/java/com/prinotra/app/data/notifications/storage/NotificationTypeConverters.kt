/*
 * Lets Room store string lists as JSON text and read them back.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class NotificationTypeConverters {
    private val gson = Gson()

    @TypeConverter
    fun fromActions(actions: List<String>?): String? = actions?.let { gson.toJson(it) }

    @TypeConverter
    fun toActions(value: String?): List<String> {
        // Null or blank column values read back as an empty list rather than being parsed.
        if (value.isNullOrBlank()) return emptyList()
        val type = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(value, type)
    }
}
