package com.synerel.two_d_admin

import androidx.appcompat.app.AppCompatActivity

/** Has no screen and nothing starts it; its companion keeps the sub-users the list last showed. */
class CommissionActivity : AppCompatActivity() {
    companion object {
        var subUsers: List<AdminSubUser> = emptyList()
            private set

        fun initializeFromAdminSubUsers(list: List<AdminSubUser>) {
            subUsers = list.toList()
        }
    }
}
