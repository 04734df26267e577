/*
 * Three supported languages, each carrying the short code other types read.
 */
package ru.pelrivex.app.model

enum class AppLanguage(val code: String) {
    RU("ru"),
    EN("en"),
    VI("vi"),
}
