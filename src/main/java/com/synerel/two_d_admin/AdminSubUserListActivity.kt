/*
 * Shows the sub-users under one parent user and lets the admin add, edit, delete and open each of
 * them. The parent id comes from the launching intent, while the session, date and R-mode flag
 * come from the "AdminPrefs" preferences. Network work runs on a throwaway single-thread executor,
 * and each result is posted back to the main looper before any view or Toast is touched. A
 * successful fetch rebuilds the list adapter with six click callbacks. The clipboard dialog
 * gathers valid parsed lines over several Add presses before handing them to
 * ClipboardConfirmationActivity.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.synerel.two_d_admin.keypad.AdminKeypadActivity

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

class AdminSubUserListActivity : AppCompatActivity() {

    /**
     * Every endpoint path below is appended directly to this prefix, so it must keep its trailing
     * slash.
     */
    private val BASE_URL = "https://admin-api.example/backend/"
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    
    /**
     * A value of 0 means "not supplied", and onCreate closes the screen in that case.
     */
    private var parentUserId = 0
    private var parentUserName = ""
    /**
     * Starts as true but is overwritten from preferences in onCreate and later from the server in
     * fetchRModeSetting. Its value at the moment Add is pressed decides how CopyLogic.parse treats
     * clipboard text.
     */
    private var isFullRMode = true
    private var sessionId = 0
    private var sessionName = ""
    /**
     * Stored as yyyy-MM-dd and sent as the date query parameter, so the list totals are tied to
     * one day.
     */
    private var selectedDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // The cached flag is read from preferences first, so the clipboard parser has a value even
        // if the server call later fails.
        isFullRMode = prefs.getBoolean("R_MODE_FULL", true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_list)

        parentUserId = intent.getIntExtra("parent_user_id", 0)
        parentUserName = intent.getStringExtra("parent_user_name") ?: ""
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        
        // If selectedDate is empty, default to today
        if (selectedDate.isEmpty()) {
            // Locale.US keeps ASCII digits in the date string, whatever the device locale is.
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }

        // The id-0 case is checked before any view is bound or any request is sent, so no request
        // goes out for a missing parent.
        if (parentUserId == 0) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)

        // The parent name is prefixed to a fixed Burmese label for the header.
        tvTitle.text = "$parentUserName - ထိုးသားစာရင်း"
        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // The add screen gets only the parent id and name and no "id" extra, unlike the edit
        // callback in parseSubUsers.
        fabAdd.setOnClickListener {
            val intent = Intent(this, AdminAddSubUserActivity::class.java)
            intent.putExtra("parent_user_id", parentUserId)
            intent.putExtra("parent_user_name", parentUserName)
            startActivity(intent)
        }

        // These two requests also fire from onResume, which runs right after onCreate on first
        // launch, so the first display issues each request twice.
        fetchSubUsers()
        fetchRModeSetting()
    }

    override fun onResume() {
        super.onResume()
        // Refresh list when coming back to this screen (e.g., after adding a sub-user)
        // Also refresh session info in case it changed
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // Session and date are re-read on every resume, so a change made on another screen is used
        // by the next fetch and by the keypad intent.
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
        
        fetchSubUsers()
        fetchRModeSetting()
    }

    /**
     * Each call creates its own executor and calls shutdown right after queuing the task. The
     * queued task still runs to completion, and the thread ends afterwards. The response is handed
     * to parseSubUsers on the main thread through the handler.
     */
    private fun fetchSubUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                var urlStr = BASE_URL + "get_sub_users.php?parent_user_id=$parentUserId"
                // Session and date are optional filters. For example, parentUserId 7 with
                // sessionId 0 gives get_sub_users.php?parent_user_id=7 followed only by the date
                // parameter.
                if (sessionId > 0) {
                    urlStr += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    urlStr += "&date=$selectedDate"
                }
                
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // The connect and read limits are each 10 seconds, so a stalled server ends in the
                // catch branch below with a Network Error toast.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing and adapter setup touch views, so they are posted to the main looper
                    // instead of running on the worker thread.
                    handler.post { parseSubUsers(result) }
                } else {
                    // A non-200 status shows only its code, and the list currently on screen stays
                    // as it is.
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Updates isFullRMode from the server and saves it under R_MODE_FULL, so the next onCreate
     * starts from the last known server value. Every failure path here only prints a stack trace,
     * and the previous flag stays in effect.
     */
    private fun fetchRModeSetting() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "get_r_mode.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Only a connect timeout is set here, with no read timeout, unlike fetchSubUsers.
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(result)
                            if (json.has("status") && json.getString("status") == "success") {
                                // A success response without is_full_r falls back to true, which
                                // matches the preference default.
                                isFullRMode = json.optBoolean("is_full_r", true)
                                getSharedPreferences("AdminPrefs", MODE_PRIVATE).edit().putBoolean("R_MODE_FULL", isFullRMode).apply()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    /**
     * Turns the server response into AdminSubUser rows and installs a fresh adapter. If status is
     * not "success", nothing changes and no message is shown. Any JSON exception abandons the
     * whole list and shows a Parse Error toast.
     */
    private fun parseSubUsers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val list = ArrayList<AdminSubUser>()
                
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // The fields is_active, total_sales, commission_amount and net_amount are
                    // optional and default to active and 0.0. An is_active value counts as active
                    // only when it equals 1.
                    val isActive = if (obj.has("is_active")) obj.getInt("is_active") == 1 else true
                    val totalSales = if (obj.has("total_sales")) obj.getDouble("total_sales") else 0.0
                    val commissionAmt = if (obj.has("commission_amount")) obj.getDouble("commission_amount") else 0.0
                    val netAmt = if (obj.has("net_amount")) obj.getDouble("net_amount") else 0.0
                    
                    // A missing or null display_id falls back to the 1-based position, so the
                    // third entry without one shows as 3.
                    val displayId = if (obj.has("display_id") && !obj.isNull("display_id")) {
                        obj.getInt("display_id")
                    } else {
                        i + 1
                    }

                    // id, parent_user_id, username and commission_rate are read with getInt and
                    // getString, which throw when a key is absent. One bad row therefore discards
                    // the whole response.
                    list.add(
                        AdminSubUser(
                            obj.getInt("id"),
                            obj.getInt("parent_user_id"),
                            displayId,
                            obj.getString("username"),
                            obj.getInt("commission_rate"),
                            isActive,
                            totalSales,
                            commissionAmt,
                            netAmt
                        )
                    )
                }

                // The parsed list is passed to CommissionActivity before the adapter is built, on
                // every successful fetch.
                CommissionActivity.initializeFromAdminSubUsers(list)

                // The six lambdas are positional and must stay in the order of
                // AdminSubUserAdapter's constructor: edit, delete, number entry, clipboard
                // preview, numbers and vouchers.
                val adapter = AdminSubUserAdapter(list, 
                    { subUser ->
                        // Edit
                        val intent = Intent(this, AdminAddSubUserActivity::class.java)
                        // The id extra is what separates an edit launch from the add launch
                        // started by the floating button.
                        intent.putExtra("id", subUser.id)
                        intent.putExtra("display_id", subUser.displayId)
                        intent.putExtra("parent_user_id", parentUserId)
                        intent.putExtra("parent_user_name", parentUserName)
                        intent.putExtra("username", subUser.username)
                        intent.putExtra("commission_rate", subUser.commissionRate)
                        startActivity(intent)
                    },
                    { subUser ->
                        // Delete
                        showDeleteConfirmation(subUser)
                    },
                    { subUser ->
                        // Add Numbers (Entry)
                        val intent = Intent(this, AdminKeypadActivity::class.java)
                        intent.putExtra("sub_user_id", subUser.id)
                        intent.putExtra("sub_user_name", subUser.username)
                        intent.putExtra("parent_user_id", parentUserId)
                        // Session id and name are taken as they are at click time, so they reflect
                        // the most recent onResume.
                        intent.putExtra("session_id", sessionId)
                        intent.putExtra("session_name", sessionName)
                        startActivity(intent)
                    },
                    { subUser ->
                        // Clipboard Preview
                        showClipboardPreview(subUser)
                    },
                    { subUser ->
                        // Numbers
                        val intent = Intent(this, AdminSubUserNumbersActivity::class.java)
                        intent.putExtra("sub_user_id", subUser.id)
                        intent.putExtra("sub_user_name", subUser.username)
                        startActivity(intent)
                    },
                    { subUser ->
                        // Vouchers
                        val intent = Intent(this, AdminSubUserVouchersActivity::class.java)
                        intent.putExtra("sub_user_id", subUser.id)
                        intent.putExtra("sub_user_name", subUser.username)
                        intent.putExtra("parent_user_id", parentUserId)
                        startActivity(intent)
                    }
                )
                
                // The adapter is replaced instead of updated, so each fetch redraws the list from
                // scratch.
                recyclerView.adapter = adapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The delete request is sent only from the positive button, and the negative button just
     * closes the dialog.
     */
    private fun showDeleteConfirmation(subUser: AdminSubUser) {
        AlertDialog.Builder(this)
            .setTitle("ထိုးသားဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteSubUser(subUser.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends the id as a form-encoded POST body, such as id=12. On success it shows a Burmese
     * confirmation and calls fetchSubUsers again to redraw the list.
     */
    private fun deleteSubUser(id: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "delete_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val data = "id=$id"
                val writer = java.io.OutputStreamWriter(conn.outputStream)
                writer.write(data)
                writer.flush()
                // The body is flushed and closed before responseCode is read, because reading the
                // response code sends the request.
                writer.close()

                // A non-200 reply is ignored without a message, while exceptions show a generic
                // Network Error toast.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(result)
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                fetchSubUsers()
                            } else {
                                // The server's message is shown when present, and a fixed Burmese
                                // text otherwise.
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Builds the paste-and-parse dialog in code. It refreshes the R-mode flag first, but that
     * request is asynchronous, so a parse done before the reply arrives uses the previous value.
     */
    private fun showClipboardPreview(subUser: AdminSubUser) {
        fetchRModeSetting()
        val clipboard = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // A size of 16dp is converted to pixels, giving 32 px at density 2.0. The half-padding
        // values used below are 8dp.
        val padding = (16 * resources.displayMetrics.density).toInt()

        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        val title = TextView(this).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            // The title is created and added to the layout but stays hidden.
            visibility = android.view.View.GONE
        }

        val statusView = TextView(this).apply {
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(android.graphics.Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        val previewBox = EditText(this).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(android.graphics.Color.BLACK)
            setPadding(padding/2, padding/2, padding/2, padding/2)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                setStroke(1, android.graphics.Color.GRAY)
                cornerRadius = 8f
            }
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(previewBox, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            // The scroll area is fixed at 400dp high, and fillViewport lets the edit box fill it
            // when the text is short.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (400 * resources.displayMetrics.density).toInt()
            )
        }

        val buttonRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
            // A weightSum of 3 with weight 1 and width 0 on each button gives the three buttons
            // equal widths.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val btnCancel = Button(this).apply {
            text = "CANCEL"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val btnPast = Button(this).apply {
            text = "PAST"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val btnAdd = Button(this).apply {
            text = "ထည့်မယ်"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        buttonRow.addView(btnCancel)
        buttonRow.addView(btnPast)
        buttonRow.addView(btnAdd)

        container.addView(title)
        container.addView(statusView)
        container.addView(scroll)
        container.addView(buttonRow)

        val dialog = AlertDialog.Builder(this)
            .setView(container)
            .setCancelable(false)
            .create()

        // Holds the valid items saved across repeated Add presses within one dialog. It is cleared
        // on each paste and discarded with the dialog.
        val accumulatedValidItems = mutableListOf<com.synerel.two_d_admin.utils.ParsedItem>()

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnPast.setOnClickListener {
             val clip = clipboard.primaryClip
             // Only the first clip item is used, coerced to text. An empty or missing clipboard
             // leaves the box unchanged and only updates the status.
             val text = clip?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
             if (text.isNotEmpty()) {
                 previewBox.setText(text)
                 previewBox.visibility = android.view.View.VISIBLE
                 statusView.text = "PAST ကိုနှိပ်ပြီးပါပြီ။ 'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ။"
                 statusView.setTextColor(android.graphics.Color.BLUE)
                 // A new paste starts a fresh batch, so items kept from earlier partial parses are
                 // dropped.
                 accumulatedValidItems.clear()
             } else {
                 statusView.text = "Clipboard မရှိပါ"
             }
        }

        // Builds the final item list in steps. Valid lines are saved into accumulatedValidItems,
        // and only the invalid lines are put back for editing until none remain. Example: five
        // pasted lines with two bad ones store three items and leave two lines in the box. Fixing
        // those lines and pressing Add again sends all five.
        btnAdd.setOnClickListener {
             val text = previewBox.text.toString().trim()
             val finalItems = mutableListOf<com.synerel.two_d_admin.utils.ParsedItem>()

             if (text.isNotBlank()) {
                 try {
                     val parseResult = com.synerel.two_d_admin.utils.CopyLogic.parse(text, isFullR = isFullRMode)
                     if (parseResult.invalidLines.isNotEmpty()) {
                          // The outer check already guarantees invalid lines exist, so this branch
                          // depends only on whether any line parsed successfully.
                          if (parseResult.successfulItems.isNotEmpty() && parseResult.invalidLines.isNotEmpty()) {
                               // Keep the valid lines and leave only the invalid ones for correction
                               accumulatedValidItems.addAll(parseResult.rawItems)
                               previewBox.setText(parseResult.invalidLines.joinToString("\n"))
                               previewBox.visibility = android.view.View.VISIBLE
                               statusView.text = "မှန်ကန်သော စာကြောင်းများ(${parseResult.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပြီးထည့်ပါ။"
                               statusView.setTextColor(android.graphics.Color.BLACK)
                               return@setOnClickListener
                          } else {
                               // When nothing parsed, the saved items are left as they are, and
                               // the box shows only the failing lines in red.
                               val invalidRaw = parseResult.invalidLines.joinToString("\n")
                               previewBox.setText(invalidRaw)
                               previewBox.visibility = android.view.View.VISIBLE
                               statusView.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပြီးထည့်ပါ"
                               statusView.setTextColor(android.graphics.Color.RED)
                               return@setOnClickListener
                          }
                     } else {
                          // When there are no invalid lines, the items saved earlier come first,
                          // followed by this parse's items.
                          finalItems.addAll(accumulatedValidItems)
                          finalItems.addAll(parseResult.rawItems)
                     }
                 } catch (e: Exception) {
                     statusView.text = "Error: ${e.message}"
                     return@setOnClickListener
                 }
             } else {
                 // An emptied box still submits any items saved earlier, so the user can drop the
                 // remaining bad lines by clearing them.
                 finalItems.addAll(accumulatedValidItems)
             }

             if (finalItems.isEmpty()) {
                 Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                 return@setOnClickListener
             }
             
             // The merged items go in the second argument, with total amount as their sum and the
             // other lists empty. The object travels as an intent extra, so ParseResult must be a
             // type putExtra accepts.
             val result = com.synerel.two_d_admin.utils.ParseResult(
                 ArrayList<com.synerel.two_d_admin.utils.ParsedItem>(),
                 finalItems,
                 emptyList<String>(),
                 emptyList<String>(),
                 finalItems.sumOf { it.amount }
             )
             
             // The dialog is dismissed before navigating, so returning from the confirmation
             // screen does not show it again.
             dialog.dismiss()
             
             val intent = Intent(this, ClipboardConfirmationActivity::class.java)
             intent.putExtra("parse_result", result)
             intent.putExtra("sub_user_id", subUser.id)
             intent.putExtra("sub_user_name", subUser.username)
             intent.putExtra("parent_user_id", parentUserId)
             intent.putExtra("session_id", sessionId)
             intent.putExtra("session_name", sessionName)
             startActivity(intent)
        }

        dialog.show()
    }
}
