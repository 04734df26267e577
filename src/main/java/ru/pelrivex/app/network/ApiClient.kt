/*
 * Wraps the service's JSON HTTP API for the app: login and registration, speech and live tokens,
 * phone rooms and invites, usage metrics, server config and a health probe. Authenticated calls
 * build their request with authenticatedRequest, POST calls go through postJson, and every call
 * except healthReady is parsed in executeJson. executeJson turns a non-2xx reply into an
 * IllegalStateException whose message is "api_error:" plus the server's detail, which errorMessage
 * later maps to a string resource. Every call blocks on one shared OkHttpClient, so callers must
 * run them off Android's main thread.
 */
package ru.pelrivex.app.network

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.pelrivex.app.BuildConfig
import ru.pelrivex.app.R

class ApiClient {
    data class LiveToken(val accessToken: String, val model: String)
    data class PhoneInvite(val inviteToken: String, val roomId: String, val inviteUrl: String, val expiresAt: Double)
    data class PhoneInviteJoin(val roomId: String, val direction: String)
    data class LoginResult(val accessToken: String, val username: String)
    data class DirectionRoute(val pipeline: String, val sttModelId: String, val modelId: String, val ttsProvider: String)
    data class AndroidUpdate(
        val latestVersionCode: Int,
        val latestVersionName: String,
        val minRequiredVersionCode: Int,
        val downloadUrl: String,
    )

    /**
     * Shared by every call here. pingInterval makes the client send keep-alive pings every 20
     * seconds on HTTP/2 and web socket connections it opens.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // 0 = без лимита на чтение.
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * No token is passed, so postJson's default of "" leaves out the Authorization header. A reply
     * without user.username throws a JSONException even on success.
     */
    fun login(username: String, password: String): LoginResult {
        val body = JSONObject().put("username", username).put("password", password)
        val response = postJson("/api/v1/auth/login", body)
        return LoginResult(
            accessToken = response.getString("access_token"),
            username = response.getJSONObject("user").getString("username"),
        )
    }

    fun currentUser(accessToken: String): String {
        // A rejected token comes back as a non-2xx reply and is thrown as an api_error from
        // executeJson.
        val request = authenticatedRequest("$BASE_URL/api/v1/auth/me", accessToken).get().build()
        return executeJson(request).getString("username")
    }

    fun changePassword(
        accessToken: String,
        currentPassword: String,
        newPassword: String,
        newPasswordConfirm: String,
    ) {
        val body = JSONObject()
            .put("current_password", currentPassword)
            .put("new_password", newPassword)
            .put("new_password_confirm", newPasswordConfirm)
        // The reply body is ignored, so success just means no exception was thrown.
        postJson("/api/v1/auth/change-password", body, accessToken)
    }

    fun logout(accessToken: String) {
        // runCatching swallows every failure, including network errors and api_error replies, so
        // logout never throws.
        runCatching { postJson("/api/v1/auth/logout", JSONObject(), accessToken) }
    }

    fun register(username: String, password: String, passwordConfirm: String) {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("password_confirm", passwordConfirm)
        // Nothing is returned. Refusals such as a taken login arrive as api_error messages that
        // errorMessage can translate.
        postJson("/api/v1/auth/register", body)
    }

    /** Возвращает (токен, секунд до истечения). */
    fun getDeepgramToken(accessToken: String): Pair<String, Int> {
        val response = postJson("/api/v1/stt/token", JSONObject(), accessToken)
        // Both fields are required. A missing access_token or expires_in throws a JSONException.
        return response.getString("access_token") to response.getInt("expires_in")
    }

    fun getLiveToken(
        direction: String,
        targetLanguage: String,
        transcriptEnabled: Boolean,
        accessToken: String,
    ): LiveToken {
        val body = JSONObject()
            .put("direction", direction)
            .put("target_language", targetLanguage)
            .put("transcript_enabled", transcriptEnabled)
        val response = postJson("/api/v1/live/token", body, accessToken)
        return LiveToken(response.getString("access_token"), response.getString("model"))
    }

    /**
     * Posts an empty JSON object and returns only room_id.
     */
    fun createPhoneRoom(accessToken: String): String =
        postJson("/api/v1/phone-rooms", JSONObject(), accessToken).getString("room_id")

    fun createPhoneInvite(
        direction: String,
        clientId: String,
        headsetConnected: Boolean,
        accessToken: String,
    ): PhoneInvite {
        val body = JSONObject()
            .put("direction", direction)
            .put("client_id", clientId)
            .put("headset_connected", headsetConnected)
        val response = postJson("/api/v1/phone-invites", body, accessToken)
        // A missing or non-numeric expires_at becomes 0.0. The other three fields are required and
        // throw if absent.
        return PhoneInvite(
            inviteToken = response.getString("invite_token"),
            roomId = response.getString("room_id"),
            inviteUrl = response.getString("invite_url"),
            expiresAt = response.optDouble("expires_at", 0.0),
        )
    }

    fun consumePhoneInvite(
        token: String,
        direction: String,
        clientId: String,
        headsetConnected: Boolean,
        accessToken: String,
    ): PhoneInviteJoin {
        val body = JSONObject()
            .put("direction", direction)
            .put("client_id", clientId)
            .put("headset_connected", headsetConnected)
        val response = postJson("/api/v1/phone-invites/$token/consume", body, accessToken)
        // Returns the room and direction exactly as the server reports them in the reply, not the
        // values sent.
        return PhoneInviteJoin(
            roomId = response.getString("room_id"),
            direction = response.getString("direction"),
        )
    }

    fun cancelPhoneInvite(token: String, accessToken: String) {
        // The reply is discarded. A failed cancel still throws through executeJson.
        postJson("/api/v1/phone-invites/$token/cancel", JSONObject(), accessToken)
    }

