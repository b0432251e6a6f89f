package com.ralrero.telcoaio.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PortScanTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun scan(ports: String) {
        rule.onNodeWithText("Ports").performTextReplacement(ports)
        rule.onAllNodesWithText("Run").onFirst().performScrollTo().performClick()
    }

    @Test
    fun scansThisMachinesPorts() {
        rule.onNodeWithText("Port scan").performScrollTo().performClick()
        rule.onNodeWithText("Host").performTextReplacement("localhost")
        scan("8080, 8079")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("8079   closed", substring = true).fetchSemanticsNodes().isNotEmpty() && rule.onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("8080   open", substring = true).assertExists()
        scan("0-5")
        rule.onNodeWithText(rule.activity.getString(R.string.bad_ports)).assertExists()
    }

    @Test
    fun portListRules() {
        assertEquals(listOf(22, 80, 8000, 8001, 8002), scanPorts("22, 80,8000-8002,80"))
        assertEquals(1024, scanPorts("1-1024")!!.size)
        listOf("", "22,,80", "80-", "10-5", "0", "65536", "1-2-3", "http", "1-1025", "1-600,2000-2600").forEach { assertNull(it, scanPorts(it)) }
    }
}
