/*
 * Takes a ParseResult from the "parse_result" extra and lists its raw items with their total.
 * Confirm posts them together with the sub-user, parent, session and total read from the intent.
 * The request runs on a new thread and its outcome is shown on the main looper: a "success" status
 * closes the screen and shows the returned voucher number, while anything else leaves the screen
 * open with a toast.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.utils.ParseResult
import com.synerel.two_d_admin.utils.ParsedItem
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Shows the pasted items and their total; Confirm saves them as a new voucher. */
class ClipboardConfirmationActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrongly typed extra gives null, so the screen shows no items and a total of
        // 0.
        @Suppress("DEPRECATION")
        val result = intent.getSerializableExtra("parse_result") as? ParseResult
        val parsed = result?.rawItems ?: emptyList()
        // The total is taken from the result as given; it is not summed from the items here.
        val total = result?.total ?: 0

        setContent {
            MaterialTheme {
                Surface {
                    Column(Modifier.fillMaxSize().padding(16.dp)) {
                        Text(intent.getStringExtra("sub_user_name") ?: "", fontSize = 18.sp)
                        LazyColumn(Modifier.weight(1f)) {
                            items(parsed) { Text("${it.number}  -  ${it.amount}", fontSize = 16.sp) }
                        }
                        Text("Total: $total", fontSize = 18.sp)
                        Row {
                            OutlinedButton(onClick = { finish() }, modifier = Modifier.weight(1f).padding(4.dp)) { Text("Cancel") }
                            Button(onClick = { saveVoucher(parsed, total) }, modifier = Modifier.weight(1f).padding(4.dp)) { Text("Confirm") }
                        }
                    }
                }
            }
        }
    }

    /** Posts add_voucher with the fields AdminKeypadActivity.saveVoucher sends. */
    private fun saveVoucher(items: List<ParsedItem>, total: Int) {
        val handler = Handler(Looper.getMainLooper())
        thread {
            try {
                val itemsJson = JSONArray()
                // Items become a JSON array of number and amount objects, e.g.
                // [{"number":"12","amount":100}], sent URL-encoded as one form field.
                items.forEach { itemsJson.put(JSONObject().put("number", it.number).put("amount", it.amount)) }
                // A missing int extra posts 0, and a missing session name posts an empty value.
                val postData = "sub_user_id=${intent.getIntExtra("sub_user_id", 0)}&parent_user_id=${intent.getIntExtra("parent_user_id", 0)}" +
                    "&total_amount=$total&session_id=${intent.getIntExtra("session_id", 0)}" +
                    "&session_name=" + URLEncoder.encode(intent.getStringExtra("session_name") ?: "", "UTF-8") +
                    "&items=" + URLEncoder.encode(itemsJson.toString(), "UTF-8")
                val conn = URL("https://api.example/backend/add_voucher.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // use closes the writer, which flushes the body before responseCode is read.
                conn.outputStream.writer().use { it.write(postData) }
                val code = conn.responseCode
                // return@thread leaves only this thread's lambda, so a reply other than 200 is
                // never parsed.
                if (code != HttpURLConnection.HTTP_OK) {
                    handler.post { Toast.makeText(this, "Server Error: $code", Toast.LENGTH_SHORT).show() }
                    return@thread
                }
                // Parsing runs on the worker thread, so a body that is not JSON throws into the
                // catch below and shows as a network error.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                handler.post {
                    // optString returns an empty string for a missing status, so a reply without
                    // one counts as a failure.
                    if (json.optString("status") == "success") {
                        // voucher_no is read with optInt, so a missing number shows as 0.
                        Toast.makeText(this, "Saved - Voucher #${json.optInt("voucher_no")} (Total: $total)", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this, json.optString("message", "Error saving voucher"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
