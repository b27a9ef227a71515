package com.synerel.two_d_admin.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.synerel.two_d_admin.BrokerRecordsActivity
import com.synerel.two_d_admin.SalesTime
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.SellerPrefs
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Being static, a change in the provided value recomposes the whole provided content rather than
 * tracking individual readers.
 */
val LocalWinningNum: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "" }

@Composable
fun OverviewScreen(appState: AppState, onNavigateToBrokers: () -> Unit) {
    // Use LocalContext instead of passing context as parameter
    val context = LocalContext.current
    
    var shouldNavigateToBroker by remember { mutableStateOf<String?>(null) }
    var showBrokerPicker by remember { mutableStateOf(false) }
    var refreshVersion by remember { mutableStateOf(0) }

    var showBreakEstimator by remember { mutableStateOf(false) }
    
    // Sales times and selected sales time for calculations
    var salesTimes by remember { mutableStateOf<List<SalesTime>>(emptyList()) }
    
    // Default values as fallback
    var commissionRate by remember { mutableStateOf(10.0) }
    var multiplier by remember { mutableStateOf(80) }
    
    
    // Load sales times and selected sales time
    LaunchedEffect(refreshVersion) {
        // Load sales times with cache cleared
        SalesTimeStore.clearCache()
        salesTimes = withContext(Dispatchers.IO) {
            SalesTimeStore.getSalesTimes(context)
        }
        
        // Get selected sales time from preferences
        val prefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // The id is -1 when nothing is stored. It is compared against SalesTime.id as a decimal
        // string.
        val selectedTimeId = prefs.getInt("selected_time_id", -1)
        
        
        Log.d("OverviewScreen", "Selected time ID: $selectedTimeId")
        Log.d("OverviewScreen", "Sales times count: ${salesTimes.size}")
        salesTimes.forEach { st ->
            Log.d("OverviewScreen", "SalesTime: id=${st.id}, name=${st.name}, commission=${st.commission}, multiplier=${st.multiplier}")
        }
        
        // Find the selected sales time and set commission and multiplier
        val selectedSalesTime = salesTimes.find { it.id == selectedTimeId.toString() }
        // With no match, commission and multiplier keep their current values. On first load these
        // are 10.0 and 80; on later refreshes they are whatever the last match set.
        if (selectedSalesTime != null) {
            commissionRate = selectedSalesTime.commission
            multiplier = selectedSalesTime.multiplier
            Log.d("OverviewScreen", "Matched! Using commission=$commissionRate, multiplier=$multiplier")
        } else {
            Log.d("OverviewScreen", "No match found, using defaults: commission=$commissionRate, multiplier=$multiplier")
        }
    }

    // Initialize 1st break estimator ONLY from the selected time in settings
    val currentTimeId = SellerPrefs.getCurrentSalesTimeId(context)
    // Keyed on the current time, so switching time re-reads the stored break amount. Typed edits
    // persist only until then.
    var breakText1 by remember(appState.currentTime) { mutableStateOf(SellerPrefs.getBreakAmount1ForTime(context, currentTimeId).toString()) }
    // Empty or non-numeric text counts as 0. That caps every left-table value at 0 and moves each
    // whole amount into the adjust table.
    val breakAmount = breakText1.toIntOrNull() ?: 0
    
    // Ratchet effect: track the session max allocation (amount1) per number before any submissions
    // Separate from breakAmount recalculations. Resets when time/date changes.
    var ratchetMap by remember(appState.currentDateString, appState.currentTime) { mutableStateOf<Map<String, Int>>(emptyMap()) }

    // aggregatedData is a List<Pair<String, Int>>
    var aggregatedData by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    
    // Use a lifecycle observer to detect when the screen is resumed
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Every resume bumps refreshVersion. That reloads sales times, aggregates, the winning
        // number and submitted totals, picking up changes made in other activities.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Force a complete refresh when activity resumes
                refreshVersion++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the screen leaves composition stops it
        // from outliving this screen.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // isLoading covers only the aggregate reload. Sales times and the winning number load in
    // separate effects.
    LaunchedEffect(appState.refreshKey, appState.currentDateString, appState.currentTime, refreshVersion) {
        // Reload aggregated data when:
        // 1. Refresh key changes (explicit refresh)
        // 2. Date changes
        // 3. Time changes
        isLoading = true
        aggregatedData = withContext(Dispatchers.IO) {
            SalesTimeStore.aggregate(appState)
        }
        isLoading = false
    }
    
    val aggregated = aggregatedData
    
    var winningNumber by remember { mutableStateOf("") }
    
    
    LaunchedEffect(appState.currentDateString, appState.currentTime, refreshVersion) {
        winningNumber = withContext(Dispatchers.IO) {
            SalesTimeStore.getWinningNumber(context, appState)
        }
    }

    // Derive submitted totals for the current time and date
    val submittedTotals = remember(appState.currentDateString, appState.currentTime, refreshVersion) {
        // Recomputed only when its keys change, so new submissions appear only after
        // refreshVersion is bumped (on resume or after a broker pick).
        BrokerStore.getSubmittedTotals(appState.currentTime, appState.currentDateString)
    }

    // Ledger data: positive amounts sorted by value descending (highest first)
    val allNumbersData: List<Pair<String, Int>> = remember(aggregated, winningNumber) {
        // Zero and negative amounts are left out of the ledger.
        val sorted: List<Pair<String, Int>> = aggregated
            .filter { (_, value) -> value > 0 }
            .sortedByDescending { pair -> pair.second }
        
        // Put winning number at the top if it exists
        if (winningNumber.isNotBlank()) {
            val winningItem = sorted.find { pair -> pair.first == winningNumber }
            if (winningItem != null) {
                // The winning number is moved to the top. If it has no positive amount, the order
                // stays by value.
                listOf(winningItem) + sorted.filterNot { pair -> pair.first == winningNumber }
            } else sorted
        } else sorted
    }

    // Left table: remaining amount capped at break1 for the selected time,
    // sorted by value descending (highest first, zeros at end)
    val allNumbersDataAfterPlus: List<Pair<String, Int>> = remember(aggregated, breakAmount, submittedTotals, winningNumber, ratchetMap) {
        // Each number shows what is still unsent, capped at the break amount. For example, amount
        // 500, already submitted 200 and break 250 give remaining 300, so 250 is shown.
        val mapped: List<Pair<String, Int>> = aggregated.map { pair ->
            val (number, amount) = pair
            val already = submittedTotals[number] ?: 0
            val remaining = (amount - already).coerceAtLeast(0)
            
            // Cap the shown amount at the break amount
            val targetAmount = min(remaining, breakAmount)
            
            number to targetAmount
        }
        // If aggregated holds a number twice, toMap keeps the last pair.
        var map = mapped.toMap()
        
        // Apply Ratchet Cap if valid
        // Only cap if we have a recorded limit
        if (ratchetMap.isNotEmpty()) {
            // A value can only be lowered to its recorded limit, never raised. Numbers without a
            // recorded limit pass through unchanged.
            map = map.mapValues { (key, currentVal) ->
                val limit = ratchetMap[key]
                // If we have a limit, cap the value. If not, keep the current value
                if (limit != null) {
                    minOf(currentVal, limit)
                } else {
                    currentVal
                }
            }
        }
        
        // Sort and ensure winning number stays at top
        val sortedData = map.toList().sortedByDescending { it.second }
        // Map keys are unique, so winningItem holds at most one entry. An absent winning number
        // leaves the order unchanged.
        if (winningNumber.isNotBlank()) {
            val winningItem = sortedData.filter { it.first == winningNumber }
            val otherItems = sortedData.filter { it.first != winningNumber }
            winningItem + otherItems
        } else sortedData
    }
    
    // Initialize Ratchet Map
    // When submitted totals exist, no limits were captured yet and this period's aggregate has
    // loaded, capture the current left table as Max
    LaunchedEffect(submittedTotals, isLoading) {
        if (submittedTotals.isNotEmpty() && !isLoading) {
            // If ratchet map is empty, capture current state
            if (ratchetMap.isEmpty()) {
                // The ratchet limits are captured only once, the first time submitted totals
                // are non-empty after a finished load while the map is empty. After that, later
                // recalculations (for example, a raised break amount) cannot raise any left-table
                // value above what was shown at that moment. The map is re-created empty when the
                // date or time changes.
                ratchetMap = allNumbersDataAfterPlus.toMap()
            }
        }
    }

    // Right table (ADjuST): remaining for adjustments only
    val allNumbersDataMinus: List<Pair<String, Int>> = remember(aggregated, breakAmount, submittedTotals) {
        // The adjust table holds the part above the break amount minus what was already submitted.
        // For example, amount 500, break 300 and submitted 50 give over 200, so 150 remains.
        // Numbers left at zero are dropped.
        aggregated.mapNotNull { pair ->
            val (number, amount) = pair
            val over = (amount - breakAmount).coerceAtLeast(0)
            val already = submittedTotals[number] ?: 0
            val remainingAdj = (over - already).coerceAtLeast(0)
            if (remainingAdj > 0) number to remainingAdj else null
        }.sortedByDescending { it.second }
    }

    // Left table total across ALL numbers
    val leftTableSentTotal = allNumbersDataAfterPlus.sumOf { it.second }


    // Calculate total commission using the commission rate from selected sales time
    val totalCommission = (leftTableSentTotal * commissionRate / 100).toInt()

    // Payout for the winning number using the multiplier from selected sales time
    val winningStake = allNumbersDataAfterPlus.find { it.first == winningNumber }?.second ?: 0
    // For example, a stake of 20 with multiplier 80 pays 1600. A winning number missing from the
    // left table gives 0.
    val amountAfterMultiplier = winningStake * multiplier

    // Calculate total shown in the Adjust table using selected sales time settings
    val remainingAfterAdjust = allNumbersDataMinus.sumOf { it.second }
    // toInt truncates toward zero. For example, 1234 at 10.0% gives 123.4, which becomes 123.
    val adjustCommission = (remainingAfterAdjust * commissionRate / 100).toInt()
    val adjustNet = remainingAfterAdjust - adjustCommission
    // Payout minus the left table total after commission
    val leftTableRemaining = amountAfterMultiplier - (leftTableSentTotal - totalCommission)

    // Check if we need to navigate to broker records
    LaunchedEffect(shouldNavigateToBroker) {
        shouldNavigateToBroker?.let { brokerName ->
            val intent = Intent(context, BrokerRecordsActivity::class.java).apply {
                putExtra("brokerName", brokerName)
            }
            context.startActivity(intent)
            // Reset to null after launching, so choosing the same broker name again changes the
            // key and relaunches the effect.
            shouldNavigateToBroker = null
        }
    }

    // Handle system back while the estimator is open: close estimator instead of exiting
    BackHandler(enabled = showBreakEstimator) { showBreakEstimator = false }

    if (showBreakEstimator) {
        // Pass the left table totals as input for break estimation
        BreakEstimatorScreen(
            appState = appState,
            breakData = allNumbersDataAfterPlus,
            onBack = { showBreakEstimator = false }
        )
        // Returning early keeps the main tables out of composition while the estimator is shown.
        // BackHandler closes it.
        return
    }

    // Descendants read the winning number from LocalWinningNum. Outside this provider they get an
    // empty string.
    CompositionLocalProvider(LocalWinningNum provides winningNumber) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

        // Loading indicator
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Numbers Input Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.Center, // Center horizontally
                verticalAlignment = Alignment.CenterVertically // Center vertically
            ) {
                Text("\u1018\u101b\u102d\u1010\u103a \u1004\u103d\u1031\u1015\u1019\u102c\u100f", modifier = Modifier.padding(end = 8.dp))
                // Break amount field wrapped in a Box with a fixed width
                Box(modifier = Modifier
                    .width(120.dp) // Fixed width for the field container
                    .padding(end = 8.dp)
                    .border(1.dp, Color.Gray)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart // Align field to start (left)
                ) {

                    AndroidView(
                        factory = { ctx: Context ->
                            EditText(ctx).apply {
                                setText(breakText1)
                                doAfterTextChanged { breakText1 = it?.toString() ?: "" }
                            }
                        },
                        update = { editText: EditText ->
                            // Keep the EditText in sync with the break amount
                            if (editText.text.toString() != breakText1) {
                                editText.setText(breakText1)
                            }
                        }
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Button(onClick = { showBreakEstimator = true }) { Text("Estimate") }
                Button(onClick = { showBrokerPicker = true }) { Text("Send") }
                Button(onClick = onNavigateToBrokers) { Text("Brokers") }
            }

            val ledgerTotal = remember(allNumbersData) { allNumbersData.sumOf { it.second } }
            val ledgerCommission = (ledgerTotal * commissionRate / 100).toInt()
            val ledgerNet = ledgerTotal - ledgerCommission

            // Main table area
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Left table
                Column(modifier = Modifier.weight(1f).padding(end = 4.dp)) {
                    Table(
                        modifier = Modifier.fillMaxHeight(),
                        title = "\u1018\u101b\u102d\u1010\u103a",
                        headerColor = Color(0xFFC8E6C9), // Light green
                        data = allNumbersDataAfterPlus, // Capped at break1 across ALL numbers
                        footer = {
                                LedgerSummary(
                                    allNumbersData = allNumbersDataAfterPlus,
                                    commissionRate = commissionRate,
                                    winningNumber = winningNumber
                                )
                            },
                    )
                }

                // Right table (ADjuST) - Remaining after subtraction, sorted by value descending
                Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                    Table(
                        title = "\u1010\u1004\u103a\u1000\u103d\u1000\u103a : ${allNumbersDataMinus.size}",
                        headerColor = Color(0xFFF44336), // Red
                        data = allNumbersDataMinus, // Use sorted data
                        footer = { RightSummary(allNumbersDataMinus) },
                        titleColor = Color.White // Set title color to white
                    )
                }
            }
            }
        }

        if (showBrokerPicker) {
            val brokers = BrokerStore.getBrokers()
            CustomBrokerPickerDialog(
                brokers,
                { showBrokerPicker = false }
            ) { broker ->
                showBrokerPicker = false
                BrokerStore.addRecords(broker, appState.currentTime, appState.currentDateString, allNumbersDataMinus)
                shouldNavigateToBroker = broker
                // Bumping the version after a pick reloads every keyed effect and the submitted
                // totals.
                refreshVersion++
            }
        }
    }
}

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

