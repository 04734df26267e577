/*
 * UI tests for the account screens. They drive Compose semantics and also act on the Backend
 * object directly: approving a waiting account, forgetting issued tokens, and asking whether a
 * token is still known. Each test starts from forgetEarlierTests and launches the app inside use.
 * Before each next step, it waits for the expected string resource to appear.
 */
package ru.pelrivex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.pelrivex.stubs.Backend

/** Register, sign in, relaunch, log out and change password, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * The empty rule attaches to whichever activity the test launches itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = forgetEarlierTests()

    /**
     * Fields are replaced, not typed into. Calling this again after a refusal therefore overwrites
     * the earlier input instead of appending to it.
     */
    private fun register(username: String, password: String, confirmation: String) {
        compose.onNodeWithText(text(R.string.username)).performTextReplacement(username)
        compose.onNodeWithText(text(R.string.password)).performTextReplacement(password)
        compose.onNodeWithText(text(R.string.repeat_password)).performTextReplacement(confirmation)
        compose.onNode(button(R.string.register_action)).performClick()
    }

    private fun openSettings() = compose.onNodeWithContentDescription(text(R.string.settings)).performClick()

    /**
     * There are three submissions in order: a username that is already taken, a confirmation that
     * does not match, then a valid request. The valid request leaves the account waiting for
     * approval instead of signing it in.
     */
    @Test
    fun registrationWaitsForApprovalAndRefusalsShowTheirMessages() {
        launchApp().use {
            compose.waitForText(R.string.welcome)
            compose.onNode(tab(R.string.register_action)).performClick()
            register("anna", "secret12", "secret12")
            compose.waitForText(R.string.error_username_registered)
            register("carol", "secret12", "secret13")
            compose.waitForText(R.string.error_passwords_mismatch)
            register("carol", "secret12", "secret12")
            compose.waitForText(R.string.request_received)
            compose.onNodeWithText(text(R.string.pending_message)).assertExists()
            compose.onNode(button(R.string.back_to_login)).performClick()
            compose.waitForText(R.string.welcome)
        }
    }

    /**
     * The account is approved in the backend between the second and third sign-in. The same
     * credentials first get the pending error, then reach the main screen.
     */
    @Test
    fun signInRefusesWrongPasswordAndWaitingAccountThenOpensTheMainScreen() {
        launchApp().use {
            compose.signIn("anna", "wrong-pass")
            compose.waitForText(R.string.error_invalid_credentials)
            compose.signIn("vera", "vera-pass1")
            compose.waitForText(R.string.error_approval_pending)
            Backend.approve("vera")
            compose.signIn("vera", "vera-pass1")
            compose.waitForText(R.string.start_translation)
            listOf(R.string.source_language, R.string.translate_to, R.string.conversation_mode, R.string.mode_two_phones,
                R.string.transcription, R.string.connect_headphones_hint).forEach { compose.onNodeWithText(text(it), substring = true).assertExists() }
            // Right after sign-in, before any choice is made on the main screen, Start is
            // disabled.
            compose.onNode(button(R.string.start_translation)).assertIsNotEnabled()
        }
    }

    /**
     * The second launch reuses the saved session. After the backend forgets every token, the third
     * launch returns to the welcome screen, so the stored token is checked with the server at
     * start-up.
     */
    @Test
    fun relaunchKeepsTheSessionWhileTheServerKnowsTheToken() {
        launchApp().use {
            compose.signIn("anna", "anna-pass1")
            compose.waitForText(R.string.start_translation)
        }
        launchApp().use { compose.waitForText(R.string.start_translation) }
        Backend.forgetTokens()
        launchApp().use { compose.waitForText(R.string.welcome) }
    }

    @Test
    fun logoutFromSettingsEndsTheTokenAtTheServer() {
        launchApp().use {
            compose.signIn("anna", "anna-pass1")
            compose.waitForText(R.string.start_translation)
            // The token is read from the app's preferences under access_token. A missing value
            // becomes an empty string.
            val token = preferences().getString("access_token", "").orEmpty()
            assertTrue(Backend.knowsToken(token))
            openSettings()
            compose.onNodeWithText(text(R.string.logout)).performClick()
            compose.waitForText(R.string.welcome)
            // The token can disappear at the server after the screen has changed, so this step
            // polls instead of asserting once.
            compose.waitFor { !Backend.knowsToken(token) }
        }
    }

    /**
     * A wrong current password is refused and the user stays on the form. The right one changes
     * the password and signs the user out. Afterwards the old password fails and only the new one
     * signs in.
     */
    @Test
    fun changePasswordSignsOutAndOnlyTheNewPasswordWorks() {
        launchApp().use {
            compose.signIn("anna", "anna-pass1")
            compose.waitForText(R.string.start_translation)
            openSettings()
            compose.onNodeWithText(text(R.string.change_password)).performClick()
            compose.onNodeWithText(text(R.string.current_password)).performTextReplacement("not-my-pass")
            compose.onNodeWithText(text(R.string.new_password)).performTextReplacement("anna-pass2")
            compose.onNodeWithText(text(R.string.repeat_password)).performTextReplacement("anna-pass2")
            compose.onNodeWithText(text(R.string.save_password)).performClick()
            compose.waitForText(R.string.error_current_password)
            compose.onNodeWithText(text(R.string.current_password)).performTextReplacement("anna-pass1")
            compose.onNodeWithText(text(R.string.save_password)).performClick()
            compose.waitForText(R.string.password_changed_login_again)
            compose.onNodeWithText(text(R.string.welcome)).assertExists()
            compose.signIn("anna", "anna-pass1")
            compose.waitForText(R.string.error_invalid_credentials)
            compose.signIn("anna", "anna-pass2")
            compose.waitForText(R.string.start_translation)
        }
    }
}
