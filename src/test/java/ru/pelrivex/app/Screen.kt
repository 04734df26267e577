package ru.pelrivex.app

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ru.pelrivex.stubs.Backend

/** Test helpers: the app's texts, and waiting (in real time) for what its background work shows. */
internal fun text(id: Int): String = ApplicationProvider.getApplicationContext<Context>().getString(id)

/**
 * The role separates a button from a plain text or tab with the same label.
 */
internal fun button(label: Int) = hasText(text(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

internal fun tab(label: Int) = hasText(text(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/**
 * Background work runs on real threads, so this polls the wall clock instead of the test clock.
 */
internal fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Settles Compose before every check, so the condition sees the latest composition.
        waitForIdle()
        if (condition()) return
        // The condition is checked before the deadline, so one that holds exactly at the deadline
        // still passes. A timeout throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

internal fun ComposeTestRule.waitForText(label: Int) = waitFor {
    onAllNodesWithText(text(label)).fetchSemanticsNodes().isNotEmpty()
}

internal fun preferences() =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("pelrivex", Context.MODE_PRIVATE)

/**
 * Brings the backend stand-in back to its seeded state. AndroidViewModelFactory keeps the first test's Application in a static field, so a later test's
 * MainViewModel would read that test's preferences: each test forgets it first.
 */
internal fun forgetEarlierTests() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Backend.reset()
}

internal fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

internal fun ComposeTestRule.signIn(username: String, password: String) {
    waitForText(R.string.welcome)
    onNodeWithText(text(R.string.username)).performTextReplacement(username)
    onNodeWithText(text(R.string.password)).performTextReplacement(password)
    onNode(button(R.string.login_action)).performClick()
}
