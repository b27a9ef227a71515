/*
 * Tests one parent user's sub-user list and the screens it opens, all reading from the local
 * backend seeded in setUp. Rows are read by laying out the RecyclerView and joining each row's
 * texts. Buttons inside a row start the form, numbers, vouchers or delete flows, and next() turns
 * the intent the list started into a live activity. The figures in the rows come only from
 * vouchers of the selected date and session.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.keypad.AdminKeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminSubUserListActivityTest {

    @Before
    fun setUp() {
        Backend.start()
        // AppState.fromPrefs reads these keys, so the list's date and session are fixed to this
        // date and session id 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putString("selected_date", "2026-01-05").putInt("selected_time_id", 1).commit()
        // Sub-users 3 and 5 belong to parent 1; sub-user 6 belongs to parent 2 and must never
        // appear. The last column is the active flag, which is why Bo shows as (inactive).
        Backend.sql("insert into sub_users values (3,1,'Aye',10,1),(5,1,'Bo',20,0),(6,2,'Other',5,1)")
        // Only vouchers 1 and 2 match sub-user 3, the selected date and session 1, giving 300 + 50
        // = 350. Voucher 3 is in session 2 and voucher 4 is on another date; their amounts of 7
        // and 9 would change the totals if they leaked in.
        Backend.sql("insert into vouchers values (1,1,3,1,'2026-01-05',1,'12:01 PM',300),(2,2,3,1,'2026-01-05',1,'12:01 PM',50)," +
                "(3,1,3,1,'2026-01-05',2,'4:30 PM',7),(4,1,3,1,'2026-01-04',1,'12:01 PM',9)")
        // Items split the same way: 12 gets 100 + 50 = 150 and 34 gets 200 from the counted
        // vouchers.
        Backend.sql("insert into voucher_items(voucher_id,number,amount) values (1,'12',100),(1,'34',200),(2,'12',50),(3,'56',7),(4,'78',9)")
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own unstarted controller that
     * setup() or create() then drives.
     */
    private val list = Robolectric.buildActivity(AdminSubUserListActivity::class.java,
        Intent().putExtra("parent_user_id", 1).putExtra("parent_user_name", "Boss"))

    /** Lays the list out and gives each row's texts (button labels left out). */
    private fun rows(activity: Activity): List<String> {
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Without an explicit measure and layout no row views are created and childCount stays 0;
        // the 5000 px height lets every row be laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ") }
    }

    /**
     * Button is checked before TextView because a Button is also a TextView.
     */
    private fun texts(v: View): List<String> = when (v) {
        is Button -> emptyList()
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The child index equals the row position because the laid-out list starts at its first row.
     */
    private fun click(activity: Activity, row: Int, id: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(row).findViewById<View>(id).performClick()

    /**
     * Builds the activity from the intent the given activity last started; Robolectric hands out
     * that intent only once.
     */
    private inline fun <reified T : Activity> next(from: Activity) =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()

    private fun save(form: Activity, name: String, commission: String) {
        form.findViewById<EditText>(R.id.etName).setText(name)
        form.findViewById<EditText>(R.id.etCommission).setText(commission)
        form.findViewById<View>(R.id.btnSave).performClick()
        Backend.waitUntil { form.isFinishing }
    }

    /**
     * Labels are row positions, not ids (Aye is id 3). For Aye, 10% of 350 is 35 and the net is
     * 350 - 35 = 315; Bo has no vouchers, so every figure is 0.
     */
    private val shown = listOf("1 Aye Commission 10%: 35   Sales: 350   Net: 315", "2 Bo (inactive) Commission 20%: 0   Sales: 0   Net: 0")

    @Test
    fun rowsShowTheStandInFigures() {
        val activity = list.setup().get()
        Backend.waitUntil { rows(activity) == shown }
        // The title joins the parent name from the intent with a fixed suffix.
        assertEquals("Boss - ထိုးသားစာရင်း", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun addAndEditChangeTheList() {
        val activity = list.setup().get()
        Backend.waitUntil { rows(activity) == shown }
        activity.findViewById<View>(R.id.fabAdd).performClick()
        save(next<AdminAddSubUserActivity>(activity), "Cho", "15")
        // Pausing and resuming makes the list load again and pick up the saved sub-user.
        list.pause().resume()
        Backend.waitUntil { rows(activity).size == 3 }
        // The new sub-user is stored with id 7, one past the highest id 6, but shows at position
        // 3.
        assertEquals("3 Cho Commission 15%: 0   Sales: 0   Net: 0", rows(activity)[2])

        click(activity, 0, R.id.btnEdit)
        val form = next<AdminAddSubUserActivity>(activity)
        assertEquals("Aye", form.findViewById<EditText>(R.id.etName).text.toString())
        assertEquals("10", form.findViewById<EditText>(R.id.etCommission).text.toString())
        save(form, "Aye Aye", "20")
        list.pause().resume()
        // 20% of 350 is 70, leaving a net of 280.
        Backend.waitUntil { rows(activity)[0] == "1 Aye Aye Commission 20%: 70   Sales: 350   Net: 280" }
        assertEquals("[[3,1,\"Aye Aye\",20],[5,1,\"Bo\",20],[7,1,\"Cho\",15]]",
            Backend.sql("select id, parent_user_id, username, commission_rate from sub_users where parent_user_id = 1").toString())
    }

    @Test
    fun deleteAsksThenRemovesTheRow() {
        val activity = list.setup().get()
        Backend.waitUntil { rows(activity) == shown }
        click(activity, 0, R.id.btnDelete)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Running the main looper before counting shows that nothing is deleted while the dialog
        // is merely open.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, Backend.sql("select id from sub_users").length())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Bo moves up to position 1, and the other parent's sub-user 6 stays in the store.
        Backend.waitUntil { rows(activity) == listOf("1 Bo (inactive) Commission 20%: 0   Sales: 0   Net: 0") }
        assertEquals("[[5],[6]]", Backend.sql("select id from sub_users").toString())
    }

    @Test
    fun numbersScreenShowsTheSubUsersNumbers() {
        val activity = list.setup().get()
        Backend.waitUntil { rows(activity) == shown }
        click(activity, 0, R.id.btnNumbers)
        val numbers = next<AdminSubUserNumbersActivity>(activity)
        // Sorted because the screen's row order is not asserted; only sub-user 3's counted items
        // appear.
        Backend.waitUntil { rows(numbers).sorted() == listOf("12 150", "34 200") }
    }

    @Test
    fun vouchersScreenShowsVouchersAndOpensOneOnTheKeypad() {
        val activity = list.setup().get()
        Backend.waitUntil { rows(activity) == shown }
        click(activity, 0, R.id.btnVouchers)
        val vouchers = next<AdminSubUserVouchersActivity>(activity)
        Backend.waitUntil { rows(vouchers).size == 2 }
        val texts = rows(vouchers)
        // Each voucher row shows the id and time, then the items as number - amount, then the
        // total. The rows are compared as a set, so their order does not matter.
        assertEquals(setOf("#1  12:01 PM\n12 - 100, 34 - 200 300", "#2  12:01 PM\n12 - 50 50"), texts.toSet())
        vouchers.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(texts.indexOfFirst { it.startsWith("#2") }).performClick()
        val started = shadowOf(vouchers).nextStartedActivity
        assertEquals(AdminKeypadActivity::class.java.name, started.component?.className)
        // The keypad opens the tapped voucher 2 for adding, for sub-user 3 of parent 1.
        assertEquals(listOf(2, true, 3, "Aye", 1), listOf(started.getIntExtra("voucher_id", 0),
            started.getBooleanExtra("is_add_to_voucher", false), started.getIntExtra("sub_user_id", 0),
            started.getStringExtra("sub_user_name"), started.getIntExtra("parent_user_id", 0)))
    }

    @Test
    fun missingParentShowsItsToastAndCloses() {
        // Only create() runs, and the intent has no parent id extra, so the activity must toast
        // and finish at once.
        val activity = Robolectric.buildActivity(AdminSubUserListActivity::class.java, Intent()).create().get()
        assertEquals("User ID not found", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
