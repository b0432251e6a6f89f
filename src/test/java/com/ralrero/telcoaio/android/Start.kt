package com.ralrero.telcoaio.android

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: launches MainActivity in Robolectric, at the tool named by
 * -Dtool (through the launcher-shortcut extra), plays -Dsteps ("type:Label=text", "click:Text",
 * "toggle:Label" (the checkbox or switch beside that text), "wait:Text", separated by ";"), prints
 * the text on screen and writes target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(ROUTE, System.getProperty("tool").orEmpty().uppercase())
        DeviceStandIns.install()
        ActivityScenario.launch<MainActivity>(intent).use {
            System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
                val (verb, argument) = step.split(':', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
                when (verb) {
                    "type" -> argument.split('=', limit = 2).let { (label, text) ->
                        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performScrollTo().performTextReplacement(text)
                    }
                    "click" -> rule.onAllNodesWithText(argument).onFirst().scrolledTo().performClick()
                    "toggle" -> rule.onAllNodes(isToggleable() and hasAnySibling(hasText(argument))).onFirst().scrolledTo().performClick()
                    "wait" -> rule.waitUntil(60_000) { rule.onAllNodesWithText(argument, substring = true).fetchSemanticsNodes().isNotEmpty() }
                }
                rule.waitForIdle()
            }
            rule.waitForIdle()
            println(screenText(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            val file = File("target/screen.png")
            file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    /** Scrolls to the node only when it sits in a scrolling parent: tabs, menus and dialogs don't. */
    private fun SemanticsNodeInteraction.scrolledTo() = also { runCatching { it.performScrollTo() } }

    private fun screenText(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::screenText)
}
