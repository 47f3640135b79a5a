package com.evlarix.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider

/**
 * Compose rule that launches [MainActivity]. Robolectric gives each test a new Application, but
 * lifecycle's AndroidViewModelFactory keeps the first one it saw in a static; that is dropped here
 * so each test's view model reads its own test's preferences.
 */
fun mainActivityRule() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    .let { createAndroidComposeRule<MainActivity>() }

/** Fills the registration screen and taps Register, as a user would. */
fun ComposeTestRule.registerThroughUi(userid: String, serverUrl: String) {
    onNodeWithText("Userid").performTextReplacement(userid)
    onNodeWithText("Handle").performTextReplacement(userid.uppercase())
    onNodeWithText("Server URL").performTextReplacement(serverUrl)
    onNode(hasText("Register") and hasClickAction()).performClick()
}

fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
