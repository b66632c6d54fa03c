/*
 * Caches app icon bytes by package name, holding at most 128 and dropping the least recently used.
 */
package com.prinotra.app.data.notifications.capture

internal object AppIconBytesCache {
    private val map =
        object : LinkedHashMap<String, ByteArray>(128, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean =
                size > 128
        }

    @Synchronized
    fun get(packageName: String): ByteArray? = map[packageName]

    @Synchronized
    fun put(
        packageName: String,
        bytes: ByteArray,
    ) {
        map[packageName] = bytes
    }
}
