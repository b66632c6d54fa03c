/*
 * Builds deterministic JSON text, and its UTF-8 bytes, for the two version-1 exchange payload
 * kinds (notification and resource) to serve as signing input. Each toCanonicalJson writes a fixed
 * key order through overloaded appendJsonField extensions, one per value type, and every string
 * goes through quote for escaping. Nulls become the literal null, byte arrays become quoted
 * standard Base64, and lists become arrays of quoted strings. The output has no whitespace, so any
 * change to key names, order or formatting changes the signed bytes and breaks signatures made
 * over the old form.
 */
package com.prinotra.app.data.exchange

import java.util.Base64

internal object ExchangePayloadContract {
    const val VERSION_V1 = 1
    const val TYPE_NOTIFICATION_UPSERT = "notification"
    const val TYPE_RESOURCE_UPSERT = "resource"
    /**
     * Only version 1 is in this set, so isSupportedVersion returns true for 1 and false for any
     * other number.
     */
    private val SUPPORTED_VERSIONS = setOf(VERSION_V1)

    fun isSupportedVersion(version: Int): Boolean = version in SUPPORTED_VERSIONS

    /**
     * Both overloads encode the canonical JSON as UTF-8, so a non-ASCII title becomes a multibyte
     * sequence in the signed bytes.
     */
    fun toSigningInput(payload: ExchangePayloadV1): ByteArray = toCanonicalJson(payload).toByteArray(Charsets.UTF_8)
    fun toSigningInput(payload: ExchangeResourcePayloadV1): ByteArray = toCanonicalJson(payload).toByteArray(Charsets.UTF_8)

    // Fields are written in a fixed order so the signing input is deterministic.
    fun toCanonicalJson(payload: ExchangePayloadV1): String {
        // The capacity is only a starting size; the builder grows past 512 characters for long
        // text or Base64 images.
        val builder = StringBuilder(512)
        builder.append('{')
        builder.appendJsonField("version", payload.version)
        builder.append(',')
        builder.appendJsonField("type", payload.type)
        builder.append(',')
        builder.appendJsonField("envelope_key", payload.envelopeKey)
        builder.append(',')
        builder.appendJsonField("source_device_id", payload.sourceDeviceId)
        // sourceDeviceName is the only field whose key is left out when null. Every other nullable
        // field is written as "key":null, so a null title still yields "title":null.
        payload.sourceDeviceName?.let {
            builder.append(',')
            builder.appendJsonField("source_device_name", it)
        }
        // The chain works because each appendJsonField returns the same builder. The comma goes
        // before each field, so the last one needs no trailing comma.
        builder.append(',')
            .appendJsonField("event_timestamp_ms", payload.eventTimestampMs)
            .append(',')
            .appendJsonField("captured_at_ms", payload.capturedAtMs)
            .append(',')
            .appendJsonField("notification_key", payload.notificationKey)
            .append(',')
            .appendJsonField("package_name", payload.packageName)
            .append(',')
            .appendJsonField("notification_priority", payload.notificationPriority)
            .append(',')
            .appendJsonField("title", payload.title)
            .append(',')
            .appendJsonField("text", payload.text)
            .append(',')
            .appendJsonField("removed_at_ms", payload.removedAtMs)
            .append(',')
            .appendJsonField("group_key", payload.groupKey)
            .append(',')
            .appendJsonField("actions", payload.actions)
            .append(',')
            .appendJsonField("app_icon_hash", payload.appIconHash)
            .append(',')
            .appendJsonField("app_icon", payload.appIcon)
            .append(',')
            .appendJsonField("notification_color", payload.notificationColor)
            .append(',')
            .appendJsonField("large_icon_hash", payload.largeIconHash)
            .append(',')
            .appendJsonField("large_icon", payload.largeIcon)
            .append(',')
            .appendJsonField("big_picture_hash", payload.bigPictureHash)
            .append(',')
            .appendJsonField("big_picture", payload.bigPicture)
            .append(',')
            .appendJsonField("notification_style", payload.notificationStyle)
            .append(',')
            .appendJsonField("links", payload.links)
            .append(',')
            .appendJsonField("is_group", payload.isGroup)
        return builder.append('}').toString()
    }