// ---- Footer row ----

@Composable
fun FooterRow(label: String, value: String) {
    // The border comes before the padding, so it is drawn at the outer edge and the padding sits
    // inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.Black)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both texts take weight 1f, so label and value each get half the row; long text wraps
        // within its half.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            textAlign = TextAlign.End
        )
    }
}

// ---- Custom broker picker dialog ----

@Composable
fun CustomBrokerPickerDialog(
    brokers: List<String>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // Tapping a broker only calls onSelect; the caller must close the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Custom Broker အသစ် ရှာပါ") },
        text = {
            if (brokers.isEmpty()) {
                Text("\u1012\u102d\u102f\u1004\u103a\u1005\u102c\u101b\u1004\u103a\u1038 \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u1015\u102b\u104b '\u1012\u102d\u102f\u1004\u103a\u1005\u102c\u101b\u1004\u103a\u1038' \u1019\u103e \u1012\u102d\u102f\u1004\u103a\u1021\u101e\u1005\u103a\u1011\u100a\u1037\u103a\u1015\u102b\u104b")
            } else {
                LazyColumn {
                    // Keys are the broker names, so each name must appear only once; a duplicate
                    // key makes LazyColumn throw at runtime.
                    items(brokers, key = { it }) { broker ->
                        Text(
                            text = broker,
                            fontSize = 16.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(broker) }
                                .padding(vertical = 10.dp)
                        )
                        // A divider follows every item, the last one included.
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("အခု") } }
    )
}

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

