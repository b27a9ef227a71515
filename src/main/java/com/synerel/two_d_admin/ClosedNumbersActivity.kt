/*
 * Shows the hundred two-digit numbers 00 to 99 in five tabs of twenty, each row giving the brake
 * limit, the amount taken on that number, the overflow above the limit and whether the number is
 * closed. The date and session come from the AdminPrefs preferences, while the brake limit and
 * ON/OFF mode are kept per date and session in BrakeLimits and are also posted to the server.
 * fetchData starts two independent background GETs, one for closed numbers plus server settings
 * and one for amounts. Each response is parsed on the main thread and then rebuilds the visible
 * rows through updateNumbersList. Closing or opening a number, changing the limit or flipping the
 * mode each posts on a new single-thread executor, and closing or opening refetches the closed
 * numbers when it succeeds.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class ClosedNumbersActivity : AppCompatActivity() {

    /**
     * Every request URL is this prefix plus a script name. GET parameters and POST bodies are
     * appended as plain name=value pairs.
     */
    private val BASE_URL = "https://admin-server.example/backend/"

    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tab00: Button
    private lateinit var tab20: Button
    private lateinit var tab40: Button
    private lateinit var tab60: Button
    private lateinit var tab80: Button
    private lateinit var btnBrake: Button
    private lateinit var btnOnOff: Button
    private lateinit var btnCopy: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Holds only the rows of the current tab. updateNumbersList clears and refills it, and the
     * adapter it creates reads this same list.
     */
    private val numbersList = mutableListOf<NumberItem>()
    /**
     * Holds the two-digit number strings the server reports as closed for the current date and
     * session. It is replaced as a whole by each parseClosedNumbers.
     */
    private val closedNumbersSet = HashSet<String>()
    /**
     * Maps a two-digit number string to its amount. A number with no entry counts as 0 everywhere
     * this map is read.
     */
    private val numberAmounts = HashMap<String, Int>()

    /**
     * Always one of 0, 20, 40, 60 or 80 from the tab buttons. The tab shows this number and the
     * next 19.
     */
    private var currentTabStart = 0
    private var selectedDate = ""
    /**
     * Stays 0 when no session id was stored.
     */
    private var selectedSessionId = 0
    private var selectedSessionName = ""

    /**
     * loadSettings replaces this initial value in onCreate, and sets 0 when nothing is stored for
     * the session.
     */
    private var globalBrakeLimit = 50000
    /**
     * Sent to the server as 1 or 0. On this screen it only changes the button and the stored
     * setting; overflow is computed the same way in both modes.
     */
    private var isOnMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_closed_numbers)

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)

        tab00 = findViewById(R.id.tab00)
        tab20 = findViewById(R.id.tab20)
        tab40 = findViewById(R.id.tab40)
        tab60 = findViewById(R.id.tab60)
        tab80 = findViewById(R.id.tab80)
        btnBrake = findViewById(R.id.btnBrake)
        btnOnOff = findViewById(R.id.btnOnOff)
        btnCopy = findViewById(R.id.btnCopy)

        // Order matters here. The settings keys depend on the date and session just loaded, and
        // the title and button read both.
        loadDateAndSession()
        loadSettings()
        updateTitle()
        updateOnOffButton()

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        tab00.setOnClickListener { selectTab(0) }
        tab20.setOnClickListener { selectTab(20) }
        tab40.setOnClickListener { selectTab(40) }
        tab60.setOnClickListener { selectTab(60) }
        tab80.setOnClickListener { selectTab(80) }

        btnBrake.setOnClickListener { showGlobalBrakeDialog() }
        btnOnOff.setOnClickListener { toggleOnOff() }
        btnCopy.setOnClickListener { copyOverflowNumbers() }

        // Builds the 00–19 rows right away from empty data, so every amount shows 0 until
        // fetchData's responses arrive and rebuild the rows.
        selectTab(0)
        fetchData()
    }

    private fun loadDateAndSession() {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // A missing key and a stored null both become the empty string.
        selectedDate = prefs.getString("selected_date", "") ?: ""
        selectedSessionId = prefs.getInt("selected_time_id", 0)
        selectedSessionName = prefs.getString("selected_time_str", "") ?: ""

        // Fall back to today's date when none was chosen
        if (selectedDate.isEmpty()) {
            // Locale.US keeps the digits ASCII, so the result has the same yyyy-MM-dd form that is
            // stored and sent in requests.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(Date())
        }
    }

    // Brake limit and mode are stored per date and session
    private fun loadSettings() {
        val prefs = getSharedPreferences("BrakeLimits", Context.MODE_PRIVATE)
        // Joins the date and session id with an underscore, so each date and session pair has its
        // own brake_ and onmode_ entries.
        val sessionKey = "${selectedDate}_${selectedSessionId}"
        // When nothing is stored, the limit defaults to 0 and the mode defaults to ON.
        globalBrakeLimit = prefs.getInt("brake_$sessionKey", 0)
        isOnMode = prefs.getBoolean("onmode_$sessionKey", true)
    }

    private fun saveSettings() {
        val prefs = getSharedPreferences("BrakeLimits", Context.MODE_PRIVATE)
        val sessionKey = "${selectedDate}_${selectedSessionId}"
        // apply writes in the background. The in-memory fields stay the values this screen uses.
        prefs.edit()
            .putInt("brake_$sessionKey", globalBrakeLimit)
            .putBoolean("onmode_$sessionKey", isOnMode)
            .apply()
    }

    private fun updateTitle() {
        val displayDate = formatDisplayDate(selectedDate)
        // The session name is added in brackets only when one is stored.
        val sessionText = if (selectedSessionName.isNotEmpty()) " ($selectedSessionName)" else ""
        tvTitle.text = "ဘရိတ်သက်မှတ်ရန်\n$displayDate$sessionText"
    }

    private fun copyOverflowNumbers() {
        val overflowItems = StringBuilder()
        var total = 0

        // Collect every number whose amount exceeds the brake limit
        for (i in 0..99) {
            val numStr = String.format(Locale.US, "%02d", i)
            val amount = numberAmounts[numStr] ?: 0
            val overflow = maxOf(0, amount - globalBrakeLimit)

            if (overflow > 0) {
                overflowItems.append("$numStr  $overflow\n")
                total += overflow
            }
        }

        // This is empty only when no number exceeds the limit, which includes the case where
        // amounts have not loaded yet.
        if (overflowItems.isEmpty()) {
            Toast.makeText(this, "ကျွံကွက်များ မရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val displayDate = formatDisplayDate(selectedDate)
        val sessionText = if (selectedSessionName.isNotEmpty()) " ($selectedSessionName)" else ""
        
        // The text is a header, then the date and session, one line per overflowing number, a
        // dashed rule and the summed total.
        val copyText = "ကျွံကွက်များ\n\n$displayDate$sessionText\n\n${overflowItems}-------------\nTotal  = $total"

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("ကျွံကွက်များ", copyText)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ကျွံကွက်များ ကော်ပီယူပြီး", Toast.LENGTH_SHORT).show()
    }

    /**
     * Converts yyyy-MM-dd to dd.MM.yyyy. A parse exception or a null parse result returns the
     * input unchanged, so an unexpected stored value still appears in the title.
     */
    private fun formatDisplayDate(dbDate: String): String {
        return try {
            val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val outFmt = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            inFmt.parse(dbDate)?.let { outFmt.format(it) } ?: dbDate
        } catch (e: Exception) { dbDate }
    }

    private fun updateOnOffButton() {
        if (isOnMode) {
            btnOnOff.text = "ON"
            btnOnOff.setBackgroundResource(R.drawable.btn_on_bg)
        } else {
            btnOnOff.text = "OFF"
            btnOnOff.setBackgroundResource(R.drawable.btn_off_bg)
        }
    }

    /**
     * Stores the new mode locally before posting it, and the request sends the current limit along
     * with it. The rows are then rebuilt, though their values do not depend on the mode.
     */
    private fun toggleOnOff() {
        isOnMode = !isOnMode
        saveSettings()
        saveGlobalBrakeToServer(globalBrakeLimit)
        updateOnOffButton()

        val modeText = if (isOnMode) "ON - တစ်ဦးချင်းကန့်သတ်" else "OFF - စုပေါင်းကန့်သတ်"
        Toast.makeText(this, modeText, Toast.LENGTH_SHORT).show()

        updateNumbersList()
    }

    /**
     * Resets all five tab backgrounds, then highlights the one matching startNumber. A value other
     * than the five starts would highlight none but still build rows from that start.
     */
    private fun selectTab(startNumber: Int) {
        currentTabStart = startNumber

        tab00.setBackgroundResource(R.drawable.tab_unselected_bg)
        tab20.setBackgroundResource(R.drawable.tab_unselected_bg)
        tab40.setBackgroundResource(R.drawable.tab_unselected_bg)
        tab60.setBackgroundResource(R.drawable.tab_unselected_bg)
        tab80.setBackgroundResource(R.drawable.tab_unselected_bg)

        when (startNumber) {
            0 -> tab00.setBackgroundResource(R.drawable.tab_selected_bg)
            20 -> tab20.setBackgroundResource(R.drawable.tab_selected_bg)
            40 -> tab40.setBackgroundResource(R.drawable.tab_selected_bg)
            60 -> tab60.setBackgroundResource(R.drawable.tab_selected_bg)
            80 -> tab80.setBackgroundResource(R.drawable.tab_selected_bg)
        }

        updateNumbersList()
    }

    private fun showGlobalBrakeDialog() {
        val input = EditText(this)
        input.hint = "ဘရိတ်ငွေပမာဏ"
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        input.setText(globalBrakeLimit.toString())
        input.setPadding(50, 30, 50, 30)

        AlertDialog.Builder(this)
            .setTitle("ဘရိတ်ငွေပမာဏ သတ်မှတ်ရန်")
            .setMessage("ဂဏန်းအားလုံးအတွက် ဘရိတ်ငွေပမာဏ")
            .setView(input)
            .setPositiveButton("သတ်မှတ်မည်") { _, _ ->
                val newLimit = input.text.toString().toIntOrNull() ?: globalBrakeLimit
                globalBrakeLimit = newLimit
                saveSettings()
                saveGlobalBrakeToServer(newLimit)
                updateNumbersList()
                Toast.makeText(this, "ဘရိတ် $newLimit သတ်မှတ်ပြီး", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun saveGlobalBrakeToServer(brakeLimit: Int) {
        // Creates a new executor on each call. Calling shutdown right after execute still lets the
        // queued request run, and the thread ends after it.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "save_global_brake.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The date, session and isOnMode are read when the background task runs, not when
                // this method is called. The limit comes from the parameter.
                val postData = "date=$selectedDate&session_id=$selectedSessionId&brake_limit=$brakeLimit&is_on_mode=${if (isOnMode) 1 else 0}"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // A non-200 response, another status or a network error shows "Error".
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // A success status shows nothing. A body that fails to parse as JSON is only
                    // logged.
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.getString("status") != "success") Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else handler.post { Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Builds 20 rows starting at currentTabStart, so tab 40 gives 40 through 59. Overflow is
     * max(0, amount - limit): limit 50000 with amount 30000 gives 0, and with amount 65000 gives
     * 15000. A fresh adapter is set on every call.
     */
    private fun updateNumbersList() {
        numbersList.clear()
        for (i in currentTabStart..currentTabStart + 19) {
            // %02d pads single digits, so 5 becomes "05". This matches the string keys used in
            // closedNumbersSet and numberAmounts.
            val numStr = String.format(Locale.US, "%02d", i)
            val isClosed = closedNumbersSet.contains(numStr)
            val currentAmount = numberAmounts[numStr] ?: 0
            val overflow = maxOf(0, currentAmount - globalBrakeLimit)
            numbersList.add(NumberItem(numStr, globalBrakeLimit, currentAmount, overflow, isClosed))
        }

        recyclerView.adapter = NumbersAdapter(numbersList) { item -> toggleCloseNumber(item) }
        // The empty view is always hidden here, even before any data has arrived.
        tvEmpty.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Android calls onResume after onCreate as well, so on first display the preferences are
        // read and both fetches start a second time. On later returns it picks up a date or
        // session changed in the preferences.
        loadDateAndSession()
        loadSettings()
        updateTitle()
        updateOnOffButton()
        fetchData()
    }

    /**
     * The two requests run on separate threads and can finish in either order. Each parse rebuilds
     * the rows from whatever both collections hold at that moment.
     */
    private fun fetchData() {
        fetchClosedNumbers()
        fetchNumberAmounts()
    }

    private fun fetchClosedNumbers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_closed_numbers.php?date=$selectedDate&session_id=$selectedSessionId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // A non-200 response is ignored and the current rows stay. An exception instead
                // rebuilds the rows from the existing data.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseClosedNumbers(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { updateNumbersList() }
            }
        }
        executor.shutdown()
    }

    private fun fetchNumberAmounts() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_admin_aggregated_numbers.php?date=$selectedDate&session_id=$selectedSessionId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseNumberAmounts(response) }
                }
            } catch (e: Exception) {
                // Failures here are only logged, and the rows keep their previous amounts.
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The set is cleared before the status check, so a response without a success status
            // leaves no number closed.
            closedNumbersSet.clear()

            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("data")) {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val number = item.getString("number")
                        closedNumbersSet.add(number)
                    }
                }
                // Server values override the locally stored settings
                if (json.has("global_brake")) {
                    val serverBrake = json.getInt("global_brake")
                    // A server limit of 0 or less is ignored, and the local limit is kept.
                    if (serverBrake > 0) {
                        globalBrakeLimit = serverBrake
                    }
                }
                if (json.has("is_on_mode")) {
                    isOnMode = json.getBoolean("is_on_mode")
                    updateOnOffButton()
                }
                // Persists the server-supplied values under the same keys that loadSettings reads.
                saveSettings()
            }

            // Runs for every response that parses as JSON, whether or not it reports success. A
            // JSON error also rebuilds, with the set possibly cleared or only partly filled.
            updateNumbersList()

        } catch (e: Exception) {
            e.printStackTrace()
            updateNumbersList()
        }
    }

    private fun parseNumberAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The map is cleared before the status check, so a non-success response sets every
            // amount to 0.
            numberAmounts.clear()

            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("data")) {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val number = item.getString("number")
                        // Uses amount when it is present. Otherwise it uses total_amount, or 0
                        // when neither exists. A number that repeats keeps its last value.
                        val amount = if (item.has("amount")) {
                            item.getInt("amount")
                        } else {
                            item.optInt("total_amount", 0)
                        }
                        numberAmounts[number] = amount
                    }
                }
            }

            // Not reached when a field fails to parse. The map may then be partly filled, and the
            // rows keep their old values until the next rebuild.
            updateNumbersList()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the closed state captured when the row was built. A successful server call then
     * refetches the closed numbers, which rebuilds the rows with the new state.
     */
    private fun toggleCloseNumber(item: NumberItem) {
        if (item.isClosed) {
            deleteClosedNumber(item.number)
        } else {
            saveClosedNumber(item.number)
        }
    }

    private fun saveClosedNumber(number: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "add_closed_number.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Always sends is_closed=1. Opening a number goes through deleteClosedNumber
                // instead.
                val postData = "number=$number&date=$selectedDate&session_id=$selectedSessionId&is_closed=1"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // A non-success status or a non-200 response shows nothing and leaves
                            // the row as it was. Only an exception in the request shows Error.
                            if (json.getString("status") == "success") {
                                Toast.makeText(this, "$number ပိတ်ပြီး", Toast.LENGTH_SHORT).show()
                                fetchClosedNumbers()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    private fun deleteClosedNumber(number: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "delete_closed_number.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Uses the same form as saveClosedNumber but without is_closed.
                val postData = "number=$number&date=$selectedDate&session_id=$selectedSessionId"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.getString("status") == "success") {
                                Toast.makeText(this, "$number ဖွင့်ပြီး", Toast.LENGTH_SHORT).show()
                                fetchClosedNumbers()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Declared inner so binding can use the activity as the Context for its colours.
     */
    inner class NumbersAdapter(
        private val numbers: List<NumberItem>,
        private val onToggle: (NumberItem) -> Unit
    ) : RecyclerView.Adapter<NumbersAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val tvLimit: TextView = view.findViewById(R.id.tvLimit)
            val tvAmount: TextView = view.findViewById(R.id.tvAmount)
            val tvOverflow: TextView = view.findViewById(R.id.tvOverflow)
            val btnToggle: Button = view.findViewById(R.id.btnToggle)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_closed_number, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = numbers[position]

            holder.tvNumber.text = item.number
            holder.tvLimit.text = item.limit.toString()
            holder.tvAmount.text = item.currentAmount.toString()
            holder.tvOverflow.text = item.overflow.toString()

            // The overflow text turns green only when the number's amount is above the limit.
            if (item.overflow > 0) {
                holder.tvOverflow.setTextColor(ContextCompat.getColor(this@ClosedNumbersActivity, android.R.color.holo_green_light))
            } else {
                holder.tvOverflow.setTextColor(ContextCompat.getColor(this@ClosedNumbersActivity, android.R.color.white))
            }

            // Closed and open rows differ in label and background. Both use black text.
            if (item.isClosed) {
                holder.btnToggle.text = "ပိတ်"
                holder.btnToggle.setBackgroundResource(R.drawable.btn_close_yellow_bg)
                holder.btnToggle.setTextColor(ContextCompat.getColor(this@ClosedNumbersActivity, android.R.color.black))
            } else {
                holder.btnToggle.text = "ဖွင့်"
                holder.btnToggle.setBackgroundResource(R.drawable.btn_open_bg)
                holder.btnToggle.setTextColor(ContextCompat.getColor(this@ClosedNumbersActivity, android.R.color.black))
            }

            // The listener is set again on every bind, so a recycled holder always toggles the
            // item it currently shows.
            holder.btnToggle.setOnClickListener { onToggle(item) }
        }

        override fun getItemCount(): Int = numbers.size
    }
}
