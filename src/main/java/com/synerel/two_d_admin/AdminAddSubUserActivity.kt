/*
 * Collects a sub-user's name and a commission from 0 to 100 and posts them as a form to the add
 * script, or to the update script when an "id" extra is present, in which case both fields start
 * filled from the intent. onCreate settles the mode once and stores editId and parentUserId.
 * saveSubUser reads those fields on a background executor to choose the script and the last form
 * field. The reply is parsed on the main looper: a "success" status closes the screen, and
 * anything else shows a toast and leaves the form open.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/** Adds a sub-user to a parent, or edits one when the intent carries an "id" extra; closes on success. */
class AdminAddSubUserActivity : AppCompatActivity() {

    /**
     * Shared prefix for both form scripts; saveSubUser appends the script name on each request.
     */
    private val BASE_URL = "https://admin-api.example/backend/"

    private lateinit var etName: TextInputEditText
    private lateinit var etCommission: TextInputEditText

    /**
     * Set only in onCreate; it switches the script, the last form field and the success toast.
     */
    private var isEditMode = false
    /**
     * Stays -1 until an "id" extra is read, and is sent as id only in edit mode.
     */
    private var editId = -1
    /**
     * Is 0 when the extra is missing, and is sent only when adding.
     */
    private var parentUserId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_add_sub_user)

        etName = findViewById(R.id.etName)
        etCommission = findViewById(R.id.etCommission)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)

        parentUserId = intent.getIntExtra("parent_user_id", 0)
        val parentUserName = intent.getStringExtra("parent_user_name") ?: ""

        // Edit mode depends on whether the key exists, not on its value, so an "id" extra of any
        // value opens the edit form.
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            tvTitle.text = "$parentUserName - Edit #${intent.getIntExtra("display_id", 0)}"
            etName.setText(intent.getStringExtra("username"))
            // The commission field is filled with the integer's text, e.g. 15 becomes "15", so
            // saving it unchanged passes the 0-100 check.
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
        } else {
            tvTitle.text = "$parentUserName - Add"
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveSubUser() }
    }

    /** Checks the form, then posts it on a worker thread; the answer is handled on the main looper. */
    private fun saveSubUser() {
        val username = etName.text.toString().trim()
        // Text that is not a whole number, such as "12.5" or "abc", gives null and is rejected
        // below.
        val commission = etCommission.text.toString().trim().toIntOrNull()

        if (username.isEmpty()) {
            Toast.makeText(this, "Enter a name", Toast.LENGTH_SHORT).show()
            return
        }
        // Both bounds are inclusive: 0 and 100 pass, while -1 and 101 are rejected.
        if (commission == null || commission < 0 || commission > 100) {
            Toast.makeText(this, "Commission must be 0-100", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + if (isEditMode) "update_sub_user.php" else "add_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only the name is URL-encoded; the commission and ids are plain integers. E.g.
                // adding "Shop A" with 10 under parent 7 sends
                // username=Shop+A&commission_rate=10&parent_user_id=7.
                var postData = "username=${URLEncoder.encode(username, "UTF-8")}&commission_rate=$commission"
                postData += if (isEditMode) "&id=$editId" else "&parent_user_id=$parentUserId"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading the response code sends the written body and waits for the reply. Only
                // 200 is parsed; any other code is shown in a toast as it is.
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // A body with no status, or with any other status, shows its message
                            // (or "Error") and the screen stays open.
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, if (isEditMode) "Updated" else "Saved", Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                val errorMsg = if (json.has("message")) json.getString("message") else "Error"
                                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // A body that is not JSON ends up here.
                            e.printStackTrace()
                            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                // Connection, timeout and write failures end up here, and the toast shows the
                // exception message.
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown lets the task already submitted finish and refuses new ones, so the worker
        // thread ends once the request is done.
        executor.shutdown()
    }
}
