/*
 * Runs in one of two modes, chosen by the brokerName extra. With a name, it asks BrokerStore for
 * that broker's number and amount pairs under the time and date held in AppState, lists them, and
 * sums the amounts in the footer. Without a name, it keeps the broker list and the typed name in
 * remembered Compose state, and re-reads the list from BrokerStore after each add.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.ui.FooterRow

/** With "brokerName": what was sent to that broker for the selected date and time, with the total. Without: the brokers, and a field to add one. */
class BrokerRecordsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the store is set up before either mode reads from it.
        BrokerStore.init(this)
        val brokerName = intent.getStringExtra("brokerName")
        val appState = AppState.fromPrefs(this)
        setContent {
            MaterialTheme {
                Surface {
                    Column(Modifier.fillMaxSize().padding(16.dp)) {
                        if (brokerName != null) {
                            // The time and date come from appState, which is read once in
                            // onCreate.
                            val records = BrokerStore.getRecords(brokerName, appState.currentTime, appState.currentDateString)
                            Text("$brokerName ${appState.currentDateString}", style = MaterialTheme.typography.titleLarge)
                            LazyColumn(Modifier.weight(1f)) { items(records) { (number, amount) -> FooterRow(number, "$amount") } }
                            // The footer sums the second element of each pair; an empty list gives
                            // 0.
                            FooterRow("Total", "${records.sumOf { it.second }}")
                        } else {
                            var brokers by remember { mutableStateOf(BrokerStore.getBrokers()) }
                            var name by remember { mutableStateOf("") }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("Broker") })
                                // The name is trimmed before it is added. The list is then re-read
                                // from the store rather than appended to, so it shows whatever the
                                // store holds after the add.
                                Button(onClick = {
                                    BrokerStore.addBroker(name.trim())
                                    brokers = BrokerStore.getBrokers()
                                    name = ""
                                }, Modifier.padding(start = 8.dp)) { Text("Add") }
                            }
                            LazyColumn { items(brokers) { Text(it, Modifier.padding(vertical = 8.dp)) } }
                        }
                    }
                }
            }
        }
    }
}
