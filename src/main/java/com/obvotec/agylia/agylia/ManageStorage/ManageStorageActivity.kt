package com.obvotec.agylia.agylia.ManageStorage

import android.os.Bundle

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

/**
 * Hosts ManageStorageFragment outside HomeActivity.
 */
class ManageStorageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.your_placeholder, ManageStorageFragment())
                .commit()
        }
    }
}
