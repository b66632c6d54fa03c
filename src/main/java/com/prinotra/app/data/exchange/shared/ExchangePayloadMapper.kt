/*
 * Converts notification events and stored resource chunks into encrypted broker publish requests,
 * and turns polled broker items back into typed results. On the way out, each method builds a
 * versioned payload, serializes it through the contract's canonical JSON and encrypts it with the
 * network's private key. On the way in, fromPollItem decrypts the item, parses it and checks the
 * shared header. It then hands the JSON to the notification or resource mapper. The checks report
 * rejection as Malformed or UnsupportedVersion results.
 */
package com.prinotra.app.data.exchange.shared

import android.util.Base64
import com.prinotra.app.data.exchange.ExchangePayloadContract
import com.prinotra.app.data.exchange.ExchangePayloadV1
import com.prinotra.app.data.exchange.ExchangeResourcePayloadV1
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.shared.toCanonicalNotificationStyle
import com.prinotra.app.data.notifications.storage.ResourceEntity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ExchangePayloadMapper {
    /**
     * Type value that sends a payload to the legacy mapper, but only when the payload arrived
     * unencrypted; that path skips the version and header checks.
     */
    private const val LEGACY_SYSTEM_NOTIFICATION_TYPE = "noti_clean_message"
    /**
     * Package name given to every legacy notification, because the legacy mapper reads no package
     * name from the payload.
     */
    private const val SYSTEM_ADMIN_PACKAGE_NAME = "net.bo_it.noti_clean"

    fun toPublishRequest(
        networkId: String,
        localDeviceId: String,
        envelopeKey: String,
        priority: Int,
        credentials: NetworkCredentials,
        event: NotificationEvent
    ): BrokerPublishRequestDto {
        // The same envelopeKey and localDeviceId go both into the encrypted payload and onto the
        // outer request. When the item is polled, fromPollItem rejects it unless the decrypted
        // copies match the item's envelope key and sender device id.
        val payload = ExchangePayloadV1(
            envelopeKey = envelopeKey,
            sourceDeviceId = localDeviceId,
            sourceDeviceName = event.sourceDeviceName,
            eventTimestampMs = event.postedAt,
            capturedAtMs = event.capturedAt,
            notificationKey = event.key,
            packageName = event.packageName,
            notificationPriority = event.priority,
            title = event.title,
            text = event.text,
            removedAtMs = event.removedAt,
            groupKey = event.groupKey,
            actions = event.actions,
            appIconHash = event.appIconHash,
            appIcon = event.appIcon,
            notificationColor = event.notificationColor,
            largeIconHash = event.largeIconHash,
            largeIcon = event.largeIcon,
            bigPictureHash = event.bigPictureHash,
            bigPicture = event.bigPicture,
            notificationStyle = toCanonicalNotificationStyle(event.notificationStyle),
            links = event.links,
            isGroup = event.isGroup
        )
        // Only the payload field is encrypted, so network, device, envelope key and priority stay
        // readable on the request itself.
        return BrokerPublishRequestDto(
            networkId = networkId,
            deviceId = localDeviceId,
            envelopeKey = envelopeKey,
            priority = priority,
            payload = ExchangePayloadCipher.encrypt(
                plainPayload = ExchangePayloadContract.toCanonicalJson(payload),
                privateKeyPkcs8Base64 = credentials.privateKey
            )
        )
    }

    /**
     * Same flow as toPublishRequest for one chunk of a stored resource. capturedAtMs comes from
     * the caller, not from the entity.
     */
    internal fun toPublishResourceRequest(
        networkId: String,
        localDeviceId: String,
        envelopeKey: String,
        priority: Int,
        credentials: NetworkCredentials,
        resource: ResourceEntity,
        capturedAtMs: Long
    ): BrokerPublishRequestDto {
        // chunk, lastChunk and byteSize are copied unchanged. mapResourcePayload rejects the item
        // unless chunk is at least 0, lastChunk is not below chunk, and byte_size equals the
        // decoded content length.
        val payload = ExchangeResourcePayloadV1(
            envelopeKey = envelopeKey,
            sourceDeviceId = localDeviceId,
            capturedAtMs = capturedAtMs,
            resourceHash = resource.hash,
            mimeType = resource.mimeType,
            chunk = resource.chunk,
            lastChunk = resource.lastChunk,
            byteSize = resource.byteSize,
            content = resource.content
        )
        return BrokerPublishRequestDto(
            networkId = networkId,
            deviceId = localDeviceId,
            envelopeKey = envelopeKey,
            priority = priority,
            payload = ExchangePayloadCipher.encrypt(
                plainPayload = ExchangePayloadContract.toCanonicalJson(payload),
                privateKeyPkcs8Base64 = credentials.privateKey
            )
        )
    }

    /**
     * @param decryptPayload When true, [item.payload] is decrypted with
     * [credentials.privateKey] before JSON parsing. When false, [item.payload] is plaintext JSON.
     */
    fun fromPollItem(
        item: BrokerPollItemDto,
        credentials: NetworkCredentials,
        decryptPayload: Boolean = true
    ): InboundPayloadMapResult {
        val plainPayload = if (decryptPayload) {
            // In encrypted mode a plaintext item is rejected before decryption is tried, so
            // plaintext is never accepted there. A null from decrypt also becomes Malformed.
            if (!ExchangePayloadCipher.isEncryptedFormat(item.payload)) {
                return InboundPayloadMapResult.Malformed("Payload is not encrypted")
            }
            ExchangePayloadCipher.decrypt(
                encryptedPayload = item.payload,
                privateKeyPkcs8Base64 = credentials.privateKey
            ) ?: return InboundPayloadMapResult.Malformed("Payload decrypt failed")
        } else {
            item.payload
        }
        val json = try {
            // Only JSONException is caught. A payload whose top level is an array or a bare value
            // also ends here.
            JSONObject(plainPayload)
        } catch (_: JSONException) {
            return InboundPayloadMapResult.Malformed("Payload is not valid JSON")
        }

        val typeHint = json.optStringOrNull("type")

        // This check runs before the version check because the legacy mapper reads neither version
        // nor the header fields. It applies only when decryption is off.
        if (!decryptPayload && typeHint == LEGACY_SYSTEM_NOTIFICATION_TYPE) {
            return mapLegacySystemNotificationPayload(json = json, item = item)
        }

        // A version sent as a string is not a Number, so version becomes null and the result is
        // UnsupportedVersion(null). A fractional 1.7 truncates to 1 before the support check.
        val version = (json.opt("version") as? Number)?.toInt()
        if (version == null || !ExchangePayloadContract.isSupportedVersion(version)) {
            return InboundPayloadMapResult.UnsupportedVersion(version)
        }

        val envelopeKey = json.optStringOrNull("envelope_key")
            ?: return InboundPayloadMapResult.Malformed("Missing envelope_key")
        // The decrypted header must agree with the broker item, so a payload is only accepted
        // under the envelope key and sender it was built with.
        if (envelopeKey != item.envelopeKey) {
            return InboundPayloadMapResult.Malformed("envelope_key mismatch")
        }

        val sourceDeviceId = json.optStringOrNull("source_device_id")
            ?: return InboundPayloadMapResult.Malformed("Missing source_device_id")
        if (sourceDeviceId != item.senderDeviceId) {
            return InboundPayloadMapResult.Malformed("source_device_id mismatch")
        }

        // captured_at_ms is checked here for both payload types, so a bad timestamp is reported
        // before the type is looked at.
        val capturedAtMs = json.optLongStrict("captured_at_ms")
            ?: return InboundPayloadMapResult.Malformed("Missing or invalid captured_at_ms")

        // An absent, non-string or blank type becomes null and falls into the else branch.
        return when (typeHint) {
            "notification" -> mapNotificationPayload(
                json = json,
                item = item,
                capturedAtMs = capturedAtMs
            )
            "resource" -> mapResourcePayload(
                json = json,
                item = item,
                capturedAtMs = capturedAtMs
            )
            else -> InboundPayloadMapResult.Malformed("Unsupported payload type")
        }
    }

    /**
     * Required fields are event_timestamp_ms, notification_key, package_name and the presence of
     * title and text. Every other field is optional and falls back to null, an empty list or
     * false.
     */
    private fun mapNotificationPayload(
        json: JSONObject,
        item: BrokerPollItemDto,
        capturedAtMs: Long
    ): InboundPayloadMapResult {
        val eventTimestampMs = json.optLongStrict("event_timestamp_ms")
            ?: return InboundPayloadMapResult.Malformed("Missing or invalid event_timestamp_ms")
        // Optional numbers that hold a non-numeric value are treated as absent, not rejected.
        val removedAtMs = json.optNullableLong("removed_at_ms")
        val notificationPriority = json.optNullableInt("notification_priority")

        val notificationKey = json.optStringOrNull("notification_key")
            ?: return InboundPayloadMapResult.Malformed("Missing notification_key")
        val packageName = json.optStringOrNull("package_name")
            ?: return InboundPayloadMapResult.Malformed("Missing package_name")

        // has() is checked first because opt() returns null for a missing key, and the when below
        // would report that as an invalid field. This way a missing key gets its own message.
        if (!json.has("title")) {
            return InboundPayloadMapResult.Malformed("Missing title field")
        }
        if (!json.has("text")) {
            return InboundPayloadMapResult.Malformed("Missing text field")
        }
        // JSON null becomes a null title. An empty string is kept as it is, unlike the optional
        // string fields, which turn blank values into null.
        val title = when (val value = json.opt("title")) {
            JSONObject.NULL -> null
            is String -> value
            else -> return InboundPayloadMapResult.Malformed("Invalid title field")
        }
        val text = when (val value = json.opt("text")) {
            JSONObject.NULL -> null
            is String -> value
            else -> return InboundPayloadMapResult.Malformed("Invalid text field")
        }

        // priority prefers the notification's own value and falls back to the broker item's
        // priority. Envelope key and sender come from the item, which fromPollItem has already
        // matched against the JSON.
        val envelope = InboundMappedEnvelope(
            payloadType = "notification",
            envelopeKey = item.envelopeKey,
            senderDeviceId = item.senderDeviceId,
            sourceDeviceName = json.optNullableString("source_device_name"),
            priority = notificationPriority ?: item.priority,
            notificationKey = notificationKey,
            packageName = packageName,
            title = title,
            text = text,
            eventTimestampMs = eventTimestampMs,
            capturedAtMs = capturedAtMs,
            removedAtMs = removedAtMs,
            groupKey = json.optNullableString("group_key"),
            actions = json.optStringList("actions"),
            appIconHash = json.optNullableString("app_icon_hash"),
            appIcon = json.optBase64Bytes("app_icon"),
            notificationColor = json.optNullableInt("notification_color"),
            largeIconHash = json.optNullableString("large_icon_hash"),
            largeIcon = json.optBase64Bytes("large_icon"),
            bigPictureHash = json.optNullableString("big_picture_hash"),
            bigPicture = json.optBase64Bytes("big_picture"),
            notificationStyle = toCanonicalNotificationStyle(json.optNullableString("notification_style")),
            links = json.optStringList("links"),
            isGroup = json.optBoolean("is_group", false)
        )
        return InboundPayloadMapResult.NotificationSuccess(envelope)
    }

    /**
     * Reads the plaintext legacy layout, where fields sit under a nested notification object. Only
     * key, title and text are read, and title and text follow the same present-but-nullable rule.
     */
    private fun mapLegacySystemNotificationPayload(
        json: JSONObject,
        item: BrokerPollItemDto
    ): InboundPayloadMapResult {
        val notification = json.optJSONObject("notification")
            ?: return InboundPayloadMapResult.Malformed("Missing notification object")
        val notificationKey = notification.optStringOrNull("key")
            ?: return InboundPayloadMapResult.Malformed("Missing notification.key")
        if (!notification.has("title")) {
            return InboundPayloadMapResult.Malformed("Missing notification.title field")
        }
        if (!notification.has("text")) {
            return InboundPayloadMapResult.Malformed("Missing notification.text field")
        }
        val title = when (val value = notification.opt("title")) {
            JSONObject.NULL -> null
            is String -> value
            else -> return InboundPayloadMapResult.Malformed("Invalid notification.title field")
        }
        val text = when (val value = notification.opt("text")) {
            JSONObject.NULL -> null
            is String -> value
            else -> return InboundPayloadMapResult.Malformed("Invalid notification.text field")
        }

        // This payload carries no timestamps, so the local time is read once and used for both the
        // event time and the capture time, which are therefore equal.
        val now = System.currentTimeMillis()
        val envelope = InboundMappedEnvelope(
            payloadType = "notification",
            envelopeKey = item.envelopeKey,
            senderDeviceId = item.senderDeviceId,
            priority = item.priority,
            notificationKey = notificationKey,
            packageName = SYSTEM_ADMIN_PACKAGE_NAME,
            title = title,
            text = text,
            eventTimestampMs = now,
            capturedAtMs = now,
            removedAtMs = null,
            groupKey = null,
            actions = emptyList(),
            appIconHash = null,
            appIcon = null,
            notificationColor = null,
            largeIconHash = null,
            largeIcon = null,
            bigPictureHash = null,
            bigPicture = null,
            notificationStyle = null,
            links = emptyList(),
            isGroup = false
        )
        return InboundPayloadMapResult.NotificationSuccess(envelope)
    }

    /**
     * content and byte_size are both required and must agree. For example, content "AAAA" decodes
     * to 3 bytes, so only byte_size 3 is accepted.
     */
    private fun mapResourcePayload(
        json: JSONObject,
        item: BrokerPollItemDto,
        capturedAtMs: Long
    ): InboundPayloadMapResult {
        val resourceHash = json.optStringOrNull("resource_hash")
            ?: return InboundPayloadMapResult.Malformed("Missing resource_hash")
        val content = json.optBase64Bytes("content")
            ?: return InboundPayloadMapResult.Malformed("Missing or invalid content")
        val byteSize = json.optNullableInt("byte_size")
            ?: return InboundPayloadMapResult.Malformed("Missing or invalid byte_size")
        if (byteSize != content.size) {
            return InboundPayloadMapResult.Malformed("byte_size mismatch")
        }
        // Missing chunk fields default to 0, so a single-chunk resource may omit both. Chunk 2
        // with last_chunk 1 fails, and chunk 0 with last_chunk 3 passes.
        val chunk = json.optNullableInt("chunk") ?: 0
        val lastChunk = json.optNullableInt("last_chunk") ?: 0
        if (chunk < 0 || lastChunk < chunk) {
            return InboundPayloadMapResult.Malformed("Invalid chunk boundaries")
        }

        val resourceEnvelope = InboundMappedResourceEnvelope(
            payloadType = "resource",
            envelopeKey = item.envelopeKey,
            senderDeviceId = item.senderDeviceId,
            capturedAtMs = capturedAtMs,
            resourceHash = resourceHash,
            mimeType = json.optNullableString("mime_type"),
            chunk = chunk,
            lastChunk = lastChunk,
            byteSize = byteSize,
            content = content
        )
        return InboundPayloadMapResult.ResourceSuccess(resourceEnvelope)
    }

    /**
     * Accepts any JSON number and truncates it, so 1.9 becomes 1. A string such as "123", JSON
     * null or a missing key gives null.
     */
    private fun JSONObject.optLongStrict(key: String): Long? {
        return when (val value = opt(key)) {
            is Int -> value.toLong()
            is Long -> value
            is Number -> value.toLong()
            else -> null
        }
    }

    /**
     * Non-string values, JSON null and blank or whitespace-only strings all give null. Callers
     * treat that null as a missing required field.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        val value = opt(key)
        return (value as? String)?.takeIf { it.isNotBlank() }
    }

    /**
     * Gives the same result as optStringOrNull for every input. The has and NULL checks only spell
     * the cases out.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key)) return null
        val value = opt(key)
        if (value == JSONObject.NULL) return null
        return (value as? String)?.takeIf { it.isNotBlank() }
    }

    /**
     * Accepts any number and truncates it, so 2.9 gives 2. A non-numeric value gives null, the
     * same as a missing key.
     */
    private fun JSONObject.optNullableInt(key: String): Int? {
        if (!has(key)) return null
        val value = opt(key)
        if (value == JSONObject.NULL) return null
        return when (value) {
            is Int -> value
            is Number -> value.toInt()
            else -> null
        }
    }

    /**
     * Long version of the same rule, used for optional timestamps. A value of the wrong type
     * cannot be told apart from an absent one.
     */
    private fun JSONObject.optNullableLong(key: String): Long? {
        if (!has(key)) return null
        val value = opt(key)
        if (value == JSONObject.NULL) return null
        return when (value) {
            is Int -> value.toLong()
            is Long -> value
            is Number -> value.toLong()
            else -> null
        }
    }

    /**
     * Never fails. A missing key, JSON null or a non-array gives an empty list, and non-string or
     * blank elements are dropped, so ["a", 5, " "] yields ["a"].
     */
    private fun JSONObject.optStringList(key: String): List<String> {
        if (!has(key)) return emptyList()
        val rawArray = opt(key) ?: return emptyList()
        if (rawArray == JSONObject.NULL) return emptyList()
        val array = rawArray as? JSONArray ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                when (val value = array.opt(index)) {
                    is String -> if (value.isNotBlank()) add(value)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Decodes standard Base64. A non-string value, or text that Base64.decode rejects, gives null,
     * which mapResourcePayload reports as invalid content.
     */
    private fun JSONObject.optBase64Bytes(key: String): ByteArray? {
        if (!has(key)) return null
        val value = opt(key)
        if (value == JSONObject.NULL) return null
        val base64Value = value as? String ?: return null
        return try {
            Base64.decode(base64Value, Base64.DEFAULT)
        } catch (_: Exception) {
            null
        }
    }
}
