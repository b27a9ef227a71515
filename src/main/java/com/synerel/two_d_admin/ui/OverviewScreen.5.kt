package com.synerel.two_d_admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.Pair

// Totals the left table's amounts, takes off the commission and shows the
// result above a grid of the table's rows.
@Composable
fun BreakEstimationContent(
    leftTableData: List<Pair<String, Int>>,
    commissionRate: Int,
    compensationRate: Float
) {
    // Compute totals & commission
    val totalAmount = leftTableData.sumOf { it.second }
    // The Int product is divided by 100.0 so the fraction is kept until toInt() truncates it
    // toward zero. For example, 12345 at rate 10 gives 1234.5, so 1234 is taken off and 11111
    // remains.
    val commissionAmount = (totalAmount * commissionRate / 100.0).toInt()
    val netBeforePayout = totalAmount - commissionAmount

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = "စုစုပေါင်း ထိုးကြေး $totalAmount",
            color = Color(0xFF0D47A1),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = "ကော်နုတ်ပြီး $netBeforePayout",
            color = Color(0xFF1B5E20),
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Break estimation rows
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Every cell gets the same net total, so each one compares its own payout against the
            // whole pool.
            items(leftTableData) { item ->
                BreakEstimationItem(item, compensationRate, netBeforePayout)
            }
        }
    }
}

@Composable
fun BreakEstimationItem(
    item: Pair<String, Int>,
    compensationRate: Float,
    totalProfit: Int
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(item.first, modifier = Modifier.weight(1f))
        Text(item.second.toString(), modifier = Modifier.weight(1f))
        // The payout for this entry is truncated toward zero. For example, 150 at rate 80.5 gives
        // 12075.
        val compensation = (item.second * compensationRate).toInt()
        Text(compensation.toString(), modifier = Modifier.weight(1f))
        // This is the net left if only this entry pays out. It goes negative when the payout
        // exceeds totalProfit.
        Text((totalProfit - compensation).toString(), modifier = Modifier.weight(1f))
    }
}
