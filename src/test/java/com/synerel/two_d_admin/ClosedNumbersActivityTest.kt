/*
 * Tests the screen that lists each number of the selected session with its break limit, bet total
 * and the excess over the limit, and that lets numbers be closed and the limit and on/off mode be
 * changed. setUp seeds one voucher and a limit of 500 for today and session 1. Rows are read by
 * binding a fresh holder from the adapter at any position, and each change is checked both on
 * screen and in the store.
 */
package com.synerel.two_d_admin

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ClosedNumbersActivityTest {
    // Formatted with Locale.US so it matches the dates the store is seeded with and queried by.
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private val open = "ဖွင့်"
    private lateinit var a: ClosedNumbersActivity

    @Before fun setUp() {
        Backend.start()
        Backend.sql("insert into vouchers values(1, 1, 1, 1, ?, 1, 'x', 3400)", today)
        // Number 05 is bet twice (700 + 300 = 1000), so the screen must add items up per number;
        // all four items sum to the voucher's 3400.
        Backend.sql("insert into voucher_items(voucher_id, number, amount) values(1,'05',700),(1,'05',300),(1,'47',2000),(1,'61',400)")
        // Sets a limit of 500 with on mode for today and session 1.
        Backend.sql("insert into brakes values(?, 1, 500, 1)", today)
        session(1)
    }

    private fun session(id: Int) = RuntimeEnvironment.getApplication().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
        .putString("selected_date", today).putInt("selected_time_id", id).commit()

    private fun start() { a = Robolectric.buildActivity(ClosedNumbersActivity::class.java).setup().get() }

    private fun row(i: Int): View {
        val rv: RecyclerView = a.findViewById(R.id.recyclerView)
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding straight from the adapter reaches any position without a layout pass.
        return ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) }.itemView
    }

    private fun cells(i: Int) = row(i).let { v ->
        listOf(R.id.tvNumber, R.id.tvLimit, R.id.tvAmount, R.id.tvOverflow, R.id.btnToggle).map { v.findViewById<TextView>(it).text.toString() }
    }

    // Loading is done once row 5, number 05, shows limit 500, amount 1000 and overflow 1000 - 500
    // = 500.
    private fun loaded() = Backend.waitUntil { cells(5) == listOf("05", "500", "1000", "500", open) }

    private fun click(id: Int) = a.findViewById<View>(id).performClick()

    // Under the Burmese locale the rows still match the server's ASCII numbers.
    @Config(qualifiers = "my")
    @Test fun tabShowsTwentyRowsWithLimitAmountOverflow() {
        Backend.sql("insert into closed_numbers values(?, 1, '41')", today)
        start(); loaded()
        click(R.id.tab40)
        // The 40 tab lists 40 to 59. Row 1 is 41, which was closed above, and row 7 is 47, which
        // is 2000 - 500 = 1500 over the limit.
        assertEquals(20, a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("ပိတ်", cells(1)[4])
        assertEquals(listOf("47", "500", "2000", "1500", open), cells(7))
    }

    @Test fun brakeLimitAndModeAreKeptAndSent() {
        start(); loaded()
        val brakes = { Backend.sql("select brake_limit, is_on_mode from brakes where date=? and session_id=1", today).toString() }
        click(R.id.btnBrake)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        (d.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText("800")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Sending a new limit keeps the mode on (1).
        Backend.waitUntil { brakes() == "[[800,1]]" }
        assertEquals("800", cells(5)[1])
        click(R.id.btnOnOff)
        Backend.waitUntil { brakes() == "[[800,0]]" }
        assertEquals("OFF", a.findViewById<Button>(R.id.btnOnOff).text.toString())
        // The screen also keeps both values locally per date and session. The defaults 0 and true
        // differ from 800 and false, so the check fails if nothing was written.
        val p = a.getSharedPreferences("BrakeLimits", Context.MODE_PRIVATE)
        assertEquals(800 to false, p.getInt("brake_${today}_1", 0) to p.getBoolean("onmode_${today}_1", true))
    }

    private fun voucher(): String {
        // Posts a voucher straight to the backend for number 03 in session 1 and returns the
        // reply's status.
        val c = URL("https://admin-server.example/backend/add_voucher.php").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write("sub_user_id=1&session_id=1&items=[{\"number\":\"03\",\"amount\":100}]".toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText()).getString("status")
    }

    @Test fun closingANumberRefusesVouchersOnIt() {
        start(); loaded()
        for ((state, reply) in listOf("ပိတ်" to "error", open to "success")) {
            // Row 3 is number 03, the one voucher() bets on. The first click closes it and the
            // second reopens it, so the order of the pairs matters.
            row(3).findViewById<View>(R.id.btnToggle).performClick()
            Backend.waitUntil { cells(3)[4] == state }
            assertEquals(reply, voucher())
        }
    }

    @Test fun copyPutsOverflowLinesAndTotalOnClipboard() {
        val clip = { a.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString() }
        // Session 2 has no vouchers, so nothing goes over the limit; only a toast appears and the
        // clipboard stays empty.
        session(2); start()
        click(R.id.btnCopy)
        assertEquals("ကျွံကွက်များ မရှိပါ", ShadowToast.getTextOfLatestToast())
        assertNull(clip())
        session(1); start(); loaded()
        click(R.id.btnCopy)
        val day = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date())
        // Only 05 (500) and 47 (1500) exceed 500. 61 at 400 is left out, and the total is 500 +
        // 1500 = 2000.
        assertEquals("ကျွံကွက်များ\n\n$day\n\n05  500\n47  1500\n-------------\nTotal  = 2000", clip())
    }
}
