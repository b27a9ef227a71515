package com.synerel.two_d_admin.utils

import java.io.Serializable

data class ParsedItem(val number: String, val amount: Int) : Serializable

data class ParseResult(
    val successfulItems: List<ParsedItem>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val validLines: List<String>,
    val total: Int
) : Serializable

/** The R rule: [number] and its reverse; in Full R mode both get [amount], otherwise each gets half. A double has no reverse. */
fun expandR(number: String, amount: Int, isFullR: Boolean): List<ParsedItem> {
    val reverse = number.reversed()
    if (reverse == number) return listOf(ParsedItem(number, amount))
    val each = if (isFullR) amount else amount / 2
    return listOf(ParsedItem(number, each), ParsedItem(reverse, each))
}

object CopyLogic {
    /** A two-digit number, then an R or separators (space - = / .), then the amount. */
    private val LINE = Regex("""(\d{2})(?:[\s=/.-]*R[\s=/.-]*|[\s=/.-]+)(\d+)""", RegexOption.IGNORE_CASE)

    /** Parses one entry per non-blank line; a line that does not match or has no positive amount is invalid. */
    fun parse(text: String, isFullR: Boolean): ParseResult {
        val successful = ArrayList<ParsedItem>()
        val raw = ArrayList<ParsedItem>()
        val invalid = ArrayList<String>()
        val valid = ArrayList<String>()
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val match = LINE.matchEntire(line)
            val amount = match?.groupValues?.get(2)?.toIntOrNull() ?: 0
            if (match == null || amount <= 0) {
                invalid += line
                continue
            }
            val item = ParsedItem(match.groupValues[1], amount)
            successful += item
            raw += if (line.contains('R', ignoreCase = true)) expandR(item.number, amount, isFullR) else listOf(item)
            valid += line
        }
        return ParseResult(successful, raw, invalid, valid, raw.sumOf { it.amount })
    }
}
