package com.synerel.two_d_admin

/** A sales time (session) with its commission rate (percent) and payout multiplier. */
data class SalesTime(val id: String, val name: String, val commission: Double, val multiplier: Int)
