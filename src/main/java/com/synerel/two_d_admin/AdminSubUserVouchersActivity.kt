/*
 * Lists a sub-user's vouchers, each row showing the voucher number, the session name and the
 * items, with the total amount on the right. The ids from the intent are kept in fields because
 * onResume refetches the list, and a row tap passes them on to the keypad along with the voucher's
 * id and the add-to-voucher flag.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.keypad.AdminKeypadActivity

/** A sub-user's vouchers for the selected date and session; opening one adds items to it on the keypad. */
class AdminSubUserVouchersActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private var subUserId = 0
    private var subUserName = ""
    private var parentUserId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        recyclerView = setUpSubUserScreen("$subUserName - Vouchers")
    }

    /** Reloads on resume, so items added on the keypad show on return. */
    override fun onResume() {
        super.onResume()
        fetchSubUserData("get_sub_user_vouchers.php", subUserId) { data ->
            val vouchers = (0 until data.length()).map { data.getJSONObject(it) }
            // vouchers is kept so that a tapped position maps back to its voucher's id; rows are
            // built in the same order.
            val rows = vouchers.map { voucher ->
                val items = voucher.getJSONArray("items")
                // E.g. voucher 5 in session Morning with items 12/100 and 34/200 shows "#5
                // Morning" over "12 - 100, 34 - 200", beside its total. optString gives an empty
                // session name when the field is absent.
                val itemText = (0 until items.length()).joinToString(", ") {
                    val item = items.getJSONObject(it)
                    "${item.getString("number")} - ${item.getInt("amount")}"
                }
                "#${voucher.getInt("voucher_no")}  ${voucher.optString("session_name")}\n$itemText" to
                        voucher.getInt("total_amount").toString()
            }
            recyclerView.adapter = SubUserRowAdapter(rows) { position ->
                val intent = Intent(this, AdminKeypadActivity::class.java)
                intent.putExtra("voucher_id", vouchers[position].getInt("id"))
                intent.putExtra("is_add_to_voucher", true)
                intent.putExtra("sub_user_id", subUserId)
                intent.putExtra("sub_user_name", subUserName)
                intent.putExtra("parent_user_id", parentUserId)
                startActivity(intent)
            }
        }
    }
}
