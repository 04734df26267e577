/*
 * Pairs a source and target language under a string id; the six entries cover every ordered pair
 * of the three languages.
 */
package ru.pelrivex.app.model

enum class Direction(
    val id: String,
    val source: AppLanguage,
    val target: AppLanguage,
) {
    VI_RU("vi-ru", AppLanguage.VI, AppLanguage.RU),
    RU_VI("ru-vi", AppLanguage.RU, AppLanguage.VI),
    VI_EN("vi-en", AppLanguage.VI, AppLanguage.EN),
    EN_VI("en-vi", AppLanguage.EN, AppLanguage.VI),
    RU_EN("ru-en", AppLanguage.RU, AppLanguage.EN),
    EN_RU("en-ru", AppLanguage.EN, AppLanguage.RU);

    val sourceLanguage: String get() = source.code
    val targetLanguage: String get() = target.code

    val usesGeminiLive: Boolean get() = true

    companion object {
        /**
         * Null or unknown ids give null.
         */
        fun fromId(id: String?): Direction? = entries.firstOrNull { it.id == id }

        fun fromLanguages(source: AppLanguage, target: AppLanguage): Direction {
            // Equal languages throw here; any unequal pair has an entry, so the following first
            // call always finds one.
            require(source != target)
            return entries.first { it.source == source && it.target == target }
        }
    }
}
