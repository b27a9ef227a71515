/*
 * Loads the users from the get_users script on every resume and lists each as "id. name" with its
 * commission percent, marking inactive users. The parsed JSON objects are kept in users so that a
 * row position maps back to the full record. Edit copies that record's fields into extras for
 * AddUserActivity, and a row tap passes its id and name as parent extras to
 * AdminSubUserListActivity.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** The users: a row opens its sub-users, Edit opens the user form filled from the row, the add button an empty one. */
class UserListActivity : AppCompatActivity() {

    /**
     * Fetched with no date or session parameters, unlike the sub-user scripts.
     */
    private val GET_USERS_URL = "https://admin-backend.example/backend/get_users.php"

    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_list)
        findViewById<TextView>(R.id.tvTitle).text = "Users"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply { layoutManager = LinearLayoutManager(context) }
        findViewById<FloatingActionButton>(R.id.fabAdd).apply {
            contentDescription = "Add user"
            setOnClickListener { startActivity(Intent(this@UserListActivity, AddUserActivity::class.java)) }
        }
    }

    /** Reloads on resume, so a saved user shows on return. */
    override fun onResume() {
        super.onResume()
        fetchData(GET_USERS_URL) { data ->
            val users = (0 until data.length()).map { data.getJSONObject(it) }
            // users and rows share indices, which both callbacks rely on. E.g. id 3, username "A",
            // commission 10 and is_active false gives "3. A (inactive)" beside "10%".
            val rows = users.map { user ->
                val name = user.getString("username") + if (user.getBoolean("is_active")) "" else " (inactive)"
                "${user.getInt("id")}. $name" to "${user.getInt("commission")}%"
            }
            // onEdit is passed by name, and the trailing lambda fills onClick, the third
            // parameter.
            recyclerView.adapter = SubUserRowAdapter(rows, onEdit = { position ->
                val user = users[position]
                val intent = Intent(this, AddUserActivity::class.java)
                intent.putExtra("id", user.getInt("id"))
                intent.putExtra("username", user.getString("username"))
                intent.putExtra("commission", user.getInt("commission"))
                intent.putExtra("compensation", user.getInt("compensation"))
                intent.putExtra("number_brake", user.getInt("number_brake"))
                intent.putExtra("password", user.getString("password"))
                intent.putExtra("is_active", user.getBoolean("is_active"))
                startActivity(intent)
            }) { position ->
                val intent = Intent(this, AdminSubUserListActivity::class.java)
                intent.putExtra("parent_user_id", users[position].getInt("id"))
                intent.putExtra("parent_user_name", users[position].getString("username"))
                startActivity(intent)
            }
        }
    }
}
