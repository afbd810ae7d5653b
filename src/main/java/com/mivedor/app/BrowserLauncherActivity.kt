package com.mivedor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * An activity without its own UI: it starts [MainActivity] unless the
 * application already has one running, and then closes itself.
 */
class BrowserLauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws unless the application is a MainApplication.
        val mainApp = application as MainApplication
        if (!mainApp.hasActivity(MainActivity::class.java)) {
            startActivity(Intent(this, MainActivity::class.java))
        }

        // Finishes on both paths, so this activity never stays in the back stack.
        finish()
    }
}
