package com.obvotec.agylia.agylia.Auth

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity

class Auth0Activity : AppCompatActivity() {
    companion object {
        // Result code set when the SSO redirect reports an error.
        const val ACCESS_DENIED = Activity.RESULT_FIRST_USER
    }
}
