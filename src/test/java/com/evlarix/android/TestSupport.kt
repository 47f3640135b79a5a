package com.evlarix.android

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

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

fun ComposeTestRule.waitForText(text: String) = waitUntil(30_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Another phone in the same test: its own preferences and files under [name]. */
class Phone(private val name: String) : Application() {
    init {
        attachBaseContext(RuntimeEnvironment.getApplication())
    }

    override fun getSharedPreferences(prefsName: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("${name}_$prefsName", mode)

    override fun getFilesDir(): File = File(super.getFilesDir(), name).apply { mkdirs() }

    /** A view model of this phone's app, registered as [name] on [serverUrl]. */
    fun registeredViewModel(serverUrl: String) = EvlarixViewModel(this).also { vm ->
        vm.register(name, name.uppercase(), "2000-01-01", serverUrl)
        waitFor { vm.state.value.wsStatus.startsWith("ws connected") }
    }
}

/** Runs the main looper until [condition] holds, for at most [timeoutMs]. */
fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Launches [MainActivity] later in a test than [mainActivityRule] does, after a prior start was set up. */
fun launchMainActivity(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java
        .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}
