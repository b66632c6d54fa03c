/*
 * Gives the exchange tests two pieces of plumbing: a context wrapper that keeps each simulated
 * device's preferences and database file apart inside one app, and a blocking JSON client for the
 * broker stub's test endpoints. Tests reset the stub through call and read its per-network state
 * back through network.
 */
package com.prinotra.app.data.exchange

import android.content.Context
import android.content.ContextWrapper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prinotra.app.config.AppProperties
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One device of a network: its own preferences, encrypted stores and database file. */
class DeviceContext(base: Context, private val prefix: String) : ContextWrapper(base) {
    /**
     * Returns itself, so code that asks for applicationContext keeps the device prefix instead of
     * reaching the shared app's storage.
     */
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(prefix + name, mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath(prefix + name)
}

/** Test hooks and state of stubs/broker. */
object BrokerStub {
    private val http = OkHttpClient()
    fun call(path: String, json: String? = null): JsonObject {
        val request = Request.Builder().url("https://${AppProperties.Broker.PRIMARY_HOST}$path")
        json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        return http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
    fun network(id: String): JsonObject = call("/_test/state")["networks"].asJsonObject[id].asJsonObject
}