    fun recordLiveUsage(direction: String, durationSeconds: Double, accessToken: String) {
        val body = JSONObject()
            .put("direction", direction)
            .put("duration_seconds", durationSeconds)
        // durationSeconds is sent as a JSON number, for example 12.5 stays 12.5.
        postJson("/api/v1/live/usage", body, accessToken)
    }

    /** Sends a client metric; failures are thrown to the caller. */
    fun recordClientMetric(
        event: String,
        direction: String,
        pipeline: String,
        speed: Float,
        elapsedMs: Long,
        audioMs: Int?,
        accessToken: String,
    ) {
        val body = JSONObject()
            .put("event", event)
            .put("direction", direction)
            .put("pipeline", pipeline)
            .put("speed", speed.toDouble())
            .put("elapsed_ms", elapsedMs)
        // A null audioMs leaves the key out entirely rather than sending JSON null.
        if (audioMs != null) body.put("audio_ms", audioMs)
        postJson("/api/v1/client/metrics", body, accessToken)
    }

    /**
     * Маршрут направления из серверного конфига.
     */
    fun getDirectionRoute(direction: String): DirectionRoute {
        // Unauthenticated GET. The whole config is fetched again on every call, and
        // getAndroidUpdate requests the same endpoint separately.
        val request = Request.Builder().url("$BASE_URL/api/v1/config").get().build()
        // A direction missing from routes throws a JSONException rather than returning defaults.
        val route = executeJson(request)
            .getJSONObject("routes")
            .getJSONObject(direction)
        // Only pipeline is required. A missing stt_model_id gives "nova-3", model_id gives an
        // empty string, and tts_provider gives "auto".
        return DirectionRoute(
            pipeline = route.getString("pipeline"),
            sttModelId = route.optString("stt_model_id", "nova-3"),
            modelId = route.optString("model_id"),
            ttsProvider = route.optString("tts_provider", "auto"),
        )
    }

    fun getAndroidUpdate(): AndroidUpdate {
        val request = Request.Builder().url("$BASE_URL/api/v1/config").get().build()
        val update = executeJson(request).getJSONObject("android_update")
        // Missing fields fall back to the installed build's own code and name, a minimum of 0, and
        // the APK path under BASE_URL. So a bare android_update object reports the current build
        // as the latest.
        return AndroidUpdate(
            latestVersionCode = update.optInt("latest_version_code", BuildConfig.VERSION_CODE),
            latestVersionName = update.optString("latest_version_name", BuildConfig.VERSION_NAME),
            minRequiredVersionCode = update.optInt("min_required_version_code", 0),
            downloadUrl = update.optString("download_url", "$BASE_URL/download/app.apk"),
        )
    }

    fun healthReady(): Boolean {
        val request = Request.Builder().url("$BASE_URL/health").get().build()
        return runCatching {
            // use closes the response. Any exception, such as a network failure or an empty or
            // non-JSON body making JSONObject throw, is turned into false by getOrDefault.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                JSONObject(response.body?.string().orEmpty()).optString("status") == "ok"
            }
        }.getOrDefault(false)
    }

    fun errorMessage(context: Context, error: Throwable): String {
        // substringAfter returns the whole string when "api_error:" is absent, and a null message
        // becomes "". Either way an unmatched text falls to error_request_failed. For example,
        // "api_error:Пароли не совпадают" yields error_passwords_mismatch, which is also used for
        // "Новые пароли не совпадают".
        val resourceId = when (error.message?.substringAfter("api_error:").orEmpty()) {
            "Неверный логин или пароль" -> R.string.error_invalid_credentials
            "Такой логин уже зарегистрирован" -> R.string.error_username_registered
            "Заявка ожидает одобрения администратора" -> R.string.error_approval_pending
            "Требуется авторизация" -> R.string.error_auth_required
            "Слишком много попыток. Подождите и попробуйте снова" -> R.string.error_too_many_attempts
            "Пароли не совпадают" -> R.string.error_passwords_mismatch
            "Текущий пароль указан неверно" -> R.string.error_current_password
            "Новые пароли не совпадают" -> R.string.error_passwords_mismatch
            "Логин должен содержать от 3 до 40 символов" -> R.string.error_username_length
            "В логине есть недопустимые символы" -> R.string.error_username_characters
            "Пароль должен содержать от 6 до 128 символов" -> R.string.error_password_length
            else -> R.string.error_request_failed
        }
        return context.getString(resourceId)
    }

    private fun postJson(path: String, body: JSONObject, accessToken: String = ""): JSONObject {
        // Joins BASE_URL and path by plain concatenation, so path must start with "/". Callers
        // pass their token segment into the path unchanged.
        val request = authenticatedRequest("$BASE_URL$path", accessToken)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return executeJson(request)
    }

    private fun authenticatedRequest(url: String, accessToken: String): Request.Builder {
        val request = Request.Builder().url(url)
        // An empty or whitespace-only token sends the request with no Authorization header.
        if (accessToken.isNotBlank()) {
            request.header("Authorization", "Bearer $accessToken")
        }
        return request
    }

    private fun executeJson(request: Request): JSONObject {
        http.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object. On success that object is
            // returned, and the caller's getString then throws a JSONException.
            val json = runCatching { JSONObject(responseBody) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                // Used when the error body has no detail field or could not be parsed, so every
                // failure still carries an "api_error:" message.
                val detail = json.optString("detail", "Сервис временно недоступен")
                throw IllegalStateException("api_error:$detail")
            }
            return json
        }
    }

    companion object {
        /**
         * Prefix for every request path, including the default APK download URL.
         */
        private const val BASE_URL = "https://service.example"
    }
}
