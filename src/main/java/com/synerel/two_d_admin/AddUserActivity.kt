/*
 * Creates a new user or edits an existing one through a remote backend. The mode is chosen once in
 * onCreate: if the intent has an "id" extra, the form is filled from intent extras; otherwise
 * fetchNextId asks the server for an id to display. saveUser checks the input on the main thread,
 * sends a form-encoded POST on a background executor, and hands the parsed reply back to the main
 * thread through a main-looper Handler. isEditMode decides the target URL, whether an id is
 * appended, and whether a password is required, and a successful save closes the screen.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class AddUserActivity : AppCompatActivity() {

    private lateinit var etId: TextInputEditText
    private lateinit var etName: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etNumberBrake: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var switchStatus: Switch
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageView
    private lateinit var btnTogglePassword: ImageView

    /**
     * Set only in onCreate and never changed afterwards; the background task in saveUser reads it
     * to pick the URL and the success message.
     */
    private var isEditMode = false
    /**
     * Stays -1 in add mode; in edit mode it is the value sent as the "id" field, and getIntExtra
     * also returns -1 if the extra is not an int.
     */
    private var editId = -1
    /**
     * Flipped on each tap of btnTogglePassword; starts hidden, matching the grey icon branch.
     */
    private var isPasswordVisible = false

    // API URLs
    private val ADD_USER_URL = "https://admin-backend.example/backend/add_user.php"
    /**
     * Used only when isEditMode is true; ADD_USER_URL is used otherwise.
     */
    private val UPDATE_USER_URL = "https://admin-backend.example/backend/update_user.php"
    /**
     * Queried only in add mode, by fetchNextId.
     */
    private val GET_NEXT_ID_URL = "https://admin-backend.example/backend/get_next_user_id.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)

        // UI Binding
        etId = findViewById(R.id.etId)
        etName = findViewById(R.id.etName)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etNumberBrake = findViewById(R.id.etNumberBrake)
        etPassword = findViewById(R.id.etPassword)
        switchStatus = findViewById(R.id.switchStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)

        // Password Visibility Toggle
        btnTogglePassword.setOnClickListener {
            // The input type swap reveals or masks the text, and the icon tint follows the new
            // state.
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.blue_primary, theme))
            } else {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.text_grey, theme))
            }
            // Changing inputType can move the cursor, so it is put back at the end of the current
            // text, or at 0 when the text is null.
            etPassword.setSelection(etPassword.text?.length ?: 0)
        }

        // Check Edit Mode
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)

            // saveUser never reads etId, so this field is display only; the id that is sent comes
            // from editId.
            etId.setText(editId.toString())
            etName.setText(intent.getStringExtra("username"))
            etCommission.setText(intent.getIntExtra("commission", 0).toString())
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())

            // Load number_brake
            etNumberBrake.setText(intent.getIntExtra("number_brake", 0).toString())

            etPassword.setText(intent.getStringExtra("password") ?: "")
            switchStatus.isChecked = intent.getBooleanExtra("is_active", true)
        } else {
            // Add Mode - Fetch Next ID
            fetchNextId()
            // Default Brake Limit
            etNumberBrake.setText("0")
        }

        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener { saveUser() }
    }

    /**
     * Each call makes its own single-thread executor and does the network read off the main
     * thread. Only a 200 reply whose JSON status is "success" fills etId with next_id; any other
     * reply or exception is just printed, and etId stays empty.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL(GET_NEXT_ID_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                etId.setText(json.getInt("next_id").toString())
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        // shutdown lets the queued task finish and then stops the thread; it does not cancel the
        // request.
        executor.shutdown()
    }

    private fun saveUser() {
        val username = etName.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        val numberBrakeStr = etNumberBrake.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val isActive = switchStatus.isChecked

        // Validation
        if (username.isEmpty() || commissionStr.isEmpty() || compensationStr.isEmpty()) {
            Toast.makeText(this, "\u1021\u1019\u100a\u103a\u104a \u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a\u1014\u103e\u1004\u1037\u103a \u1021\u101b\u1031\u102c\u103a\u1006 \u1011\u100a\u1037\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        // In edit mode an empty password passes these checks and is sent as an empty value.
        if (!isEditMode && password.isEmpty()) {
            Toast.makeText(this, "\u1005\u1000\u102c\u1038\u101d\u103e\u1000\u103a \u1011\u100a\u1037\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        // "abc" gives null and is rejected, "150" is over 100 and rejected, and "0" and "100" are
        // accepted.
        val commission = commissionStr.toIntOrNull()
        if (commission == null || commission < 0 || commission > 100) {
            Toast.makeText(this, "\u1000\u1031\u102c\u103a\u1019\u101b\u103e\u1004\u103a 0-100 \u1000\u103c\u102c\u1038\u1011\u100a\u1037\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        val compensation = compensationStr.toIntOrNull()
        if (compensation == null || compensation < 0 || compensation > 100) {
            Toast.makeText(this, "\u1021\u101b\u1031\u102c\u103a\u1006 0-100 \u1000\u103c\u102c\u1038\u1011\u100a\u1037\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        // Parse Number Brake (Default 0 if empty or not a number)
        val numberBrake = numberBrakeStr.toIntOrNull() ?: 0

        // In add mode an empty password was already rejected above, so this catches the 1 to 3
        // character case after trimming, for example "abc".
        if (password.length < 4 && !isEditMode) {
            Toast.makeText(this, "\u1005\u1000\u102c\u1038\u101d\u103e\u1000\u103a \u1021\u1014\u100a\u103a\u1038\u1006\u102f\u1036\u1038 4 \u101c\u102f\u1036\u1038\u1011\u100a\u1037\u103a\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val targetUrl = if (isEditMode) UPDATE_USER_URL else ADD_USER_URL
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val activeInt = if (isActive) 1 else 0

                // Commission and compensation are sent as the trimmed text rather than the parsed
                // ints, so "050" goes out as "050". numberBrake and activeInt are ints and need no
                // encoding.
                var postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                        "&password=${URLEncoder.encode(password, "UTF-8")}" +
                        "&commission=${URLEncoder.encode(commissionStr, "UTF-8")}" +
                        "&compensation=${URLEncoder.encode(compensationStr, "UTF-8")}" +
                        "&number_brake=$numberBrake" +
                        "&is_active=$activeInt"

                if (isEditMode) {
                    // The id is added only for the update request.
                    postData += "&id=$editId"
                }

                // After URL encoding postData is plain ASCII, so the writer's default charset does
                // not change the bytes.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading responseCode completes the request; a non-200 code skips JSON parsing
                // entirely.
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }

                    // The Toasts and finish() must run on the main thread, hence the post.
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            // A success reply closes the screen; any other status keeps it open
                            // with the server's "message", or "Error" if the reply has none, so
                            // the user can retry.
                            if (json.has("status") && json.getString("status") == "success") {
                                val msg = if(isEditMode) "\u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e" else "\u101e\u102d\u1019\u103a\u1038\u1006\u100a\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e"
                                Toast.makeText(this@AddUserActivity, msg, Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                val errorMsg = if(json.has("message")) json.getString("message") else "Error"
                                Toast.makeText(this@AddUserActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this@AddUserActivity, "Invalid Response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Any non-200 HTTP status ends up here, for example 500 shows "Server Error:
                    // 500".
                    handler.post { Toast.makeText(this@AddUserActivity, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this@AddUserActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The executor accepts no more tasks, but the POST already queued still runs to
        // completion.
        executor.shutdown()
    }
}
