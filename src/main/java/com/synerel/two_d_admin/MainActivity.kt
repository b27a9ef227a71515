/*
 * Builds the launcher from the date held by AppState and the sales time name stored in AdminPrefs,
 * both read once in onCreate. pickSession takes the user through a date picker and then a list of
 * sales times fetched off the main thread, and writes each choice to AdminPrefs. Because these
 * values are read only in onCreate, the dismiss listener has to recreate the activity for the
 * header and OverviewScreen to show the new choice.
 */
package com.synerel.two_d_admin

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.ui.OverviewScreen
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The launcher: the date and sales time selected in AdminPrefs and a way to change them, the ways to the users and the
 * closed numbers, and the overview of that session.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the store is set up before composition starts.
        BrokerStore.init(this)
        val appState = AppState.fromPrefs(this)
        // Read once here; a change made in pickSession shows only after recreate.
        val timeName = getSharedPreferences("AdminPrefs", MODE_PRIVATE).getString("selected_time_str", "").orEmpty()
        setContent {
            MaterialTheme {
                Surface {
                    Column {
                        Row(Modifier.padding(8.dp), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
                            Text("${appState.currentDateString} $timeName", Modifier.weight(1f))
                            // The shown date is passed along so the picker opens on it.
                            Button(onClick = { pickSession(appState.currentDateString) }) { Text("Change") }
                        }
                        Row(Modifier.padding(horizontal = 8.dp), Arrangement.spacedBy(4.dp)) {
                            Button(onClick = { startActivity(Intent(this@MainActivity, UserListActivity::class.java)) }) {
                                Text("Users")
                            }
                            Button(onClick = { startActivity(Intent(this@MainActivity, ClosedNumbersActivity::class.java)) }) {
                                Text("Closed numbers")
                            }
                        }
                        OverviewScreen(appState, onNavigateToBrokers = {
                            startActivity(Intent(this@MainActivity, BrokerRecordsActivity::class.java))
                        })
                    }
                }
            }
        }
    }

    /**
     * A date picker, then a pick from the sales times. Each choice is written to AdminPrefs, and the screen is recreated
     * when the sales time list closes, so the overview reads them afresh.
     */
    private fun pickSession(currentDate: String) {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // parse throws a ParseException if the stored date is not in yyyy-MM-dd form.
        val calendar = Calendar.getInstance().apply { time = format.parse(currentDate)!! }
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // The picker's month is zero-based, as Calendar's is, so it is set without adjustment.
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            // The date is saved at once, so it stays changed even if no sales time is picked
            // afterwards.
            prefs.edit().putString("selected_date", format.format(calendar.time)).apply()
            thread {
                // Cleared before the read so that getSalesTimes does not return what it held from
                // an earlier call.
                SalesTimeStore.clearCache()
                // getSalesTimes runs on this worker thread; the dialog is then built back on the
                // main thread through runOnUiThread.
                val times = SalesTimeStore.getSalesTimes(this)
                runOnUiThread {
                    // A pick stores the time's String id as an Int, together with its name.
                    // Dismissing without a pick keeps the old time but still recreates the
                    // activity, so the new date shows.
                    AlertDialog.Builder(this).setTitle("Sales time")
                        .setItems(times.map { it.name }.toTypedArray()) { _, which ->
                            prefs.edit().putInt("selected_time_id", times[which].id.toInt())
                                .putString("selected_time_str", times[which].name).apply()
                        }
                        .setOnDismissListener { recreate() }
                        .show()
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}
