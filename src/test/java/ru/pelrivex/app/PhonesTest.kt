/*
 * Tests two-phones mode by pairing the launched activity with a second MainViewModel. That view
 * model is built on a wrapping Application whose preference file names get a "second-" prefix, so
 * each phone keeps its own session and settings. Before every test, setUp installs the test audio
 * devices, signs the second view model in and switches it to two-phones mode. tearDown clears its
 * ViewModelStore. Phones pair either by room code or by photographing this phone's QR code and
 * feeding the picture to the other side's QrCodeAnalyzer.
 */
package ru.pelrivex.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.pelrivex.app.model.AuthStatus
import ru.pelrivex.app.model.ConversationMode
import ru.pelrivex.app.model.Direction
import ru.pelrivex.app.model.SessionPhase
import ru.pelrivex.stubs.Backend

/** Two phones: this activity's, and a second app's view model with its own preferences and client id. */
@RunWith(AndroidJUnit4::class)
class PhonesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The second phone's app: the same app, keeping its preferences apart. */
    private class SecondPhone(base: Application) : Application() {
        init {
            // The wrapper takes the running test application's context as its base, so everything
            // except preference names resolves through it.
            attachBaseContext(base)
        }

        // For example, "pelrivex" opens "second-pelrivex", so both phones can use the same name
        // without sharing data.
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("second-$name", mode)
    }

    private val store = ViewModelStore()
    private lateinit var peer: MainViewModel

    @Before
    fun setUp() {
        forgetEarlierTests()
        installDevices()
        val application = SecondPhone(ApplicationProvider.getApplicationContext())
        // The file is cleared before the view model is created, so the second phone starts signed
        // out whatever an earlier test left there.
        application.getSharedPreferences("pelrivex", Context.MODE_PRIVATE).edit().clear().commit()
        peer = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(application))[MainViewModel::class.java]
        // Login is sent only after the view model has finished starting and reports SIGNED_OUT.
        // The setup then waits for APPROVED.
        compose.waitFor { peer.state.value.authStatus == AuthStatus.SIGNED_OUT }
        peer.login("boris", "boris-pass1")
        peer.setConversationMode(ConversationMode.TWO_PHONES)
        compose.waitFor { peer.state.value.authStatus == AuthStatus.APPROVED }
    }

    /**
     * Clearing the store ends the second view model after each test.
     */
    @After
    fun tearDown() = store.clear()

    /**
     * Signs this phone in and selects two-phones mode. also returns the scenario so the caller can
     * use it.
     */
    private fun twoPhones(): ActivityScenario<MainActivity> = launchApp().also {
        compose.signIn("anna", "anna-pass1")
        compose.waitForText(R.string.start_translation)
        compose.onNodeWithText(text(R.string.mode_two_phones)).performClick()
    }

    /** This phone shows its invite; the picture of its QR code, as the other phone's camera would see it. */
    private fun showQr(): Bitmap {
        compose.onNode(button(R.string.phone_room_connect_phone)).performClick()
        compose.onNodeWithText(text(R.string.phone_pair_show_qr)).performClick()
        // Polls for a node with the QR description first, because onNodeWithContentDescription
        // fails if the node does not exist yet.
        compose.waitFor { compose.onAllNodes(hasContentDescription(text(R.string.qr_code))).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNodeWithContentDescription(text(R.string.qr_code)).fetchSemanticsNode()
        // The node's whole root view is drawn into a bitmap, then cropped to the node's bounds in
        // root coordinates. What remains is only the QR picture.
        val view = (node.root as ViewRootForTest).view
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val bounds = node.boundsInRoot
        return Bitmap.createBitmap(screen, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
    }

    private fun decode(picture: Bitmap): String {
        // ZXing reads packed ARGB pixels and binarizes them before decoding. If no code is found,
        // decode throws.
        val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text
    }

    /** A camera frame of the picture: its luminance as the Y plane of a YUV image. */
    private fun frame(picture: Bitmap): ImageProxy = object : ImageProxy {
        // The Y value of each pixel is the mean of red, green and blue, taken row by row. White
        // gives 255, which is stored as the byte -1.
        private val luminance = ByteArray(picture.width * picture.height) { index ->
            val pixel = picture.getPixel(index % picture.width, index / picture.width)
            ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3).toByte()
        }
        private val plane = object : ImageProxy.PlaneProxy {
            // The row stride equals the width and the pixel stride is 1: the plane is packed with
            // no padding.
            override fun getRowStride() = picture.width
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }

        override fun close() = Unit
        override fun getCropRect() = Rect(0, 0, picture.width, picture.height)
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = picture.height
        override fun getWidth() = picture.width
        // Only the Y plane is supplied.
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
        // The test fails if the analyzer reads the image info.
        override fun getImageInfo(): ImageInfo = error("not used by the analyzer")
        override fun getImage(): Image? = null
    }

    /**
     * This phone creates a room and the peer joins with the code in lower case. The helper then
     * waits until both phones see the other online and may start.
     */
    private fun pairByRoomCode(scenario: ActivityScenario<MainActivity>) {
        val phone = scenario.viewModel()
        phone.createPhoneRoom()
        compose.waitFor { phone.state.value.phoneRoomCode.isNotBlank() }
        peer.setPhoneRoomJoinCode(phone.state.value.phoneRoomCode.lowercase())
        peer.joinPhoneRoom()
        compose.waitFor { listOf(phone, peer).all { it.state.value.phoneRoomPeerOnline && it.state.value.phoneRoomCanStart } }
    }

    /**
     * The QR code must carry the invite URL from this phone's state. The backend keeps the invite
     * token open until Close is pressed.
     */
    @Test
    fun showQrDrawsTheInviteUrlAndClosingCancelsTheInvite() {
        twoPhones().use { scenario ->
            val url = decode(showQr())
            val invite = scenario.viewModel().state.value
            assertEquals(invite.phoneInviteUrl, url)
            assertTrue(Backend.inviteOpen(invite.phoneInviteToken))
            compose.onNodeWithText(text(R.string.close)).performClick()
            compose.waitFor { !Backend.inviteOpen(invite.phoneInviteToken) }
        }
    }

    /**
     * Scanning joins the inviter's room. The inviter keeps VI_EN and the scanner takes the
     * mirrored EN_VI. After the activity closes, a QR code for an unrelated address is refused
     * with the invalid-QR error in the peer's state.
     */
    @Test
    fun scanningTheQrJoinsTheRoomWithTheInvitersDirectionAndAForeignQrIsRefused() {
        twoPhones().use { scenario ->
            val picture = showQr()
            QrCodeAnalyzer(peer::consumePhoneInvite).analyze(frame(picture))
            compose.waitForText(R.string.phone_room_ready)
            compose.onNode(button(R.string.phone_room_start)).assertExists()
            assertTrue(peer.state.value.phoneRoomPeerOnline)
            assertEquals(scenario.viewModel().state.value.phoneRoomCode, peer.state.value.phoneRoomCode)
            assertEquals(Direction.VI_EN, scenario.viewModel().state.value.direction)
            assertEquals(Direction.EN_VI, peer.state.value.direction)
        }
        // The BitMatrix is indexed [x, y], so index % 300 is the column and index / 300 the row of
        // each module drawn into the 300 by 300 bitmap.
        val foreign = QRCodeWriter().encode("https://example.org/not-an-invite", BarcodeFormat.QR_CODE, 300, 300)
        val picture = Bitmap.createBitmap(IntArray(300 * 300) { if (foreign[it % 300, it / 300]) Color.BLACK else Color.WHITE }, 300, 300, Bitmap.Config.ARGB_8888)
        QrCodeAnalyzer(peer::consumePhoneInvite).analyze(frame(picture))
        assertEquals(text(R.string.phone_pair_invalid_qr), peer.state.value.error)
    }

    /**
     * This phone presses Start and waits. The peer accepts through its primary action, and then
     * both phones listen.
     */
    @Test
    fun startOnOnePhoneAndAcceptOnTheOtherTranslateAcrossAndStopBoth() {
        twoPhones().use { scenario ->
            pairByRoomCode(scenario)
            compose.onNode(button(R.string.phone_room_start)).performClick()
            compose.waitForText(R.string.phone_room_waiting_start)
            compose.waitFor { peer.state.value.phoneRoomReadyByPeer }
            peer.handlePrimaryAction()
            val phone = scenario.viewModel()
            compose.waitFor { listOf(phone, peer).all { it.state.value.sessionPhase == SessionPhase.LISTENING } }
            assertTrue(phone.state.value.phoneRoomTranslating && peer.state.value.phoneRoomTranslating)
            // This phone hears Vietnamese; its translation plays on the other phone only.
            Microphone.say(hertz = 700, ms = 400)
            // The test waits until the PCM handed to the speakers totals at least 400 × 48 =
            // 19,200 bytes.
            compose.waitFor { Speaker.played.sumOf { it.pcm.size } >= 400 * 48 }
            // Stopping on the peer alone must bring this phone back to idle, end its translating
            // flag and show Start again.
            peer.stop()
            compose.waitFor { phone.state.value.sessionPhase == SessionPhase.IDLE && !phone.state.value.phoneRoomTranslating }
            compose.waitForText(R.string.phone_room_start)
        }
    }

    /**
     * Dropping this activity to CREATED makes it go offline for the peer while it keeps its room
     * code. Resuming rejoins the same room. A swap on this phone then reaches the peer through the
     * room, which takes the mirrored direction.
     */
    @Test
    fun backgroundKeepsThePairingAndReturningRejoinsAndSwapsGoThroughTheRoom() {
        twoPhones().use { scenario ->
            pairByRoomCode(scenario)
            val phone = scenario.viewModel()
            val room = phone.state.value.phoneRoomCode
            scenario.moveToState(Lifecycle.State.CREATED)
            compose.waitFor { !peer.state.value.phoneRoomPeerOnline }
            assertEquals(room, phone.state.value.phoneRoomCode)
            assertFalse(phone.state.value.phoneRoomPeerOnline)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitFor { peer.state.value.phoneRoomPeerOnline && phone.state.value.phoneRoomPeerOnline }
            assertEquals(room, phone.state.value.phoneRoomCode)
            compose.onNodeWithText(text(R.string.swap_languages)).performClick()
            compose.waitFor { phone.state.value.direction == Direction.EN_VI && peer.state.value.direction == Direction.VI_EN }
        }
    }
}
