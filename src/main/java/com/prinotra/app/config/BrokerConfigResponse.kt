/*
 * Top-level shape of the broker config JSON, carrying only its exchange section.
 */
package com.prinotra.app.config

data class BrokerConfigResponse(val exchange: ExchangeConfig)
