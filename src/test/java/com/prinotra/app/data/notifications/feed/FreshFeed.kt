package com.prinotra.app.data.notifications.feed

import com.prinotra.app.background.notifications.status.StatusNotificationManager
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/**
 * The database and the feed stream are process-wide singletons: each test starts on its own app's.
 * A status refresh the last test left running (or waiting out its 3 s throttle) would read the database
 * closed here, and the feed's collector of that database and its list would outlive the test: the first
 * is awaited, the second stopped, and the feed starts from an empty list (not yet initialized).
 */
fun startOnAFreshFeed() {
    forgetDatabase()
    // Clearing the private flag lets the next use of the feed initialize against the new database.
    NotificationFeed::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    (NotificationFeed::class.java.getDeclaredField("appScope").apply { isAccessible = true }.get(NotificationFeed) as CoroutineScope).coroutineContext[Job]!!.cancelChildren()
    @Suppress("UNCHECKED_CAST")
    (NotificationFeed::class.java.getDeclaredField("_notifications").apply { isAccessible = true }.get(NotificationFeed) as MutableStateFlow<List<Any>>).value = emptyList()
}

/**
 * Closes and forgets the process-wide database once no status refresh is running: a refresh that met
 * the closed database would end the status notification's scope for every later test.
 */
fun forgetDatabase() {
    awaitStatusRefreshes()
    // The instance is closed and then set to null, so the next getInstance opens the file anew.
    NotiCleanDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
        (get(null) as NotiCleanDatabase?)?.close()
        set(null, null)
    }
}

/** Waits out every status refresh running or deferred, so none reads the counts of an earlier moment after the test's own. */
fun awaitStatusRefreshes() {
    val statusJob = (StatusNotificationManager::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(null) as CoroutineScope).coroutineContext[Job]!!
    // The loop repeats because joining one refresh can leave another one started. It ends only
    // when no child is left.
    runBlocking { while (statusJob.children.any()) statusJob.children.forEach { it.join() } }
}
