package com.prinotra.app.settings.config

/**
 * Thrown when a config file can't be read or fails validation; the message is shown to the user.
 */
class NotiCleanConfigValidationException(message: String) : Exception(message)
