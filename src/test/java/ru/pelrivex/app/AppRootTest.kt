/*
 * UI tests for the first screens when the server cannot be reached. setUp sets Backend.reachable
 * to false, so what these tests see must come from local state alone. One test checks when the
 * sign-in and register buttons are enabled and how the password is masked. The other checks that a
 * required version stored in preferences blocks the app with the update screen.
 */
package ru.pelrivex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.pelrivex.stubs.Backend

/** The app's first screens, with no server reachable. */
@RunWith(AndroidJUnit4::class)
class AppRootTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // State left by earlier tests is cleared before the server is made unreachable.
        forgetEarlierTests()
        Backend.reachable = false
    }

    @Test
    fun signInFormNeedsEveryFieldAndUnmasksThePassword() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.welcome)
        compose.onNodeWithText(text(R.string.register_action)).assertIsDisplayed()
        // Login needs both username and password. Register also needs the repeated password.
        compose.onNode(button(R.string.login_action)).assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.username)).performTextInput("alice")
        compose.onNode(button(R.string.login_action)).assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.password)).performTextInput("secret1")
        compose.onNode(button(R.string.login_action)).assertIsEnabled()

        val password = compose.onNodeWithText(text(R.string.password))
        // While masked, the field's semantics text differs from what was typed. The show-password
        // toggle makes the two equal.
        assertNotEquals("secret1", password.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        compose.onNodeWithContentDescription(text(R.string.show_password)).performClick()
        assertEquals("secret1", password.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)

        compose.onNodeWithText(text(R.string.register_action)).performClick()
        compose.onNode(button(R.string.register_action)).assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.repeat_password)).performTextInput("secret1")
        compose.onNode(button(R.string.register_action)).assertIsEnabled()
    }

    @Test
    fun cachedRequiredVersionAboveTheAppsShowsTheUpdateScreen() {
        // commit writes synchronously, so the value is stored before the activity reads it at
        // launch. One above this build's version code is enough to demand an update.
        preferences().edit().putInt("android_min_required_version_code", BuildConfig.VERSION_CODE + 1).commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.update_required_title)
        compose.onNode(button(R.string.download_update)).assertIsEnabled()
        // No welcome text exists anywhere, so the update screen takes the place of sign-in.
        compose.onAllNodesWithText(text(R.string.welcome)).assertCountEquals(0)
    }
}
