/*
 * Collects keypad entries from the user and uploads them to a backend, either as a new voucher or
 * as extra items on an existing voucher, picked by an intent flag. onCreate reads the launch
 * extras and starts a background fetch of the R mode setting, then shows KeypadScreen and creates
 * the tone generator. Each upload runs on its own one-thread executor and sends a form-encoded
 * POST whose items field is a JSON array. The reply is posted back to the main thread, where a
 * handler shows a toast and, on success, plays a tone and closes the screen. isFullRMode is shared
 * with the screen, and toneGenerator lives from onCreate until onDestroy.
 */
package com.synerel.two_d_admin.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AdminKeypadActivity : ComponentActivity() {

    /**
     * Nullable because creation can fail, and because onDestroy clears it. Every use goes through
     * a safe call, so a missing generator just means no sound.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Every request URL is this prefix plus a script name.
     */
    private val BASE_URL = "https://api.example/backend/"
    
    // R Mode Setting
    var isFullRMode = mutableStateOf(true) // Default to Full R

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing int extras become 0 and missing strings become empty. They are sent to the
        // server as they are, so a launch without extras posts zeros.
        val userId = intent.getIntExtra("sub_user_id", 0)
        val userName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val voucherId = intent.getIntExtra("voucher_id", 0)
        // When true, onConfirm uses only voucherId. The user and session extras then go unused.
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name") ?: ""

        // Admin ရဲ့ R Mode Setting ကို အရင်ဆုံး ဆွဲယူမယ်
        fetchRModeSetting()

        // KeypadScreen reads isFullRMode.value during composition, so the fetch result recomposes
        // the screen when it arrives. Until then the screen shows the default mode, true.
        setContent {
            MaterialTheme {
                Surface {
                    // KeypadScreen ကို ခေါ်သုံးခြင်း
                    KeypadScreen(
                        userName = userName,
                        isFullRMode = isFullRMode.value, // Dynamic R Mode Logic
                        onCancel = { finish() },
                        onConfirm = { reversedList, total ->
                            if (isAddToVoucher) {
                                addItemsToVoucher(voucherId, reversedList, total)
                            } else {
                                saveVoucher(userId, parentUserId, reversedList, total, sessionId, sessionName)
                            }
                        }
                    )
                }
            }
        }

        try {
            // The tone plays at full volume; if creation throws, the field stays null and all tone
            // calls are skipped.
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) { toneGenerator = null }
    }

    // Server မှ R Mode Setting ကို ဆွဲယူခြင်း
    private fun fetchRModeSetting() {
        // A new executor is made per call. Calling shutdown right after execute still lets the
        // queued task run, and then the thread ends.
        val executor = Executors.newSingleThreadExecutor()
        // Bound to the main looper so that changes to Compose state and toasts happen on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL(BASE_URL + "get_r_mode.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                // Non-200 codes are ignored and exceptions are only logged. In both cases the mode
                // keeps its current value.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val res = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(res)
                            // The mode changes only when status is "success". A reply without
                            // is_full_r sets true.
                            if (json.has("status") && json.getString("status") == "success") {
                                isFullRMode.value = json.optBoolean("is_full_r", true)
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    // Add to Existing Voucher
    fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, total: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL(BASE_URL + "add_voucher_items.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // Each Pair becomes one object, in list order. For example, [("12", 500)] gives
                // [{"number":"12","amount":500}].
                val itemsJsonArray = JSONArray()
                items.forEach { (number, amount) ->
                    val itemObj = JSONObject().apply {
                        put("number", number)
                        put("amount", amount)
                    }
                    itemsJsonArray.put(itemObj)
                }

                // The whole JSON array is URL-encoded into a single form field. voucherId is an
                // Int, so it needs no encoding.
                val postData = "voucher_id=$voucherId&items=" + URLEncoder.encode(itemsJsonArray.toString(), "UTF-8")
                val writer = OutputStreamWriter(conn.outputStream)
                // The body must be written and closed before responseCode is read, because reading
                // responseCode sends the request.
                writer.write(postData); writer.flush(); writer.close()

                // The body is read only on 200. Any other code shows a toast with the code, and
                // the screen stays open so the user can confirm again.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val res = conn.inputStream.bufferedReader().use { it.readText() }
                    // The item count goes to the toast. total is not part of this request.
                    handler.post { handleAddItemsResponse(res, items.size) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // If the exception has no message, the template prints "null".
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. Success is decided only by status equal to "success". On failure
     * the server's message, or a default, is shown and the activity stays open. Unparsable JSON
     * ends in "Invalid Response".
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                // Tone errors are swallowed so that finish() still runs.
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error adding items"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show() }
    }

    // Create New Voucher
    fun saveVoucher(
        subUserId: Int,
        parentUserId: Int,
        items: List<Pair<String, Int>>,
        total: Int,
        sessionId: Int,
        sessionName: String
    ) {
        // Same thread, handler and request pattern as addItemsToVoucher. Here the user, session
        // and total are sent along with the items.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL(BASE_URL + "add_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                val itemsJsonArray = JSONArray()
                items.forEach { (number, amount) ->
                    val itemObj = JSONObject().apply {
                        put("number", number)
                        put("amount", amount)
                    }
                    itemsJsonArray.put(itemObj)
                }

                // The session name is the only free-text field, so it is encoded. The numeric ids
                // are put in directly.
                val encodedSessionName = URLEncoder.encode(sessionName, "UTF-8")
                val encodedItems = URLEncoder.encode(itemsJsonArray.toString(), "UTF-8")
                
                // For subUserId 3, parentUserId 1, total 500, sessionId 2 and name "AM", the body
                // is
                // sub_user_id=3&parent_user_id=1&total_amount=500&session_id=2&session_name=AM&items=<encoded
                // array>.
                val postData = "sub_user_id=$subUserId&parent_user_id=$parentUserId&total_amount=$total&session_id=$sessionId&session_name=$encodedSessionName&items=$encodedItems"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData); writer.flush(); writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val res = conn.inputStream.bufferedReader().use { it.readText() }
                    // The toast shows the total computed on the client, not any value from the
                    // server.
                    handler.post { handleSaveResponse(res, total) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    private fun handleSaveResponse(jsonString: String, total: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                // If voucher_no is missing, 0 is shown. A value that can't be read as an int
                // throws and ends in "Invalid Response", even though status was success.
                val vNo = if(json.has("voucher_no")) json.getInt("voucher_no") else 0
                Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #$vNo (စုစုပေါင်း: $total)", Toast.LENGTH_SHORT).show()
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error saving voucher"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Setting the field to null matters because a reply posted by the executor can still arrive
     * after destroy. Its safe-call tone then does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release(); toneGenerator = null
    }
}
