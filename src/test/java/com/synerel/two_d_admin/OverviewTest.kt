/*
 * Checks MainActivity's overview for one session with a winning number and a break amount of 100.
 * It covers the split into a capped left table and an over-break right table, the drawn highlight
 * on the winning cell and the estimator screen. It also covers adding a broker and sending the
 * excess to that broker. Data is seeded for the run date before the order-1 rule launches the
 * activity. The session is preselected in preferences, so no dialogs are needed. The broker screen
 * is built by hand from the intent each click starts and torn down before the main screen is used
 * again.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverviewTest {
    /**
     * The run date is used both in the backend JSON and as the voucher date, so the seeded data
     * always falls on today.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Vouchers of today, session 1 (12 wins): 12=40, 34=250, 56=70, 78=180; break 100. */
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            // is_full_r and the winning number 12 apply to session 1 on today's date only.
            Backend.start("""{"is_full_r": true, "sales_times": [{"id": 1, "name": "12:01 PM", "commission": 10.0, "multiplier": 80}],
                "winning_numbers": [{"date": "$today", "session_id": 1, "number": "12"}]}""")
            Backend.sql("insert into vouchers(id, voucher_no, sub_user_id, parent_user_id, date, session_id, session_name, total_amount)" +
                " values (1, 1, 1, 1, ?, 1, '12:01 PM', 540)", today)
            Backend.sql("insert into voucher_items(voucher_id, number, amount) values (1,'12',40),(1,'34',250),(1,'56',70),(1,'78',180)")
            // selected_time_id 1 preselects the session; break_amount1_1 sets the cap of 100 per
            // number.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
                .putInt("selected_time_id", 1).putInt("break_amount1_1", 100).commit()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(30_000, done)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tablesEstimatorAndBrokers() {
        // 310 is the capped left total: 40 + 100 + 70 + 100.
        waitUntil { shown("310") }
        // Left: capped at 100, total 310, commission 31, net 279; right: 34=150, 78=80, total 230, count 2
        rule.onAllNodesWithText("100").assertCountEquals(2)
        rule.onNodeWithText("250").assertDoesNotExist()
        listOf("31", "279", "Win 12", "150", "80", "230", "2").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText(": 2", substring = true).assertExists()
        // Exact-text matching keeps "12" distinct from "Win 12"; the winning row must sit above
        // 56's row.
        val win = rule.onNodeWithText("12")
        assertTrue(win.getBoundsInRoot().top < rule.onNodeWithText("70").getBoundsInRoot().top)
        val cell = win.fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        // The native graphics mode set on the class is what makes drawing the decor view produce
        // real pixels.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(picture)) }
        // A pixel 3 px inside the winning cell's left edge, at its vertical centre, must be the
        // opaque highlight colour 0xFFFFEB3B.
        assertEquals(0xFFFFEB3B.toInt(), picture.getPixel(cell.left.toInt() + 3, cell.center.y.toInt()))

        rule.onNodeWithText("Estimate").performClick()
        // -2921 is net 279 minus 12's 40 times multiplier 80 (3200); "- 23684" is the same figure
        // summed over all four numbers: -2921, -7721, -5321 and -7721.
        rule.onNodeWithText("-2921").assertExists()
        rule.onNodeWithText("- 23684", substring = true).assertExists()
        // Back closes the estimator within the same activity, which restores the Estimate button.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("-2921").assertDoesNotExist()
        rule.onNodeWithText("Estimate").assertExists()

        rule.onNodeWithText("Brokers").performClick()
        val list = shadowOf(rule.activity).nextStartedActivity
        assertEquals(BrokerRecordsActivity::class.java.name, list.component?.className)
        // Opened from the button, the broker screen gets no brokerName and so works as the list of
        // brokers.
        assertNull(list.getStringExtra("brokerName"))
        val brokers = Robolectric.buildActivity(BrokerRecordsActivity::class.java, list).setup()
        // The rule's finders also reach compose content in the broker activity built above, where
        // the text field lives.
        rule.onNode(hasSetTextAction()).performTextInput("Ann")
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Ann").assertExists()
        // Tearing the broker activity down removes its content, so later finders only see
        // MainActivity.
        brokers.pause().stop().destroy()

        rule.onNodeWithText("Send").performClick()
        rule.onNodeWithText("Ann").performClick()
        // After sending to Ann the capped left side stays at 310, while the right side empties and
        // its count drops to 0.
        waitUntil { shown("310") && !shown("150") }
        rule.onNodeWithText(": 0", substring = true).assertExists()
        rule.onNodeWithText("230").assertDoesNotExist()
        val records = shadowOf(rule.activity).nextStartedActivity
        assertEquals("Ann", records.getStringExtra("brokerName"))
        // Opened with brokerName, the broker screen shows the excess that was sent: 150, 80 and
        // 230.
        Robolectric.buildActivity(BrokerRecordsActivity::class.java, records).setup()
        listOf("150", "80", "230").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
