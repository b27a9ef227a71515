package com.synerel.two_d_admin.store

import android.content.Context
import android.util.Log
import com.synerel.two_d_admin.SalesTime
import com.synerel.two_d_admin.ledger.AppState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Sales times, aggregated numbers and winning numbers from the backend. Blocking: call off the main thread. */
object SalesTimeStore {
    private const val BASE_URL = "https://admin-api.example/backend/"
    @Volatile private var salesTimes: List<SalesTime>? = null

    fun clearCache() { salesTimes = null }

    /** Cached until [clearCache]; empty on failure. */
    fun getSalesTimes(context: Context): List<SalesTime> = salesTimes ?: get("get_sales_times.php") { json ->
        val data = json.getJSONArray("data")
        List(data.length()) { i ->
            data.getJSONObject(i).run { SalesTime(getString("id"), getString("name"), getDouble("commission"), getInt("multiplier")) }
        }
    }?.also { salesTimes = it }.orEmpty()

    /** Amounts summed per number over all vouchers of the date and session. */
    fun aggregate(appState: AppState): List<Pair<String, Int>> =
        get("get_admin_aggregated_numbers.php?date=${appState.currentDateString}&session_id=${appState.currentTime}") { json ->
            val data = json.getJSONArray("data")
            List(data.length()) { i -> data.getJSONObject(i).run { getString("number") to getInt("amount") } }
        }.orEmpty()

    fun getWinningNumber(context: Context, appState: AppState): String =
        get("get_winning_number.php?date=${appState.currentDateString}&session_id=${appState.currentTime}") {
            it.optString("winning_number")
        }.orEmpty()

    /** GETs [query] and parses a "success" reply; null on any failure. */
    private fun <T> get(query: String, parse: (JSONObject) -> T): T? = try {
        val conn = URL(BASE_URL + query).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (json.optString("status") == "success") parse(json) else null
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        Log.e("SalesTimeStore", "$query failed", e)
        null
    }
}
