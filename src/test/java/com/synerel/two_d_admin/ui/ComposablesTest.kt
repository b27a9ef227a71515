/*
 * Renders three public composables together, a table with a footer, the break estimator and the
 * broker picker, then checks their text and the picker's callback.
 */
package com.synerel.two_d_admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposablesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun publicComposablesRenderTheirArguments() {
        var picked = ""
        rule.setContent {
            Column {
                Table(Modifier.height(200.dp), title = "Left", headerColor = Color.Green, data = listOf("07" to 15),
                    footer = { FooterRow("Sum", "15 total") })
                // 12 at 100 with multiplier 80 pays 8000; a 10% commission leaves 90, and 90 -
                // 8000 gives -7910.
                Box(Modifier.height(200.dp)) { BreakEstimationContent(listOf("12" to 100), commissionRate = 10, compensationRate = 80f) }
            }
            // The second lambda receives the clicked broker name and records it in picked.
            CustomBrokerPickerDialog(listOf("Ann", "Bo"), {}) { picked = it }
        }
        listOf("Left", "07", "15", "Sum", "15 total", "8000", "-7910").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText(" 90", substring = true).assertExists()
        rule.onNodeWithText("Bo").performClick()
        assertEquals("Bo", picked)
    }
}
