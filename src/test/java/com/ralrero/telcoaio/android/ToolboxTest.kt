package com.ralrero.telcoaio.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ToolboxTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, timeout: Long = 20_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).onFirst().also { runCatching { it.performScrollTo() } }.performClick()

    @Test
    fun stringsReadBackThroughRJavaIds() {
        assertEquals("About", rule.activity.getString(R.string.about))
    }

    @Test
    fun opensOnTheToolListWithEverySection() {
        Section.entries.forEach { rule.onNodeWithText(rule.activity.getString(it.label)).assertExists() }
        Tool.entries.forEach { rule.onAllNodesWithText(rule.activity.getString(it.title)).onFirst().assertExists() }
        rule.onNodeWithText("Choose a tool").assertExists()
    }

    @Test
    fun subnetResultLandsInHistoryAndRestores() {
        click("Subnet calculator")
        rule.onNodeWithTag("tool_input").performTextInput("192.168.1.42/24")
        click("Run")
        waitFor("192.168.1.0/24")
        rule.onNodeWithText("255.255.255.0", substring = true).assertExists()
        click("← Back")
        click("Reopen", substring = true)
        rule.onNodeWithText("192.168.1.0/24", substring = true).assertExists()
        click("← Back")
        click("DNS lookup")
        click("History")
        click("Subnet calculator ·", substring = true)
        waitFor("192.168.1.255")
        rule.onNodeWithText("192.168.1.42/24").assertExists()
        click("History")
        click("Clear history")
        rule.onNodeWithText("Clear every saved result?").assertExists()
        rule.onAllNodesWithText("Clear history")[1].performClick()
        waitFor("No saved results yet")
        assertTrue(History(rule.activity).load().isEmpty())
    }

    @Test
    fun badInputShowsItsError() {
        click("Subnet calculator")
        rule.onNodeWithTag("tool_input").performTextInput("300.1.1.1/24")
        click("Run")
        waitFor("Enter an address with a prefix or mask")
    }

    @Test
    fun filterFavouritesAndReset() {
        rule.onNodeWithTag("filter").performTextInput("zzzz")
        rule.onNodeWithText("No tools match").assertExists()
        rule.onNodeWithTag("filter").performTextReplacement("wake")
        rule.onNodeWithText("Wake-on-LAN").assertExists()
        rule.onNodeWithText("Subnet calculator").assertDoesNotExist()
        rule.onNodeWithTag("filter").performTextReplacement("")
        rule.onAllNodesWithContentDescription("Add to favourites")[Tool.PORT_SCAN.ordinal].performScrollTo().performClick()
        val prefs = rule.activity.getSharedPreferences("tool_favorites", Context.MODE_PRIVATE)
        assertEquals(setOf("PORT_SCAN"), prefs.getStringSet("favorites", null))
        // Favourites come first.
        fun top(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().positionInRoot.y
        assertTrue(top("Port scan") < top("Subnet calculator"))
        rule.onAllNodesWithContentDescription("Remove from favourites").onFirst().assertExists()
        click("About")
        click("Reset all")
        rule.onAllNodesWithText("Reset all").onLast().performClick()
        click("Tools")
        rule.waitForIdle()
        assertTrue(prefs.getStringSet("favorites", emptySet())!!.isEmpty())
        rule.onAllNodesWithContentDescription("Remove from favourites").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun shortcutsOpenTheirToolWhileRunning() {
        val shortcuts = rule.activity.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        assertEquals(listOf("PING", "PUBLIC_IP", "SERVICE_MONITOR"), shortcuts.map { it.id })
        assertEquals("PING", shortcuts.first().intent!!.getStringExtra(ROUTE))
        // The shortcut's extra on the activity's own intent: ActivityScenario tracks the activity by it.
        val intent = Intent(rule.activity.intent).putExtras(shortcuts.first().intent!!)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
        waitFor("Sends echo requests once a second.")
        rule.onNodeWithText("Target").assertExists()
    }

    @Test
    fun webOpensTheWebToolsPage() {
        click("Web")
        click("Open web tools")
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("app.example", started.data?.host)
    }

    @Test
    fun resultIsCopiedSharedAndSaved() {
        click("Subnet calculator")
        rule.onNodeWithTag("tool_input").performTextInput("10.0.0.0/8")
        click("Run")
        waitFor("16777214")
        click("Copy")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("10.255.255.255"))
        click("Share")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
        click("Format · TXT ▾")
        click("CSV")
        click("Save")
        val save = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        assertEquals("text/csv", save.type)
    }

    @Test
    fun reportFormatsQuoteAndEscape() {
        assertEquals("target,result\r\n\"a\"\"b\",\"x,y\"\r\n", encodeReport("CSV", "a\"b", "x,y"))
        assertEquals("1.1.1.1", JSONObject(encodeReport("JSON", "1.1.1.1", "r")).getString("target"))
        assertEquals("only", encodeReport("TXT", " ", "only"))
    }

    @Test
    fun feedbackIsValidatedAndSent() {
        click("About")
        rule.onNodeWithText("Your feedback").performTextInput("The subnet tool works well.")
        rule.onNodeWithText("Reply email (optional)").performTextInput("not-an-email")
        rule.onNodeWithText("Send feedback").assertIsNotEnabled()
        rule.onNodeWithText("Reply email (optional)").performTextReplacement("me@mail.example")
        click("Send feedback")
        waitFor("Thank you, your feedback was sent")
        val stored = File("stubs/run/feedback.jsonl").readLines().map(::JSONObject).last()
        assertEquals("The subnet tool works well.", stored.getString("message"))
        assertEquals("me@mail.example", stored.getString("replyEmail"))
    }
}
