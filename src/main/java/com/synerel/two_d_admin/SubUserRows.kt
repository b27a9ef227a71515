package com.synerel.two_d_admin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Rows of a text and an amount for the users, sub-user numbers and vouchers screens; [onClick] and [onEdit] (an Edit
 * button, shown only when given) get the row's position.
 */
class SubUserRowAdapter(
    private val rows: List<Pair<String, String>>,
    private val onEdit: ((Int) -> Unit)? = null,
    private val onClick: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<SubUserRowAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvText: TextView = view.findViewById(R.id.tvText)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val btnEdit: Button = view.findViewById(R.id.btnEdit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sub_user_row, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvText.text = rows[position].first
        holder.tvAmount.text = rows[position].second
        if (onClick != null) holder.itemView.setOnClickListener { onClick.invoke(position) }
        if (onEdit != null) holder.btnEdit.apply { visibility = View.VISIBLE; setOnClickListener { onEdit.invoke(position) } }
    }
}

/** Shows the shared sub-user screen with [title]; back closes it. Returns its list. */
fun AppCompatActivity.setUpSubUserScreen(title: String): RecyclerView {
    setContentView(R.layout.activity_sub_user_detail)
    findViewById<TextView>(R.id.tvTitle).text = title
    findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    return findViewById<RecyclerView>(R.id.recyclerView).apply { layoutManager = LinearLayoutManager(context) }
}

/**
 * GETs [endpoint] for a sub-user on the date and session selected in AdminPrefs (today and every session when
 * unset) and hands its "data" to [onData] on the main looper; failures show a toast.
 */
fun AppCompatActivity.fetchSubUserData(endpoint: String, subUserId: Int, onData: (JSONArray) -> Unit) {
    val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
    val sessionId = prefs.getInt("selected_time_id", 0)
    val selectedDate = prefs.getString("selected_date", "").takeUnless { it.isNullOrEmpty() }
        ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    var urlStr = "https://admin-api.example/backend/$endpoint?sub_user_id=$subUserId&date=$selectedDate"
    if (sessionId > 0) urlStr += "&session_id=$sessionId"
    fetchData(urlStr, onData)
}

/** GETs [urlStr] and hands its "data" to [onData] on the main looper; failures show a toast. */
fun AppCompatActivity.fetchData(urlStr: String, onData: (JSONArray) -> Unit) {
    val handler = Handler(Looper.getMainLooper())

    thread {
        try {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val result = conn.inputStream.bufferedReader().use { it.readText() }
                handler.post {
                    try {
                        val json = JSONObject(result)
                        if (json.has("status") && json.getString("status") == "success") {
                            onData(json.getJSONArray("data"))
                        } else {
                            Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }
}