// Estimates the profit or loss for each break number after commission and payout,
// and shows the per-number list together with the profit and loss totals.
@Composable
fun BreakEstimatorScreen(appState: AppState, breakData: List<Pair<String, Int>>, onBack: () -> Unit) {
    val context = LocalContext.current
    // This is read once and kept for as long as the screen stays composed, so later edits to
    // stored sales times are not seen here. The current id is reread on every recomposition.
    val salesTimes = remember { SalesTimeStore.getSalesTimes(context) }
    val currentId = SellerPrefs.getCurrentSalesTimeId(context)
    // tid ကို direct query (currentSalesTimeId ကို တိုက်ရိုက်သုံး)
    val currentSales = salesTimes.find { it.id == currentId }
    // When no stored sales time has the current id, 10% commission and multiplier 80 are used.
    val comRate = currentSales?.commission ?: 10.0
    val multiplier = currentSales?.multiplier ?: 80
    val totalBreak = remember(breakData) { breakData.sumOf { it.second } }
    // Commission is truncated toward zero, not rounded: a totalBreak of 1005 at 10.0% gives 100.5,
    // kept as 100, so netAfterCom is 905.
    val comAmount = (totalBreak * comRate / 100).toInt()
    val netAfterCom = totalBreak - comAmount
    // Compute break estimate results from breakData directly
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
                        Text(total.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 18.sp)
                        Text(result.toString(), modifier = Modifier.weight(1f), color = if (isRowLoss) Color.Red else Color(0xFF2E7D32), fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, fontSize = 18.sp)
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

// ---- Table footers ----

/** The break table's footer: total, commission, net, and the winning number's amount. */
@Composable
fun LedgerSummary(allNumbersData: List<Pair<String, Int>>, commissionRate: Double, winningNumber: String) {
    val total = allNumbersData.sumOf { it.second }
    val commission = (total * commissionRate / 100).toInt()
    Column {
        FooterRow("Total", "$total")
        FooterRow("Com", "$commission")
        FooterRow("Net", "${total - commission}")
        if (winningNumber.isNotBlank()) {
            FooterRow("Win $winningNumber", "${allNumbersData.find { it.first == winningNumber }?.second ?: 0}")
        }
    }
}

/** The over-break table's footer: total and count. */
@Composable
fun RightSummary(data: List<Pair<String, Int>>) {
    Column {
        FooterRow("Total", "${data.sumOf { it.second }}")
        FooterRow("Count", "${data.size}")
    }
}
