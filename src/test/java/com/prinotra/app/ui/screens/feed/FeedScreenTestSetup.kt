package com.prinotra.app.ui.screens.feed

import android.app.Application
import android.graphics.Bitmap
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.feed.NotificationFeed
import com.prinotra.app.data.notifications.feed.startOnAFreshFeed
import com.prinotra.app.data.notifications.ingest.NotificationIngestionService
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.stubs.keystore.AndroidKeyStoreStandIn
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking

/** Each feed screen test: the key store stand-in, the consent prompt already answered, a fresh feed of this test's app. */
internal fun startOnTheFeedScreen(app: Application) {
    // The steps run in this order: key store first, then the consent prompt marked as answered so
    // it cannot cover the feed, then the feed reset before it is initialized for this app.
    AndroidKeyStoreStandIn.register()
    AnalyticsPreferenceProvider(app).markConsentPromptShown()
    startOnAFreshFeed()
    NotificationFeed.initialize(app)
}

/** A small PNG: the captured app icon (or big picture) of a notification. */
internal val testIcon: ByteArray = ByteArrayOutputStream().also {
    // An 8×8 bitmap. PNG is lossless, so the quality of 100 has no effect.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** Captures a notification of this device through the app's own ingest code (key "k1" comes from com.example.app1, channel ch1). */
internal fun captureOnThisDevice(
    app: Application, key: String, title: String, at: Long, text: String = "body",
    bigPicture: ByteArray? = null, networkId: String? = null,
) = runBlocking {
    // Package and channel come from the key without its first character: "k1" gives
    // com.example.app1 and ch1. The BigPictureStyle name is set only when bigPicture is given.
    NotificationIngestionService(app).ingest(
        NotificationEvent(
            key = key, packageName = "com.example.app${key.drop(1)}", title = title, text = text,
            postedAt = at, capturedAt = at, removedAt = null, groupKey = null,
            actions = emptyList(), appIcon = testIcon, notificationColor = null, largeIcon = null,
            bigPicture = bigPicture, notificationStyle = bigPicture?.let { "android.app.Notification\$BigPictureStyle" },
            channelId = "ch${key.drop(1)}", links = emptyList(), deviceId = DeviceIdProvider(app).getOrCreateDeviceId(),
        ),
        networkId = networkId,
    )
}
