/*
 * Checks CopyLogic.parse on pasted text. Valid lines go to validLines and their items to
 * successfulItems, with R lines expanded into rawItems. Rejected lines are kept verbatim in
 * invalidLines, and total sums the amounts.
 */
package com.synerel.two_d_admin.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {
    @Test
    fun goodLinesWithEachSeparatorAndBlankLines() {
        // Space, -, =, / and . all separate number from amount; lower-case r is accepted,
        // surrounding spaces are trimmed and blank lines are dropped.
        val result = CopyLogic.parse("12 100\n\n 34-20 \n56=30\n78/40\n90.50\n01 r 60", isFullR = true)
        val items = listOf(ParsedItem("12", 100), ParsedItem("34", 20), ParsedItem("56", 30), ParsedItem("78", 40), ParsedItem("90", 50), ParsedItem("01", 60))
        assertEquals(items, result.successfulItems)
        // Only rawItems expands the R line into 01 and 10; total counts it once: 100 + 20 + 30 +
        // 40 + 50 + 60 = 360.
        assertEquals(items.dropLast(1) + listOf(ParsedItem("01", 60), ParsedItem("10", 60)), result.rawItems)
        assertEquals(listOf("12 100", "34-20", "56=30", "78/40", "90.50", "01 r 60"), result.validLines)
        assertEquals(emptyList<String>(), result.invalidLines)
        assertEquals(360, result.total)
    }

    @Test
    fun rRuleFullSplitAndDoubles() {
        assertEquals(listOf(ParsedItem("13", 200), ParsedItem("31", 200)), CopyLogic.parse("13R200", true).rawItems)
        // Without full R the amount is halved across the pair.
        assertEquals(listOf(ParsedItem("13", 100), ParsedItem("31", 100)), CopyLogic.parse("13R200", false).rawItems)
        val odd = CopyLogic.parse("13 R 51", false)
        // 51 halves to 25 each by integer division, so the total is 50, not 51.
        assertEquals(listOf(ParsedItem("13", 25), ParsedItem("31", 25)), odd.rawItems)
        assertEquals(50, odd.total)
        // A double such as 55 has no distinct reverse and keeps the whole amount in both modes.
        assertEquals(listOf(ParsedItem("55", 200)), CopyLogic.parse("55R200", true).rawItems)
        assertEquals(listOf(ParsedItem("55", 200)), CopyLogic.parse("55R200", false).rawItems)
    }

    @Test
    fun badLinesAreKeptApart() {
        // Rejected lines cover letters, a three-digit number, no separator, a zero amount, no
        // amount, a one-digit number and R without an amount.
        val result = CopyLogic.parse("12 100\nabc\n123 100\n12100\n12 0\n12\n1 50\n12 R", true)
        assertEquals(listOf("abc", "123 100", "12100", "12 0", "12", "1 50", "12 R"), result.invalidLines)
        assertEquals(listOf("12 100"), result.validLines)
        assertEquals(listOf(ParsedItem("12", 100)), result.rawItems)
        assertEquals(100, result.total)
    }
}
