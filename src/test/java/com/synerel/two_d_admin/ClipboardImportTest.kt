/*
 * Covers pasting bets from the clipboard into a sub-user's voucher from start to end. The list's
 * clipboard dialog reads the clip, keeps the lines it can parse and shows the bad one for editing.
 * The Compose confirmation screen then totals the items and saves one voucher, which the test
 * reads back from the store.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ClipboardImportTest {
    /**
     * An empty rule, because the Compose screen is launched by ActivityScenario below rather than
     * by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = Backend.start()

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; null when there
     * is none.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    @Test
    fun pastedLinesAreKeptFixedAndSavedAsOneVoucher() {
        // Sub-user 3 of parent 1 gives the list one row to wait for, and the saved voucher must
        // carry both ids.
        Backend.sql("insert into sub_users (id, parent_user_id, username, commission_rate) values (3, 1, 'Ko', 10)")
        val context = ApplicationProvider.getApplicationContext<Context>()
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("", "12 100\n34R200\n5x 300"))
        val intent = Intent(context, AdminSubUserListActivity::class.java).putExtra("parent_user_id", 1).putExtra("parent_user_name", "Boss")
        val list = Robolectric.buildActivity(AdminSubUserListActivity::class.java, intent).setup().get()
        Backend.waitUntil { list.findViewById<RecyclerView>(R.id.recyclerView).childCount > 0 }
        list.findViewById<View>(R.id.btnClipboard).performClick()

        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.withText("PAST")!!.performClick()
        // The first confirm leaves 5x 300 in an editable field because it lacks a two-digit
        // number; once it is corrected to 56 300, the second confirm goes on.
        dialog.withText("ထည့်မယ်")!!.performClick()
        (dialog.withText("5x 300") as EditText).setText("56 300")
        dialog.withText("ထည့်မယ်")!!.performClick()

        // Launched from the intent the dialog's confirm started, so it carries the pasted items.
        ActivityScenario.launch<ClipboardConfirmationActivity>(shadowOf(list).nextStartedActivity).use { scenario ->
            compose.onNodeWithText("Total: 800").assertExists()
            compose.onNodeWithText("Confirm").performClick()
            Backend.waitUntil { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
        }
        // A single voucher holds all four items, listed here in number order.
        assertEquals("""[["12",100],["34",200],["43",200],["56",300]]""", Backend.sql("select number, amount from voucher_items order by number").toString())
        assertEquals("[[3,1,800]]", Backend.sql("select sub_user_id, parent_user_id, total_amount from vouchers").toString())
    }
}
