/*
 * UI tests for the forced update, the share sheet, and settings kept across relaunches. Every test
 * except the forced-update one signs in through the UI. The forced-update test instead points the
 * backend at a rewritten settings file before launch. Intents the app starts are read back from
 * Robolectric's shadow application, one per nextStartedActivity call, in the order they were
 * started.
 */
package ru.pelrivex.app

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.pelrivex.stubs.Backend

/** The forced update, sharing, and the settings and selectors that outlive a relaunch. */
@RunWith(AndroidJUnit4::class)
class AppSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = forgetEarlierTests()

    /**
     * Takes the next intent the app passed to startActivity, as Robolectric recorded it.
     */
    private fun nextStartedActivity(): Intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    private fun signedIn() {
        compose.signIn("anna", "anna-pass1")
        compose.waitForText(R.string.start_translation)
    }

    @Test
    fun requiredVersionAboveTheAppsForcesTheUpdateDownload() {
        // The settings come from the checked-in stubs file. The update section gets a minimum
        // version of 31, which the test expects to be above this build's version code, plus a
        // download address. The result is saved to a temp file that the backend serves instead.
        val settings = JSONObject(File("stubs/settings.json").readText())
        settings.getJSONObject("android_update").put("min_required_version_code", 31).put("download_url", "https://downloads.example/app-31.apk")
        Backend.settingsFile = File.createTempFile("settings", ".json").apply { writeText(settings.toString()) }
        launchApp().use {
            compose.waitForText(R.string.update_required_title)
            compose.onNode(button(R.string.download_update)).performClick()
            // The download button hands the address to ACTION_VIEW.
            val intent = nextStartedActivity()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://downloads.example/app-31.apk", intent.dataString)
        }
    }

    @Test
    fun shareSendsTheShareMessageThroughAChooser() {
        launchApp().use {
            signedIn()
            compose.onNodeWithContentDescription(text(R.string.share)).performClick()
            compose.waitForText(R.string.share_message_en)
            compose.onNode(button(R.string.share)).performClick()
            // Sharing goes through a chooser that wraps an ACTION_SEND intent. That intent's text
            // must equal the English share message shown in the dialog.
            val chooser = nextStartedActivity()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The untyped getParcelableExtra is deprecated on newer APIs but still returns the
            // wrapped intent.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(text(R.string.share_message_en), send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun settingsAndLanguagePicksOutliveARelaunch() {
        // The slider is the one node that carries progress range info.
        val slider = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // Each language label appears once per row: index 0 is the source row and index 1 the
        // target row.
        fun chip(label: Int, row: Int) = compose.onAllNodesWithText(text(label))[row]
        launchApp().use {
            signedIn()
            // Vietnamese to English at first; a source equal to the target swaps them.
            chip(R.string.language_en, 0).performClick()
            chip(R.string.language_en, 0).assertIsSelected()
            chip(R.string.language_vi, 1).assertIsSelected()
            // A target equal to the source moves the source away: English gives way to Vietnamese.
            chip(R.string.language_en, 1).performClick()
            chip(R.string.language_vi, 0).assertIsSelected()
            // The swap makes English the source and Vietnamese the target. Russian is then picked
            // as the target, giving English to Russian, which the relaunch must still show.
            compose.onNodeWithText(text(R.string.swap_languages)).performClick()
            chip(R.string.language_ru, 1).performClick()
            compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
            compose.onNodeWithText(text(R.string.theme_night)).performClick()
            // This is the only toggle on the settings screen. After the relaunch it must be off
            // and transcription must show as disabled.
            compose.onNode(isToggleable()).performClick()
            // The range is 16 to 40 with 11 steps, which gives positions 2 apart, so 30 is the
            // position 16 + 7 × 2.
            compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
            // The mode label appears more than once, so the last match is clicked.
            compose.onAllNodesWithText(text(R.string.mode_two_speakers)).onLast().performClick()
        }
        launchApp().use {
            compose.waitForText(R.string.transcription_disabled_status)
            chip(R.string.language_en, 0).assertIsSelected()
            chip(R.string.language_ru, 1).assertIsSelected()
            // Two-speakers mode chosen in settings shows the left-ear label on the main screen.
            compose.onNodeWithText(text(R.string.left_ear)).assertExists()
            compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
            compose.onNodeWithText(text(R.string.theme_night)).assertIsSelected()
            compose.onNode(isToggleable()).assertIsOff()
            compose.onNode(slider).assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(30f, 16f..40f, 11)))
            compose.onAllNodesWithText(text(R.string.mode_two_speakers)).onLast().assertIsSelected()
        }
    }
}
