package com.ralrero.telcoaio.android

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider

/**
 * The single activity. It hosts only Compose and hands the toolbox its model.
 */
class MainActivity : ComponentActivity() {

    /** A launcher shortcut to open a specific tool; cleared once it has been followed. */
    private var launchTool by mutableStateOf<Tool?>(null)

    // A shortcut tapped while the app is already running lands here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of intent see this shortcut, not the one that
        // first launched the activity.
        setIntent(intent)
        // A missing or unrecognised extra yields null, so no tool opens; names must match the enum
        // exactly.
        launchTool = Tool.entries.firstOrNull { it.name == intent.getStringExtra(ROUTE) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw edge-to-edge: the app paints its own dark background, so let it run under the
        // status/nav bars with light icons.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Scoped to the activity, so the model outlives configuration changes.
        val model = ViewModelProvider(this)[ToolboxModel::class.java]
        // Register the launcher shortcuts.
        registerShortcuts(this)
        // A cold start from a shortcut names the tool to open.
        if (savedInstanceState == null) {
            // Only on a fresh start: after recreation the same intent is still attached, and
            // following it again would reopen a tool the user has already left.
            launchTool = Tool.entries.firstOrNull { it.name == intent.getStringExtra(ROUTE) }
        }
        setContent {
            MaterialTheme(colorScheme = colors) {
                // The application backdrop, so the app owns the full screen rather than sitting
                // on whatever the Surface defaults to.
                Surface(Modifier.fillMaxSize(), color = colors.background, contentColor = colors.onBackground) {
                    // The callback clears launchTool so each shortcut is followed once.
                    Toolbox(
                        model,
                        launchTool,
                        { launchTool = null },
                    )
                }
            }
        }
    }
}
