/*
 * Stand-in for the app's own backend, which can't be had here: a small working replacement with
 * real logic (accounts, tokens, config, usage and metrics, phone rooms) serving the REST API of
 * https://service.example and the WebSockets of wss://translator.example. It runs inside the test
 * JVM on 127.0.0.1:443, where it also serves the live-service stand-ins of stubs/LiveServices.kt;
 * stubs/hosts and the trust store made by stubs/certificate.sh point the app's unchanged host names
 * at it.
 */
package ru.pelrivex.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/** A request the backend refuses: its status and the detail text the app maps to a message. */
internal class ApiError(val status: Int, val detail: String) : Exception(detail)

object Backend {
    private const val AUTH_REQUIRED = "Требуется авторизация"
    private val usernamePattern = Regex("^[A-Za-z0-9_.-]+$")
    private val random = SecureRandom()
    private val server = MockWebServer()
    private var started = false

    private class User(val name: String, var hash: String, var approved: Boolean)
    private class Invite(val roomId: String, val direction: String, val expiresAt: Double, var open: Boolean = true)

    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    private val failedLogins = mutableMapOf<String, MutableList<Long>>()
    private val invites = mutableMapOf<String, Invite>()
    internal val rooms = Rooms()

    /** Tokens handed out for the live services, with what each was issued for. */
    internal val liveTokens = mutableMapOf<String, JSONObject>()
    internal val sttTokens = mutableMapOf<String, Long>()

    /** The settings file the config, limits and models are read from, at each request. */
    @Volatile var settingsFile = File("stubs/settings.json")

    /** While false, every connection is dropped as if the server were out of reach. */
    @Volatile var reachable = true

    /** Live usage and client metrics the app recorded, in order. */
    val usage = CopyOnWriteArrayList<JSONObject>()
    val metrics = CopyOnWriteArrayList<JSONObject>()

    /** Starts the server once per JVM and brings it back to its seeded state. */
    @Synchronized
    fun reset() {
        if (!started) {
            server.dispatcher = Router
            server.useHttps(handshake().sslSocketFactory(), false)
            server.start(InetAddress.getByName("127.0.0.1"), 443)
            started = true
        }
        settingsFile = File("stubs/settings.json")
        reachable = true
        users.clear()
        val seeded = JSONObject(File("stubs/users.json").readText()).getJSONArray("users")
        for (index in 0 until seeded.length()) {
            val user = seeded.getJSONObject(index)
            val name = user.getString("username")
            users[name.lowercase()] = User(name, user.getString("password_hash"), user.getBoolean("approved"))
        }
        listOf(tokens, failedLogins, invites, liveTokens, sttTokens).forEach { it.clear() }
        rooms.clear()
        LiveServices.reset()
        usage.clear()
        metrics.clear()
    }

    /** The stub's admin action: lets a registered account sign in. */
    @Synchronized
    fun approve(username: String) {
        users.getValue(username.lowercase()).approved = true
    }

    @Synchronized
    fun knowsToken(token: String): Boolean = token in tokens

    @Synchronized
    fun inviteOpen(token: String): Boolean = invites[token]?.open == true

    /** The directions the live tokens handed out so far were asked for. */
    @Synchronized
    fun liveTokenDirections(): Set<String> = liveTokens.values.map { it.getString("direction") }.toSet()

    /** Forgets every session, as a server restart would. */
    @Synchronized
    fun forgetTokens() = tokens.clear()

    internal fun settings() = JSONObject(settingsFile.readText())

    /** The server's TLS identity, from the key store that stubs/certificate.sh made at build time. */
    private fun handshake(): HandshakeCertificates {
        val store = KeyStore.getInstance("PKCS12")
        File("target/stub-tls/server.p12").inputStream().use { store.load(it, "changeit".toCharArray()) }
        val certificate = store.getCertificate("server") as X509Certificate
        val key = store.getKey("server", "changeit".toCharArray()) as PrivateKey
        return HandshakeCertificates.Builder()
            .heldCertificate(HeldCertificate(KeyPair(certificate.publicKey, key), certificate))
            .build()
    }

