package com.ralrero.telcoaio.android

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ServiceMonitorTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun save(name: String, url: String) {
        rule.onNodeWithText("Name").performTextReplacement(name)
        rule.onNodeWithText("URL").performTextReplacement(url)
        click("Save service")
    }

    @Test
    fun savesChecksAndReordersFromItsShortcut() {
        // The launcher applies the task flags; under ActivityScenario they would keep the activity from closing.
        ActivityScenario.launch<MainActivity>(routeIntent(context, Tool.SERVICE_MONITOR).setFlags(0)).use {
            save("Site", "http://127.0.0.1:8080/site/")
            save("Missing", "http://127.0.0.1:8080/site/missing")
            save("Broken", "http://127.0.0.1:8080/site/error")
            save("Again", "http://127.0.0.1:8080/site/")
            rule.onNodeWithText(context.getString(R.string.duplicate_service)).assertExists()
            save("Ftp", "ftp://127.0.0.1/")
            rule.onNodeWithText(context.getString(R.string.bad_service)).assertExists()
            click("Check all")
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Broken   Down", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Site   Up · HTTP 200", substring = true).assertExists()
            rule.onNodeWithText("Missing   Warning · HTTP 404", substring = true).assertExists()
            rule.onNodeWithText("Broken   Down · server error · HTTP 500", substring = true).assertExists()
            rule.onAllNodesWithText("Move up")[1].performScrollTo().performClick()
            assertEquals(listOf("Site", "Broken", "Missing"), ServiceStore(context).load().map { it.name })
            rule.onAllNodesWithText("Delete")[0].performScrollTo().performClick()
            assertEquals(listOf("Broken", "Missing"), ServiceStore(context).load().map { it.name })
            click("Undo")
            assertEquals(listOf("Site", "Broken", "Missing"), ServiceStore(context).load().map { it.name })
        }
    }

    @Test
    fun saveRules() {
        val saved = addService(emptyList(), " Site ", "http://127.0.0.1:8080/site/").getOrThrow()
        assertEquals(listOf(Service("Site", "http://127.0.0.1:8080/site/")), saved)
        assertEquals(R.string.duplicate_service, (addService(saved, "Other", "HTTP://127.0.0.1:8080/site/").exceptionOrNull() as InputError).resource)
        listOf("" to "http://a.example/", "Name" to "a.example", "Name" to "ftp://a.example/", "Name" to "").forEach { (name, url) ->
            assertEquals(R.string.bad_service, (addService(saved, name, url).exceptionOrNull() as InputError).resource)
        }
    }
}
