/*
 * Turns a stream of recognized speech fragments into sentence-sized chunks. addStable drops a
 * fragment that repeats the previous one, merges the rest into a pending buffer with repeated
 * words removed, and then cuts chunks off its front at punctuation, length, word-count, timing or
 * speechFinal limits. flush empties the buffer at hard boundaries. preview shows the buffer merged
 * with an interim fragment without changing any state. Each cut resets the accumulated duration.
 */
package ru.pelrivex.app.network

class TranscriptChunker {
    private val pending = StringBuilder()
    private var stableDurationSeconds = 0.0
    private var lastStableKey = ""

    fun addStable(text: String, durationSeconds: Double, speechFinal: Boolean): List<String> {
        val normalized = normalize(text)
        if (normalized.isEmpty()) return emptyList()
        val key = normalizeForDedupe(normalized)
        // Only the immediately previous stable fragment is compared, ignoring case, so a repeat
        // that follows a different fragment is merged again.
        if (key == lastStableKey) return emptyList()
        lastStableKey = key

        append(normalized)
        // Negative durations count as zero, and take resets the total to zero after every cut.
        stableDurationSeconds += durationSeconds.coerceAtLeast(0.0)

        val output = mutableListOf<String>()
        while (pending.isNotEmpty()) {
            // One call can return several chunks. Later passes see a zero duration, so only
            // punctuation, length, word count or speechFinal can cut again.
            val boundary = findBoundary(speechFinal) ?: break
            output += take(boundary)
        }
        return output
    }

    fun flush(): List<String> {
        val output = mutableListOf<String>()
        while (pending.isNotEmpty()) {
            // A non-empty buffer is always cut by at least eight characters, so this loop ends.
            output += take(findHardBoundary())
        }
        return output
    }

    fun preview(interim: String): String = mergeWithOverlap(pending.toString().trim(), normalize(interim))

    private fun findBoundary(speechFinal: Boolean): Int? {
        val value = pending.toString()
        punctuationBoundary(value)?.let { return it }

        // This is reached only when no punctuation mark sits between index 8 and index 220.
        if (value.length >= MAX_CHARACTERS) return findHardBoundary()

        val words = wordCount(value)
        val stableEnough = stableDurationSeconds >= MAX_STABLE_SECONDS && words >= MIN_WORDS
        val providerBoundary = speechFinal && words >= MIN_SPEECH_FINAL_WORDS && value.length >= MIN_SPEECH_FINAL_CHARACTERS
        // Each of these three cases emits the whole buffer as one chunk.
        if (words >= MAX_WORDS || stableEnough || providerBoundary) return value.length

        return null
    }

    private fun punctuationBoundary(value: String): Int? {
        val searchLength = minOf(value.length, MAX_CHARACTERS)
        // Marks before index 8 are ignored, and the cut includes the mark. For "Okay then. More",
        // the '.' is at index 9, so the cut is at 10.
        for (index in MIN_CHARACTERS until searchLength) {
            if (value[index] in SENTENCE_BOUNDARIES) return index + 1
        }
        return null
    }

    private fun findHardBoundary(): Int {
        if (pending.length <= MAX_CHARACTERS) return pending.length
        // The search runs backward from index 220, and take later strips the space at the cut.
        val lastSpace = pending.lastIndexOf(" ", MAX_CHARACTERS)
        // When the only space is before index 8, or there is no space, the text is cut mid-word at
        // 220.
        return if (lastSpace >= MIN_CHARACTERS) lastSpace else MAX_CHARACTERS
    }

    private fun take(boundary: Int): String {
        val value = pending.substring(0, boundary).trim()
        pending.delete(0, boundary)
        // Stripping leading whitespace keeps the next chunk and the punctuation indices aligned
        // with real text.
        while (pending.isNotEmpty() && pending.first().isWhitespace()) {
            pending.deleteCharAt(0)
        }
        stableDurationSeconds = 0.0
        return value
    }

    private fun append(text: String) {
        val normalized = normalize(text)
        if (normalized.isEmpty()) return
        val current = pending.toString()
        val merged = mergeWithOverlap(current, normalized)
        pending.clear()
        pending.append(merged)
    }

    private fun wordCount(value: String) = value.trim().split(WHITESPACE).count { it.isNotEmpty() }

    private fun normalize(value: String): String = value.replace(WHITESPACE, " ").trim()

    private fun normalizeForDedupe(value: String): String = normalize(value).lowercase()

    // Joins two fragments, dropping the longest repeated run of words where the end of the left meets the start of the right.
    private fun mergeWithOverlap(left: String, right: String): String {
        val cleanLeft = normalize(left)
        val cleanRight = normalize(right)
        if (cleanLeft.isEmpty()) return cleanRight
        if (cleanRight.isEmpty()) return cleanLeft

        val leftLower = cleanLeft.lowercase()
        val rightLower = cleanRight.lowercase()
        // The right side is already contained, as whole words, at the end of the left, so nothing
        // new is appended.
        if (leftLower == rightLower || leftLower.endsWith(" $rightLower")) return cleanLeft
        // The right side already begins with the whole left, so the right side replaces it.
        if (rightLower.startsWith("$leftLower ")) return cleanRight

        val leftWords = cleanLeft.split(WHITESPACE).filter { it.isNotEmpty() }
        val rightWords = cleanRight.split(WHITESPACE).filter { it.isNotEmpty() }
        val maxOverlap = minOf(leftWords.size, rightWords.size, MAX_OVERLAP_WORDS)
        // The longest overlap is tried first. For "we went to the" and "to the store", 3 words
        // fail and 2 words match, giving "we went to the store" with the left side's casing.
        for (overlap in maxOverlap downTo 1) {
            val leftTail = leftWords.takeLast(overlap).joinToString(" ").lowercase()
            val rightHead = rightWords.take(overlap).joinToString(" ").lowercase()
            if (leftTail == rightHead) {
                return (leftWords + rightWords.drop(overlap)).joinToString(" ")
            }
        }
        return "$cleanLeft $cleanRight"
    }

    private companion object {
        const val MIN_WORDS = 5
        const val MAX_WORDS = 22
        const val MIN_SPEECH_FINAL_WORDS = 4
        const val MIN_CHARACTERS = 8
        const val MAX_CHARACTERS = 220
        const val MIN_SPEECH_FINAL_CHARACTERS = 18
        const val MAX_STABLE_SECONDS = 2.8
        const val MAX_OVERLAP_WORDS = 12
        val SENTENCE_BOUNDARIES = setOf('.', '!', '?', ';', ':', '\u3002', '\uFF01', '\uFF1F')
        val WHITESPACE = Regex("\\s+")
    }
}
