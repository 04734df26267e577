/*
 * Guesses a transcript's language among the candidates: Cyrillic picks Russian, then Vietnamese
 * diacritics or markers, then English markers, else the only Latin candidate left.
 */
package ru.pelrivex.app.model

import java.util.Locale

/**
 * Detects the spoken language of a transcript using script and
 * high-frequency language markers.
 */
object TranscriptLanguageRouter {
    private val russianRegex = Regex("[А-Яа-яЁё]")
    private val vietnameseToneRegex = Regex("[ăâđêôơưĂÂĐÊÔƠƯáàảãạấầẩẫậắằẳẵặéèẻẽẹếềểễệíìỉĩịóòỏõọốồổỗộớờởỡợúùủũụứừửữựýỳỷỹỵÁÀẢÃẠẤẦẨẪẬẮẰẲẴẶÉÈẺẼẸẾỀỂỄỆÍÌỈĨỊÓÒỎÕỌỐỒỔỖỘỚỜỞỠỢÚÙỦŨỤỨỪỬỮỰÝỲỶỸỴ]")

    /**
     * Unaccented spellings, so transcripts without diacritics can still score as Vietnamese.
     */
    private val vietnameseMarkers = setOf(
        "anh", "ban", "biet", "cam", "chao", "cho", "cua", "khong",
        "la", "mot", "nghe", "noi", "toi", "viet", "xin",
    )
    private val englishMarkers = setOf(
        "am", "and", "are", "can", "clear", "clearly", "hello",
        "hear", "i", "is", "it", "language", "listen", "my", "no",
        "please", "speak", "that", "the", "this", "they",
        "translation", "we", "yes", "you",
    )

    fun detect(text: String, candidates: Set<AppLanguage>): AppLanguage? {
        val normalized = text.trim()
        // Blank text gives null before any candidate is checked.
        if (normalized.isBlank()) return null

        // Cyrillic script is a stronger signal than Latin-language scoring,
        // so it is checked first.
        if (AppLanguage.RU in candidates && russianRegex.containsMatchIn(normalized)) {
            return AppLanguage.RU
        }

        // Anything outside Latin and Vietnamese letters separates words, so "Hello, it's me" gives
        // hello, it, s, me.
        val words = normalized
            .lowercase(Locale.ROOT)
            .split(Regex("[^a-zăâđêôơưáàảãạấầẩẫậắằẳẵặéèẻẽẹếềểễệíìỉĩịóòỏõọốồổỗộớờởỡợúùủũụứừửữựýỳỷỹỵ]+"))
            .filter { it.isNotBlank() }

        if (AppLanguage.VI in candidates) {
            val stopwordHits = words.count { it in vietnameseMarkers }
            // One diacritic suffices; unaccented text needs two markers, as "xin chao" does.
            if (vietnameseToneRegex.containsMatchIn(normalized) || stopwordHits >= 2) return AppLanguage.VI
        }

        if (AppLanguage.EN in candidates) {
            val englishHits = words.count { it in englishMarkers }
            // "yes please" scores 2 and returns EN; "hello" alone falls through.
            if (englishHits >= 2) return AppLanguage.EN
        }

        return when {
            // Fallback when nothing matched: the sole Latin candidate wins; both or neither give
            // null.
            AppLanguage.EN in candidates && AppLanguage.VI !in candidates -> AppLanguage.EN
            AppLanguage.VI in candidates && AppLanguage.EN !in candidates -> AppLanguage.VI
            else -> null
        }
    }
}
