package com.synerel.two_d_admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import kotlin.math.abs

// Estimates the profit or loss for each break number after commission and payout,
// and shows the per-number list together with the profit and loss totals.
@Composable
fun BreakEstimatorScreen(appState: AppState, breakData: List<Pair<String, Int>>, onBack: () -> Unit) {
    val context = LocalContext.current
    // This is read once and kept for as long as the screen stays composed, so later edits to
    // stored sales times are not seen here. The current id is reread on every recomposition.
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }
    val currentId = SellerPrefs.getCurrentSalesTimeId(context)
    // ✅ tid ကို direct query (currentSalesTimeId ကို တိုက်ရိုက်သုံး)
    val currentSales = salesTimes.find { it.id == currentId }
    // When no stored sales time has the current id, 10% commission and multiplier 80 are used.
    val comRate = currentSales?.commission ?: 10.0
    val multiplier = currentSales?.multiplier ?: 80
    val totalBreak = remember(breakData) { breakData.sumOf { it.second } }
    // Commission is truncated toward zero, not rounded: a totalBreak of 1005 at 10.0% gives 100.5,
    // kept as 100, so netAfterCom is 905.
    val comAmount = (totalBreak * comRate / 100).toInt()
    val netAfterCom = totalBreak - comAmount
    // ✅ Compute break estimate results from breakData directly
    val results = remember(breakData, comRate, multiplier, netAfterCom) {
        // Every row is scored against the same pooled netAfterCom minus that number's stake times
        // multiplier. With net 905, stake 10 and multiplier 80, the row shows 905 - 800 = 105.
        // Zero and negative stakes get no row but still count in totalBreak. Rows are sorted by
        // stake, largest first.
        breakData.filter { it.second > 0 }
            .map { (num, totalAmt) -> Triple(num, totalAmt, netAfterCom - (totalAmt * multiplier)) }
            .sortedByDescending { it.second }
    }
    // Rows that come out at exactly zero fall in neither total.
    val totalProfit = results.filter { it.third > 0 }.sumOf { it.third }
    val totalLoss = results.filter { it.third < 0 }.sumOf { it.third }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ဘရိတ်အတွက်") },
                navigationIcon = { Button(onClick = onBack) { Text("< Back") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF192A56)).padding(vertical = 8.dp)) {
                Text("ဂဏန်း", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("ပမာဏ", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("အရှုံး/အမြတ်", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(results) { (num, total, result) ->
                    val isRowLoss = result < 0
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text(num.trim(), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, fontSize = 18.sp)
                        Text(total.toInt().toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 18.sp)
                        Text(if (result == 0) "0" else result.toString(), modifier = Modifier.weight(1f), color = if (isRowLoss) Color.Red else Color(0xFF2E7D32), fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, fontSize = 18.sp)
                    }
                    Divider(color = Color.LightGray.copy(alpha = 0.3f))
                }
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFE8F5E9)).padding(8.dp)) {
                    // The label prints the sign itself, so abs only strips the minus from
                    // totalLoss.
                    Text("အမြတ် = + ${abs(totalProfit)}", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
                }
                Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFFFEBEE)).padding(8.dp)) {
                    Text("အရှုံး = - ${abs(totalLoss)}", color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