    private object Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (!reachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            val url = request.requestUrl ?: return error(400, "bad_request")
            // Over HTTP/2 the host comes in :authority; requestUrl names the server's own host.
            val host = (request.getHeader(":authority") ?: request.getHeader("Host")).orEmpty().substringBefore(":")
            return try {
                when (host) {
                    "service.example" -> synchronized(Backend) { rest(request, url.encodedPath) }
                    "translator.example" -> if (url.encodedPath == "/api/v1/session") LiveServices.session(request) else {
                        synchronized(Backend) { authorize(request) }
                        val room = url.encodedPath.removePrefix("/api/v1/phone-rooms/")
                        if (room == url.encodedPath) throw ApiError(404, "not_found")
                        rooms.connect(room, url.queryParameter("client_id").orEmpty())
                    }
                    "api.example" -> LiveServices.speechToText(request, proxy = true)
                    "api.deepgram.com" -> LiveServices.speechToText(request, proxy = false)
                    "generativelanguage.googleapis.com" -> LiveServices.live(request)
                    else -> error(404, "not_found")
                }
            } catch (refused: ApiError) {
                error(refused.status, refused.detail)
            }
        }
    }

    private fun rest(request: RecordedRequest, path: String): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        when (path) {
            "/health" -> return json(JSONObject().put("status", "ok"))
            "/api/v1/config" -> return json(settings().let { JSONObject().put("routes", it.getJSONObject("routes")).put("android_update", it.getJSONObject("android_update")) })
            "/api/v1/auth/register" -> return register(body)
            "/api/v1/auth/login" -> return login(body)
        }
        val user = authorize(request)
        val reply = JSONObject().put("status", "ok")
        when {
            path == "/api/v1/auth/me" -> reply.put("username", user)
            path == "/api/v1/auth/logout" -> tokens.remove(bearer(request))
            path == "/api/v1/auth/change-password" -> changePassword(user, body)
            path == "/api/v1/stt/token" -> {
                val token = newToken("stt")
                val seconds = settings().getInt("stt_token_seconds")
                sttTokens[token] = System.currentTimeMillis() + seconds * 1000L
                reply.put("access_token", token).put("expires_in", seconds)
            }
            path == "/api/v1/live/token" -> {
                val token = newToken("live")
                liveTokens[token] = JSONObject(body.toString()).put("username", user)
                reply.put("access_token", token).put("model", settings().getString("live_model"))
            }
            path == "/api/v1/phone-rooms" -> reply.put("room_id", rooms.create())
            path == "/api/v1/phone-invites" -> invite(body, reply)
            path.startsWith("/api/v1/phone-invites/") -> inviteAction(path.removePrefix("/api/v1/phone-invites/"), body, reply)
            path == "/api/v1/live/usage" -> usage += JSONObject(body.toString()).put("username", user)
            path == "/api/v1/client/metrics" -> metrics += JSONObject(body.toString()).put("username", user)
            else -> throw ApiError(404, "not_found")
        }
        return json(reply)
    }

    private fun register(body: JSONObject): MockResponse {
        val name = body.optString("username").trim()
        val password = body.optString("password")
        checkAccount(name, password)
        if (password != body.optString("password_confirm")) throw ApiError(400, "Пароли не совпадают")
        if (name.lowercase() in users) throw ApiError(409, "Такой логин уже зарегистрирован")
        users[name.lowercase()] = User(name, hash(password), approved = false)
        return json(JSONObject().put("status", "pending"), 201)
    }

    private fun checkAccount(name: String, password: String) {
        if (name.length !in 3..40) throw ApiError(400, "Логин должен содержать от 3 до 40 символов")
        if (!usernamePattern.matches(name)) throw ApiError(400, "В логине есть недопустимые символы")
        if (password.length !in 6..128) throw ApiError(400, "Пароль должен содержать от 6 до 128 символов")
    }

    private fun login(body: JSONObject): MockResponse {
        val key = body.optString("username").trim().lowercase()
        val settings = settings()
        val now = System.currentTimeMillis()
        val failures = failedLogins.getOrPut(key) { mutableListOf() }
        failures.removeAll { now - it > settings.getLong("login_lock_seconds") * 1000 }
        if (failures.size >= settings.getInt("login_attempt_limit")) {
            throw ApiError(429, "Слишком много попыток. Подождите и попробуйте снова")
        }
        val user = users[key]
        if (user == null || !verify(body.optString("password"), user.hash)) {
            failures += now
            throw ApiError(401, "Неверный логин или пароль")
        }
        if (!user.approved) throw ApiError(403, "Заявка ожидает одобрения администратора")
        failures.clear()
        val token = newToken("app")
        tokens[token] = user.name
        return json(JSONObject().put("access_token", token).put("token_type", "bearer").put("user", JSONObject().put("username", user.name)))
    }

    private fun changePassword(name: String, body: JSONObject) {
        val user = users.getValue(name.lowercase())
        if (!verify(body.optString("current_password"), user.hash)) throw ApiError(400, "Текущий пароль указан неверно")
        val next = body.optString("new_password")
        checkAccount(user.name, next)
        if (next != body.optString("new_password_confirm")) throw ApiError(400, "Новые пароли не совпадают")
        user.hash = hash(next)
        tokens.values.removeAll { it == user.name }
    }

    private fun invite(body: JSONObject, reply: JSONObject) {
        val roomId = rooms.create()
        val direction = body.optString("direction")
        rooms.admit(roomId, body.optString("client_id"), direction, body.optBoolean("headset_connected"))
        val token = newToken("inv")
        val expiresAt = System.currentTimeMillis() / 1000.0 + settings().getInt("invite_seconds")
        invites[token] = Invite(roomId, direction, expiresAt)
        reply.put("invite_token", token).put("room_id", roomId)
            .put("invite_url", "https://invite.example/pair/$token").put("expires_at", expiresAt)
    }

    private fun inviteAction(path: String, body: JSONObject, reply: JSONObject) {
        val invite = invites[path.substringBefore("/")]
        if (invite == null || !invite.open || invite.expiresAt < System.currentTimeMillis() / 1000.0) {
            throw ApiError(404, "invite_not_found")
        }
        invite.open = false
        if (path.endsWith("/consume")) {
            // The joining phone speaks the inviter's target language: it gets the reverse direction.
            val direction = Rooms.reverse(invite.direction)
            rooms.admit(invite.roomId, body.optString("client_id"), direction, body.optBoolean("headset_connected"))
            reply.put("room_id", invite.roomId).put("direction", direction)
        }
    }

    /** The signed-in user of a request's bearer token; refused without a known one. */
    internal fun authorize(request: RecordedRequest): String = tokens[bearer(request)] ?: throw ApiError(401, AUTH_REQUIRED)

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")

    private fun newToken(kind: String): String {
        val bytes = ByteArray(18).also(random::nextBytes)
        return kind + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun hash(password: String, salt: ByteArray = ByteArray(16).also(random::nextBytes), iterations: Int = 20_000): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256))
        val encoder = Base64.getEncoder()
        return "pbkdf2_sha256\$$iterations\$${encoder.encodeToString(salt)}\$${encoder.encodeToString(key.encoded)}"
    }

    private fun verify(password: String, stored: String): Boolean {
        val parts = stored.split("$")
        return hash(password, Base64.getDecoder().decode(parts[2]), parts[1].toInt()) == stored
    }

    internal fun json(body: JSONObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, detail: String) = json(JSONObject().put("detail", detail), status)
}
