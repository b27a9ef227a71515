/*
 * Runs AdminKeypadActivity for sub user 3 under parent 1 by pressing its compose buttons by label.
 * After the activity finishes itself, the test reads the voucher tables back through Backend.sql.
 * One test saves a new voucher in both R modes. The other appends items to an existing voucher.
 */
package com.synerel.two_d_admin.keypad

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_admin.Backend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminKeypadActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = Backend.start()

    private fun keypad(vararg extras: Pair<String, Any>): ActivityScenario<AdminKeypadActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), AdminKeypadActivity::class.java)
            .putExtra("sub_user_id", 3).putExtra("sub_user_name", "Ko").putExtra("parent_user_id", 1)
        // Only Int and Boolean values are supported; any other type fails the cast.
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean) }
        return ActivityScenario.launch(intent)
    }

    /**
     * Labels are separated by spaces, and each must match a node that has both the text and a
     * click action, so display text alone never matches.
     */
    private fun press(keys: String) = keys.split(" ").forEach { compose.onNode(hasText(it) and hasClickAction()).performClick() }

    /**
     * The activity finishes itself after saving, so its isFinishing flag is polled through
     * onActivity.
     */
    private fun waitUntilFinished(scenario: ActivityScenario<AdminKeypadActivity>) =
        Backend.waitUntil { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }

    private fun stored(query: String) = Backend.sql(query).toString()

    @Test
    fun keypadSavesNewVoucherWithRExpandedInBothModes() {
        for ((fullR, each) in listOf(true to 100, false to 50)) {
            Backend.start("""{"is_full_r": $fullR, "sales_times": [], "winning_numbers": []}""")
            keypad("session_id" to 1).use { scenario ->
                Backend.waitUntil { var mode = !fullR; scenario.onActivity { mode = it.isFullRMode.value }; mode == fullR }
                // "12 R 100" enters 12 and its reverse 21; "35 200" is a plain entry.
                press("1 2 R 1 0 0 ADD 3 5 2 0 0 ADD OK")
                waitUntilFinished(scenario)
            }
            // In full-R mode each side gets 100; otherwise 100 is split into 50 each, so the
            // totals are 400 and 300.
            assertEquals("""[["12",$each],["21",$each],["35",200]]""", stored("select number, amount from voucher_items order by number"))
            assertEquals("[[3,1,1,${200 + 2 * each}]]", stored("select sub_user_id, parent_user_id, session_id, total_amount from vouchers"))
        }
    }

    @Test
    fun addToVoucherAppendsItems() {
        // Voucher 7 already holds 44 = 100; adding 35 = 200 must keep that item and raise the
        // total to 300.
        Backend.sql("insert into vouchers values (7, 1, 3, 1, '2026-12-18', 1, '12:01 PM', 100)")
        Backend.sql("insert into voucher_items (voucher_id, number, amount) values (7, '44', 100)")
        keypad("voucher_id" to 7, "is_add_to_voucher" to true).use { scenario ->
            press("3 5 2 0 0 ADD OK")
            waitUntilFinished(scenario)
        }
        assertEquals("""[["35",200],["44",100]]""", stored("select number, amount from voucher_items order by number"))
        assertEquals("[[7,300]]", stored("select id, total_amount from vouchers"))
    }
}
