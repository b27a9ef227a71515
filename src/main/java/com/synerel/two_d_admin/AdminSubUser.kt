package com.synerel.two_d_admin

/** A sub-user row of get_sub_users.php with its figures for the selected date and session. */
data class AdminSubUser(
    val id: Int,
    val parentUserId: Int,
    val displayId: Int,
    val username: String,
    val commissionRate: Int,
    val isActive: Boolean,
    val totalSales: Double,
    val commissionAmount: Double,
    val netAmount: Double
)
