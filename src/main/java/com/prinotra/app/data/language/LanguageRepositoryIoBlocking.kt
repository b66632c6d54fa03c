package com.prinotra.app.data.language

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the block on the IO dispatcher and suspends the caller until it returns.
 */
internal suspend fun <T> ioBlocking(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
