package com.synerel.two_d_admin.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.synerel.two_d_admin.SalesTime

// Initial state holders for the delegated state properties of OverviewScreen.
private fun shouldNavigateToBrokerProperty(): MutableState<String?> { return mutableStateOf(null) }
/**
 * Each of these factories builds a new state holder on every call, so a holder the caller doesn't
 * keep starts over at its initial value.
 */
private fun isBrokerPickerVisibleProperty(): MutableState<Boolean> { return mutableStateOf(false) }
private fun overviewRefreshVersionProperty(): MutableState<Int> { return mutableStateOf(0) }
private fun isBreakWizardVisibleProperty(): MutableState<Boolean> { return mutableStateOf(false) }
private fun salesTimesProperty(): MutableState<List<SalesTime>> { return mutableStateOf(emptyList()) }
private fun currentCommissionRateProperty(): MutableState<Double> { return mutableStateOf(18.0) }
private fun currentMultiplierProperty(): MutableState<Int> { return mutableStateOf(85) }
private fun breakInput1Property(): MutableState<String> { return mutableStateOf("") }
private fun savedRatchetMapProperty(): MutableState<Map<String, Int>> { return mutableStateOf<Map<String, Int>>(emptyMap()) }
private fun aggregatedSalesRawDataProperty(): MutableState<List<Pair<String, Int>>> { return mutableStateOf<List<Pair<String, Int>>>(emptyList<Pair<String, Int>>()) }
/**
 * Starts true, so the screen counts as loading until something sets this false.
 */
private fun dataLoadingInitialValue(): MutableState<Boolean> { return mutableStateOf(true) }
private fun winningNumberInputProperty(): MutableState<String> { return mutableStateOf("") }
