package com.synerel.two_d_admin.ledger

import android.content.Context
import com.synerel.two_d_admin.store.SellerPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The date and sales time (session id) the overview shows; a new refreshKey reloads its aggregate. */
data class AppState(val currentDateString: String, val currentTime: String, val refreshKey: Int = 0) {
    companion object {
        /** The date and time selected in AdminPrefs; today when no date is stored. */
        fun fromPrefs(context: Context) = AppState(
            context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).getString("selected_date", "").orEmpty()
                .ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) },
            SellerPrefs.getCurrentSalesTimeId(context)
        )
    }
}
