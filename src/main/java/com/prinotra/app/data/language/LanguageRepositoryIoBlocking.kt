package com.prinotra.app.data.language

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** Runs [block] on the IO dispatcher and blocks the calling thread until it returns. */
internal fun <T> ioBlocking(block: suspend () -> T): T =
    runBlocking { withContext(Dispatchers.IO) { block() } }
