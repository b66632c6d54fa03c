/*
 * Turns an IOException from a broker call into a short user-facing message, chosen by the
 * exception's concrete type.
 */
package com.prinotra.app.data.network

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object NetworkFailureMessages {
    /**
     * Unknown host, no route and failed connect share one message, and any other IOException
     * subtype gets the generic text.
     */
    fun forBroker(error: IOException): String =
        when (error) {
            is UnknownHostException,
            is NoRouteToHostException,
            is ConnectException -> "No internet connection. Check connectivity and try again."
            is SocketTimeoutException -> "Broker request timed out. Check connectivity and try again."
            else -> "Could not reach broker. Check connectivity and try again."
        }
}
