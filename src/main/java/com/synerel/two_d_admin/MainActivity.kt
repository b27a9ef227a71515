package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.ui.OverviewScreen

/** The launcher: the overview of the date and sales time selected in AdminPrefs. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrokerStore.init(this)
        val appState = AppState.fromPrefs(this)
        setContent {
            MaterialTheme {
                Surface {
                    OverviewScreen(appState, onNavigateToBrokers = {
                        startActivity(Intent(this, BrokerRecordsActivity::class.java))
                    })
                }
            }
        }
    }
}
