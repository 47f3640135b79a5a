package com.evlarix.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider

/**
 * Compose rule that launches [MainActivity]. Robolectric gives each test a new Application, but
 * lifecycle's AndroidViewModelFactory keeps the first one it saw in a static; that is dropped here
 * so each test's view model reads its own test's preferences.
 */
fun mainActivityRule() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    .let { createAndroidComposeRule<MainActivity>() }
