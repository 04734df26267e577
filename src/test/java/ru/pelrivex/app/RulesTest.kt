/*
 * Checks, with fixed inputs and no screen, the rules that sessions and pairing rely on: transcript
 * chunking, language detection, invite parsing, the room's primary action, direction ids and the
 * auto-stop guard. Each test asserts outputs one case at a time. The auto-stop test moves
 * Robolectric's system clock by exact amounts, so its timing is checked without waiting.
 */
package ru.pelrivex.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import ru.pelrivex.app.model.AppLanguage.EN
import ru.pelrivex.app.model.AppLanguage.RU
import ru.pelrivex.app.model.AppLanguage.VI
import ru.pelrivex.app.model.Direction
import ru.pelrivex.app.model.PhoneInvitePayload
import ru.pelrivex.app.model.PhoneRoomPrimaryAction
import ru.pelrivex.app.model.TranscriptLanguageRouter
import ru.pelrivex.app.network.TranscriptChunker

/** The rules the sessions and the pairing rest on. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun chunkerCutsAtSentenceEndsAndSpeechEndsAndMergesOverlaps() {
        // One chunker keeps pending text across calls, so the assertions below depend on their
        // order.
        val chunker = TranscriptChunker()
        // Only the words up to the full stop come out, and "How" stays pending.
        assertEquals(listOf("Hello there my friend."), chunker.addStable("Hello there my friend. How", 1.0, false))
        // The new "how" repeats the pending "How", case aside, so it is merged and nothing is
        // emitted.
        assertEquals(emptyList<String>(), chunker.addStable("how", 0.5, false))
        // Flush gives a single "How", which shows that the overlap was not doubled.
        assertEquals(listOf("How"), chunker.flush())
        // A full stop within the first eight characters is no cut.
        assertEquals(emptyList<String>(), chunker.addStable("Hi. we went to the", 0.2, false))
        // Preview joins the pending text with the new words and merges the shared "to the",
        // without emitting anything.
        assertEquals("Hi. we went to the store", chunker.preview("to the store"))
        // When the third argument is true, the whole pending text comes out even though it has no
        // sentence end.
        assertEquals(listOf("Hi. we went to the store today"), chunker.addStable("to the store today", 0.2, true))
        // Here a true third argument with three words emits nothing, and the words stay pending.
        assertEquals(emptyList<String>(), chunker.addStable("one two three", 0.2, true))
        // The call with 3.0 emits the held words together with the new ones as one chunk.
        assertEquals(listOf("one two three four five six"), chunker.addStable("four five six", 3.0, false))
    }

    @Test
    fun languageRouterTrustsScriptAndMarkersThenTheOnlyCandidateLeft() {
        // Cyrillic outweighs the English words in the same text.
        assertEquals(RU, TranscriptLanguageRouter.detect("Привет, hello you", setOf(RU, EN)))
        // The words alone pick VI, with no diacritics.
        assertEquals(VI, TranscriptLanguageRouter.detect("xin chao", setOf(VI, EN)))
        assertEquals(VI, TranscriptLanguageRouter.detect("Tôi", setOf(VI, RU)))
        assertEquals(EN, TranscriptLanguageRouter.detect("this is clear", setOf(EN, VI)))
        assertNull(TranscriptLanguageRouter.detect("hello", setOf(EN, VI)))
        // "hello" is null against VI but EN against RU, because no Cyrillic leaves EN as the only
        // candidate.
        assertEquals(EN, TranscriptLanguageRouter.detect("hello", setOf(EN, RU)))
        assertNull(TranscriptLanguageRouter.detect("  ", setOf(EN, RU)))
    }

    @Test
    fun invitePayloadTakesTheTokenOfAnInviteLinkOrABareToken() {
        assertEquals("abc123XYZ", PhoneInvitePayload.tokenFrom("https://invite.example/pair/abc123XYZ?from=qr"))
        // Spaces are trimmed, plain http is accepted, and underscores and hyphens are part of the
        // token.
        assertEquals("abc_12-3", PhoneInvitePayload.tokenFrom(" http://invite.example/pair/abc_12-3 "))
        assertEquals("abcdef", PhoneInvitePayload.tokenFrom("abcdef"))
        // A three-character token is refused, while the six-character bare token above is
        // accepted.
        assertNull(PhoneInvitePayload.tokenFrom("https://invite.example/pair/abc"))
        // A link on another host gives null.
        assertNull(PhoneInvitePayload.tokenFrom("https://other.example/pair/abcdef123"))
    }

    @Test
    fun roomActionStopsFirstThenConnectsThenWaitsThenStarts() {
        // When the fourth flag is true, the result is STOP.
        assertEquals(PhoneRoomPrimaryAction.STOP, PhoneRoomPrimaryAction.from(false, false, true, true))
        assertEquals(PhoneRoomPrimaryAction.CONNECT_PHONE, PhoneRoomPrimaryAction.from(false, false, true, false))
        // Setting the second flag to true turns CONNECT_PHONE into WAITING_PEER, and clearing the
        // third then gives START.
        assertEquals(PhoneRoomPrimaryAction.WAITING_PEER, PhoneRoomPrimaryAction.from(false, true, true, false))
        assertEquals(PhoneRoomPrimaryAction.START, PhoneRoomPrimaryAction.from(false, true, false, false))
        assertEquals(Direction.EN_RU, Direction.fromId("en-ru"))
        assertNull(Direction.fromId("ru-ru"))
        // Building a direction from a language to itself throws.
        assertTrue(runCatching { Direction.fromLanguages(RU, RU) }.isFailure)
    }

    @Test
    fun autoStopCountsOnlyLoudAudioAndWordsAsActivity() {
        val guard = SessionAutoStopGuard()
        // Every odd byte is 0x10 and every even byte is zero. The all-zero array used later is the
        // quiet counterpart.
        val loud = ByteArray(640) { if (it % 2 == 1) 0x10 else 0 }
        guard.start()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59))
        guard.onAudioChunk(loud)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59))
        // 118 s have passed since start, but only 59 s since the loud chunk, so the guard holds.
        assertFalse(guard.shouldStop())
        // A zeroed chunk and text made only of punctuation do not count as activity.
        guard.onAudioChunk(ByteArray(640))
        guard.onMeaningfulText("…?")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // One more second makes 60 s since the loud chunk, which is past the limit.
        assertTrue(guard.shouldStop())
        guard.onMeaningfulText("ok")
        // A real word counts as activity and clears the stop.
        assertFalse(guard.shouldStop())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        guard.stop()
        // After stop, the guard stays quiet even once another 60 s have passed.
        assertFalse(guard.shouldStop())
    }
}
