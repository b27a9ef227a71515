/*
 * Drives MainActivity from a seeded Backend through session selection and then navigation to other
 * screens. The order-0 rule seeds two sessions, two vouchers on one date in different sessions, a
 * user and a shared-preference entry. The order-1 rule then launches MainActivity, so the data
 * exists before it starts. After selecting the date and the second session in dialogs, the test
 * checks the figures shown. It then follows buttons by reading the intent each click starts and,
 * where needed, building that activity by hand with Robolectric.
 */
package com.synerel.two_d_admin

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LauncherTest {
    /** Two sales times; 2026-01-05 has 34=300 in the second and 12=50 in the first; user 7 is stored. */
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            // Backend is given two sales times; the list order sets which item the session dialog
            // offers second.
            Backend.start("""{"sales_times": [{"id": 1, "name": "12:01 PM", "commission": 10.0, "multiplier": 80},
                {"id": 2, "name": "4:30 PM", "commission": 20.0, "multiplier": 85}]}""")
            // Values are positional in the column order OverviewTest names: id, voucher_no,
            // sub_user_id, parent_user_id, date, session_id, session_name, total_amount.
            Backend.sql("insert into vouchers values (1,1,3,1,'2026-01-05',2,'4:30 PM',300),(2,2,3,1,'2026-01-05',1,'12:01 PM',50)")
            Backend.sql("insert into voucher_items(voucher_id,number,amount) values (1,'34',300),(2,'12',50)")
            // The edit form checked at the end reads these back as id 7, name Aye, password
            // secret, commission 10, compensation 80 and number brake 500.
            Backend.sql("insert into users values (7,'Aye','secret',10,80,500,1)")
            // commit() writes synchronously, so the value is stored before the order-1 rule
            // launches the activity; 1000 is above the 300 voucher, so nothing is capped.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
                .putInt("break_amount1_2", 1000).commit()
        }
    }

    /**
     * Order 1 makes the activity start only after the backend rule's before() has seeded
     * everything.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun chooseTheSessionThenReachUsersAndClosedNumbers() {
        rule.onNodeWithText("Change").performClick()
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so 0 is January.
        datePicker.updateDate(2026, 0, 5)
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // The session list is a new dialog; polling until the latest dialog is no longer the date
        // picker waits for it to appear.
        Backend.waitUntil { ShadowDialog.getLatestDialog() !== datePicker }
        // Item index 1 is the second session, 4:30 PM, which the header assertion below confirms.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        // The 4:30 PM vouchers of that date, its break amount and its 20% commission: 300, 60, 240
        rule.waitUntil(30_000) { rule.onAllNodesWithText("240").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("2026-01-05 4:30 PM").assertExists()
        // "34" is the only number in that session and "60" is 20% of 300.
        listOf("34", "60").forEach { rule.onNodeWithText(it).assertExists() }
        // The 12:01 PM voucher of 50 must not leak into the chosen session.
        rule.onNodeWithText("50").assertDoesNotExist()

        rule.onNodeWithText("Closed numbers").performClick()
        // nextStartedActivity removes the intent from the queue, so the next call sees only the
        // Users click.
        assertEquals(ClosedNumbersActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
        rule.onNodeWithText("Users").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        // Passing the started intent keeps its extras; setup() runs create, start and resume.
        val users = Robolectric.buildActivity(UserListActivity::class.java, started).setup().get()
        val list = users.findViewById<RecyclerView>(R.id.recyclerView)
        val size = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        // The list is measured and laid out again on every poll until the adapter has bound
        // exactly one row for the single seeded user.
        Backend.waitUntil { list.measure(size, size); list.layout(0, 0, 1080, 1080); list.childCount == 1 }
        assertEquals("7. Aye", list.getChildAt(0).findViewById<TextView>(R.id.tvText).text.toString())
        list.getChildAt(0).performClick()
        val subUsers = shadowOf(users).nextStartedActivity
        assertEquals(AdminSubUserListActivity::class.java.name, subUsers.component?.className)
        // Comparing a pair checks both extras in one assertion.
        assertEquals(7 to "Aye", subUsers.getIntExtra("parent_user_id", 0) to subUsers.getStringExtra("parent_user_name"))
        list.getChildAt(0).findViewById<View>(R.id.btnEdit).performClick()
        val form = Robolectric.buildActivity(AddUserActivity::class.java, shadowOf(users).nextStartedActivity).setup().get()
        assertEquals(listOf("7", "Aye", "10", "80", "500", "secret"), listOf(R.id.etId, R.id.etName, R.id.etCommission,
            R.id.etCompensation, R.id.etNumberBrake, R.id.etPassword).map { form.findViewById<EditText>(it).text.toString() })
        users.findViewById<View>(R.id.fabAdd).performClick()
        // The add button opens the same form without an "id" extra, unlike the edit button above.
        assertFalse(shadowOf(users).nextStartedActivity.hasExtra("id"))
    }
}
