/*
 * Opens the shared sub-user screen titled with the name, fetches the numbers for the sub_user_id
 * extra, and lists each number beside its amount.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** A sub-user's numbers with their summed amounts for the selected date and session. */
class AdminSubUserNumbersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = setUpSubUserScreen("${intent.getStringExtra("sub_user_name") ?: ""} - Numbers")

        fetchSubUserData("get_sub_user_numbers.php", intent.getIntExtra("sub_user_id", 0)) { data ->
            val rows = (0 until data.length()).map {
                val obj = data.getJSONObject(it)
                // Amounts are read with getInt, so a fractional amount in the reply is truncated.
                obj.getString("number") to obj.getInt("amount").toString()
            }
            recyclerView.adapter = SubUserRowAdapter(rows)
        }
    }
}
