package com.prinotra.app.data.notifications.storage

/**
 * Must match the version the database is opened with; a value lower than the version on disk stops
 * the database from opening.
 */
private const val NOTI_CLEAN_DB_VERSION: Int = 88
