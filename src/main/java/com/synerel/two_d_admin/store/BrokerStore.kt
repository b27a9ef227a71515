package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Brokers, and the amounts sent to each for a date and sales time, kept on the device. */
object BrokerStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("Brokers", Context.MODE_PRIVATE)
    }

    fun getBrokers(): List<String> = JSONArray(prefs.getString("brokers", "[]")).let { a -> List(a.length()) { a.getString(it) } }

    /** Adds a broker; blank and repeated names are ignored (the picker keys its rows by name). */
    fun addBroker(name: String) {
        val brokers = getBrokers()
        if (name.isNotBlank() && name !in brokers) prefs.edit().putString("brokers", JSONArray(brokers + name).toString()).apply()
    }

    /** Records [items] (number to amount) as sent to [broker] for [time] and [date]. */
    fun addRecords(broker: String, time: String, date: String, items: List<Pair<String, Int>>) {
        val records = JSONArray(prefs.getString("records", "[]"))
        items.forEach { (number, amount) ->
            records.put(JSONObject().put("broker", broker).put("time", time).put("date", date).put("number", number).put("amount", amount))
        }
        prefs.edit().putString("records", records.toString()).apply()
    }

    /** What was sent for [time] and [date], to [broker] or (null) to any broker. */
    fun getRecords(broker: String?, time: String, date: String): List<Pair<String, Int>> {
        val records = JSONArray(prefs.getString("records", "[]"))
        return List(records.length()) { records.getJSONObject(it) }
            .filter { (broker == null || it.getString("broker") == broker) && it.getString("time") == time && it.getString("date") == date }
            .map { it.getString("number") to it.getInt("amount") }
    }

    /** Amounts sent to all brokers per number for [time] and [date]. */
    fun getSubmittedTotals(time: String, date: String): Map<String, Int> =
        getRecords(null, time, date).groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
}
