/*
 * Keeps the latest broker configuration and its fetch time in memory, with every read and write
 * taken under one coroutine Mutex; update sets both values in a single locked step.
 */
package com.prinotra.app.config

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thread-safe in-memory cache for broker configuration.
 * Uses Mutex for synchronized access to prevent race conditions.
 */
object BrokerConfigCache {
    private val mutex = Mutex()

    @Volatile
    private var lastConfig: BrokerConfigResponse? = null

    @Volatile
    private var lastFetchTime: Long = 0

    suspend fun getCachedConfig(): BrokerConfigResponse? = mutex.withLock {
        lastConfig
    }

    suspend fun getLastFetchTime(): Long = mutex.withLock {
        lastFetchTime
    }

    suspend fun update(config: BrokerConfigResponse, fetchTime: Long) = mutex.withLock {
        lastConfig = config
        lastFetchTime = fetchTime
    }

    /**
     * Strictly greater: with lastFetchTime 100_000 and a 300_000 interval, now 400_000 gives false
     * and 400_001 gives true. Before any update, lastFetchTime is 0, so it returns true.
     */
    suspend fun shouldFetchNewConfig(now: Long, minIntervalMs: Long): Boolean = mutex.withLock {
        (now - lastFetchTime) > minIntervalMs
    }
}
