package com.synerel.two_d_admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Table(
    modifier: Modifier = Modifier,
    title: String,
    headerColor: Color,
    data: List<Pair<String, Int>>,
    footer: @Composable () -> Unit,
    titleColor: Color = Color.Black
) {
    Column(modifier = modifier.border(1.dp, Color.Black)) {
        // Header
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(headerColor)
            .border(1.dp, Color.Black)
            .padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            Text(text = title, fontWeight = FontWeight.Bold, color = titleColor)
        }
        Row(modifier = Modifier
            .fillMaxWidth()
            .background(Color.LightGray.copy(alpha = 0.2f))
            .border(1.dp, Color.Black)) {
            // Header cells use the same 1f weights as the data cells, so the columns line up;
            // change both together.
            Text(text = "ဂဏန်း", modifier = Modifier
                .weight(1f)
                .padding(8.dp), textAlign = TextAlign.Center, fontSize = 14.sp)
            Text(text = "ငွေပမာဏ", modifier = Modifier
                .weight(1f)
                .padding(8.dp), textAlign = TextAlign.Center, fontSize = 14.sp)
        }
        // Only the break and list tables highlight the winning number
        val winningNum = if (title.contains("ဘရိတ်") || title.contains("စာရင်း")) {
            LocalWinningNum.current
        } else ""
        // Weight gives the list the height left after the header rows, keeping the footer visible
        // below it. The caller must give the table a bounded height.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // An empty table still shows 30 blank rows
            val displayData = if (data.isEmpty()) List(30) { Pair("", 0) } else data
            items(displayData) { pair ->
                val isRowWinner = winningNum.isNotEmpty() && pair.first == winningNum
                val winnerRowBg = Color(0xFFFFEB3B)
                val highlightColor = if (isRowWinner) winnerRowBg else Color.White
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .background(highlightColor)
                    .border(0.5.dp, if(isRowWinner) Color.Black else Color.LightGray)
                    .height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = pair.first, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    // Placeholder rows show "0" here, not a blank.
                    Text(text = pair.second.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 15.sp)
                }
            }
        }
        Box(Modifier.padding(8.dp), contentAlignment = Alignment.TopStart) { footer() }
    }
}

/**
 * With no value provided, the empty default turns highlighting off. Being static, a new value
 * recomposes everything under its provider.
 */
private val LocalWinningNum: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "" }
