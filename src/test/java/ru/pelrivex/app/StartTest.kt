/*
 * Launches the app from a reset state, prints every visible text of the sign-in screen in tree
 * order, and saves a PNG of the window. The test passes only if the welcome, username and password
 * texts appear and the picture holds more than 20 distinct colours.
 */
package ru.pelrivex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity, prints the screen's visible text and
 * writes the screen to target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The walk is depth first, with a node's own text, then its editable text, ahead of its
     * children's, and blank strings are skipped.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "), node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            .filter(String::isNotBlank) + node.children.flatMap(::texts)

    @Test
    fun startPrintsAndDrawsTheSignInScreen() {
        // Without this reset, a static view model factory from an earlier test in the same JVM
        // would carry over.
        forgetEarlierTests()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.welcome)
        // Using the unmerged tree keeps the field labels as separate nodes, so they appear in the
        // list.
        val shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println(shown.joinToString("\n"))
        val png = File("target/start-screen.png")
        var colours = 0
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // NATIVE graphics mode makes this draw real pixels into the bitmap.
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // The count is set inside onActivity and read after it returns.
            colours = pixels.distinct().size
        }
        println("Screen written to ${png.absolutePath}")
        assertTrue(shown.containsAll(listOf(text(R.string.welcome), text(R.string.username), text(R.string.password))))
        // A blank or single-colour window would give only a few colours, so more than 20 shows
        // that the screen was drawn.
        assertTrue("the screen is drawn", colours > 20)
    }
}