    /**
     * Unlike the notification form, every key here is always written, so the object always has
     * exactly eleven keys in this order.
     */
    fun toCanonicalJson(payload: ExchangeResourcePayloadV1): String {
        val builder = StringBuilder(384)
        builder.append('{')
        builder.appendJsonField("version", payload.version)
        builder.append(',')
        builder.appendJsonField("type", payload.type)
        builder.append(',')
        builder.appendJsonField("envelope_key", payload.envelopeKey)
        builder.append(',')
        builder.appendJsonField("source_device_id", payload.sourceDeviceId)
        builder.append(',')
        builder.appendJsonField("captured_at_ms", payload.capturedAtMs)
        builder.append(',')
        builder.appendJsonField("resource_hash", payload.resourceHash)
        builder.append(',')
        builder.appendJsonField("mime_type", payload.mimeType)
        builder.append(',')
        builder.appendJsonField("chunk", payload.chunk)
        builder.append(',')
        builder.appendJsonField("last_chunk", payload.lastChunk)
        builder.append(',')
        builder.appendJsonField("byte_size", payload.byteSize)
        builder.append(',')
        builder.appendJsonField("content", payload.content)
        return builder.append('}').toString()
    }

    /**
     * A null gives the bare literal null while an empty string gives "", so the two stay distinct
     * in the signed text.
     */
    private fun StringBuilder.appendJsonField(name: String, value: String?): StringBuilder {
        append(quote(name))
        append(':')
        append(value?.let(ExchangePayloadContract::quote) ?: "null")
        return this
    }

    /**
     * Kotlin picks the non-null Int and Long overloads at compile time for non-null arguments and
     * these for nullable ones. Both print decimal via toString, so -5 becomes -5.
     */
    private fun StringBuilder.appendJsonField(name: String, value: Int?): StringBuilder {
        append(quote(name))
        append(':')
        append(value?.toString() ?: "null")
        return this
    }

    private fun StringBuilder.appendJsonField(name: String, value: Long?): StringBuilder {
        append(quote(name))
        append(':')
        append(value?.toString() ?: "null")
        return this
    }

    private fun StringBuilder.appendJsonField(name: String, value: Int): StringBuilder {
        append(quote(name))
        append(':')
        append(value.toString())
        return this
    }

    private fun StringBuilder.appendJsonField(name: String, value: Long): StringBuilder {
        append(quote(name))
        append(':')
        append(value.toString())
        return this
    }

    private fun StringBuilder.appendJsonField(name: String, value: Boolean): StringBuilder {
        append(quote(name))
        append(':')
        append(if (value) "true" else "false")
        return this
    }

    /**
     * An empty list yields []; otherwise listOf("a", "b") becomes ["a","b"], with each element
     * escaped by quote.
     */
    private fun StringBuilder.appendJsonField(name: String, values: List<String>): StringBuilder {
        append(quote(name))
        append(':')
        if (values.isEmpty()) {
            append("[]")
            return this
        }
        append(values.joinToString(prefix = "[", postfix = "]", separator = ",") {
            ExchangePayloadContract.quote(it)
        })
        return this
    }

    private fun StringBuilder.appendJsonField(name: String, value: ByteArray?): StringBuilder {
        append(quote(name))
        append(':')
        // The java.util.Base64 basic encoder pads and adds no line breaks; for example, the bytes
        // 0x01 0x02 become "AQI=".
        append(value?.let { quote(Base64.getEncoder().encodeToString(it)) } ?: "null")
        return this
    }

    private fun quote(value: String): String {
        // The extra 8 leaves room for the two quotes and a few escapes before the builder must
        // grow.
        val out = StringBuilder(value.length + 8)
        out.append('"')
        value.forEach { ch ->
            when (ch) {
                '\\' -> out.append("\\\\")
                '"' -> out.append("\\\"")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> {
                    if (ch.code < 0x20) {
                        out.append("\\u")
                        out.append(ch.code.toString(16).padStart(4, '0'))
                    } else {
                        out.append(ch)
                    }
                }
            }
        }
        out.append('"')
        return out.toString()
    }
}
