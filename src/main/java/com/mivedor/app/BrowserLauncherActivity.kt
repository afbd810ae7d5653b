package com.mivedor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivedor.app.core.DRUApplication
import com.mivedor.app.ui.DRUMainFragmentActivity

/**
 * An activity without its own UI: it starts [DRUMainFragmentActivity] unless the
 * application already has one running, and then closes itself.
 */
class BrowserLauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws unless the application is a DRUApplication.
        val mainApp = application as DRUApplication
        if (!mainApp.hasActivity(DRUMainFragmentActivity::class.java)) {
            startActivity(Intent(this, DRUMainFragmentActivity::class.java))
        }

        // Finishes on both paths, so this activity never stays in the back stack.
        finish()
    }
}
