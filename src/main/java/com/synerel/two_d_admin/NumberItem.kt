package com.synerel.two_d_admin

/** One row of ClosedNumbersActivity: a number's limit, amount, overflow above the limit and closed state. */
data class NumberItem(val number: String, val limit: Int, val currentAmount: Int, val overflow: Int, val isClosed: Boolean)
