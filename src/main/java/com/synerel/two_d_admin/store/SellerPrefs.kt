package com.synerel.two_d_admin.store

import android.content.Context

/** The session choices kept in AdminPrefs. */
object SellerPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)

    fun getCurrentSalesTimeId(context: Context): String = prefs(context).getInt("selected_time_id", 0).toString()

    /** The stored break amount for a sales time, 0 when none. */
    fun getBreakAmount1ForTime(context: Context, timeId: String): Int = prefs(context).getInt("break_amount1_$timeId", 0)
}
