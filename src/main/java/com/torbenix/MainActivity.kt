package com.torbenix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.torbenix.billing.EntitlementStore
import com.torbenix.billing.Entitlements
import com.torbenix.ui.AppRoot
import com.torbenix.ui.theme.TorbeNixTheme
import kotlinx.coroutines.launch

/** The app's single activity: launched with the splash theme, then the app's own theme and navigation. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts the activity with Theme.TorbeNix.Splash; the app itself runs in Theme.TorbeNix.
        setTheme(R.style.Theme_TorbeNix)
        super.onCreate(savedInstanceState)
        // Mirrors the persisted entitlement into Entitlements for code that cannot collect a Flow.
        val entitlementStore = EntitlementStore(applicationContext)
        lifecycleScope.launch { entitlementStore.entitled.collect { Entitlements.setEntitled(it) } }
        setContent { TorbeNixTheme { AppRoot() } }
    }
}
