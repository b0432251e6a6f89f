package com.ralrero.telcoaio.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ToolboxTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun stringsReadBackThroughRJavaIds() {
        assertEquals("About", rule.activity.getString(R.string.about))
    }

    @Test
    fun subnetToolComputesTheNetwork() {
        rule.onNodeWithText("Subnet calculator").performClick()
        rule.onNodeWithTag("tool_input").performTextInput("192.168.1.42/24")
        rule.onNodeWithTag("run").performClick()
        rule.waitUntil(5_000) { rule.activity.viewModelStore.keys().isNotEmpty() && runCatching { rule.onNodeWithTag("result").assertExists() }.isSuccess }
        rule.onNodeWithText("192.168.1.0/24", substring = true).performScrollTo().assertIsDisplayed()
    }
}
