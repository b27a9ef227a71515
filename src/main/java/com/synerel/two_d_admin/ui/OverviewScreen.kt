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
        val prefs = context.getSharedPreferences("AdminPrefs", 0)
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
            .filter { (_, value: Int) -> value > 0 }
            .sortedByDescending { pair: Pair<String, Int> -> pair.second }
        
        // Put winning number at the top if it exists
        if (winningNumber.isNotBlank()) {
            val winningItem = sorted.find { pair: Pair<String, Int> -> pair.first == winningNumber }
            if (winningItem != null) {
                // The winning number is moved to the top. If it has no positive amount, the order
                // stays by value.
                listOf(winningItem) + sorted.filterNot { pair: Pair<String, Int> -> pair.first == winningNumber }
            } else sorted
        } else sorted
    }

    // Left table: remaining amount capped at break1 for the selected time,
    // sorted by value descending (highest first, zeros at end)
    val allNumbersDataAfterPlus: List<Pair<String, Int>> = remember(aggregated, breakAmount, submittedTotals, winningNumber, ratchetMap) {
        // Each number shows what is still unsent, capped at the break amount. For example, amount
        // 500, already submitted 200 and break 250 give remaining 300, so 250 is shown.
        val mapped: List<Pair<String, Int>> = aggregated.map { pair: Pair<String, Int> ->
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
    // When submitted totals exist and no limits were captured yet, capture the current left table as Max
    LaunchedEffect(submittedTotals) {
        if (submittedTotals.isNotEmpty()) {
            // If ratchet map is empty, capture current state
            if (ratchetMap.isEmpty()) {
                // The ratchet limits are captured only once, the first time submitted totals
                // become non-empty while the map is empty. After that, later recalculations (for
                // example, a raised break amount) cannot raise any left-table value above what was
                // shown at that moment. The map is re-created empty when the date or time changes.
                ratchetMap = allNumbersDataAfterPlus.toMap()
            }
        }
    }

    // Right table (ADjuST): remaining for adjustments only
    val allNumbersDataMinus: List<Pair<String, Int>> = remember(aggregated, breakAmount, submittedTotals) {
        // The adjust table holds the part above the break amount minus what was already submitted.
        // For example, amount 500, break 300 and submitted 50 give over 200, so 150 remains.
        // Numbers left at zero are dropped.
        aggregated.mapNotNull { pair: Pair<String, Int> ->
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

    // Check if we need to navigate to broker records (moved to composition scope)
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
            allNumbersData = allNumbersDataAfterPlus,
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
                    .border(1.dp, Color.Gray) // Added border
                    .padding(horizontal = 8.dp, vertical = 4.dp), // Added Padding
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
                        color = Color(0xFFC8E6C9), // Light green
                        items = allNumbersDataAfterPlus, // Capped at break1 across ALL numbers
                        content = {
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
                        color = Color(0xFFF44336), // Red
                        items = allNumbersDataMinus, // Use sorted data
                        content = { RightSummary(allNumbersDataMinus) },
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
            ) { _ ->
                showBrokerPicker = false
                // Bumping the version after a pick reloads every keyed effect and the submitted
                // totals.
                refreshVersion++
            }
        }
    }
}
