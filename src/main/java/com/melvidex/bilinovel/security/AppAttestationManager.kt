/*
 * Registers a hardware-backed EC signing key with the server and uses it to sign outgoing
 * requests. Registration asks the server for a challenge and generates an Android Keystore key
 * bound to that challenge. It then uploads the key's attestation certificate chain and stores the
 * accepted key id with a 23-hour lease in shared preferences. Failed attempts record a short retry
 * backoff. All registration, signing and recovery run under one lock, so the keystore entry, the
 * preferences and the cached signing material change together. init must run before any call that
 * reads preferences.
 */
package com.melvidex.bilinovel.security

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AppAttestationManager : AppRequestProofProvider {
    private const val TAG = "AppAttestation"
    private const val PREFS = "app_attestation"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_PROTOCOL = "registration_protocol"
    private const val KEY_REGISTERED_KEY_ID = "registered_key_id"
    private const val KEY_REGISTERED_VERSION = "registered_version"
    private const val KEY_REGISTERED_AT = "registered_at"
    private const val KEY_FAILURE_PROTOCOL = "failure_protocol"
    private const val KEY_FAILURE_VERSION = "failure_version"
    private const val KEY_FAILURE_COUNT = "failure_count"
    private const val KEY_RETRY_AFTER = "retry_after"
    /**
     * Single keystore slot: each registration deletes and recreates this alias, so at most one
     * attested key exists at a time.
     */
    private const val KEY_ALIAS = "bn_attested_request_key_v1"
    /**
     * Stored with both the registration and the failure record. A stored value that differs makes
     * the registration stale and the backoff ignored.
     */
    private const val PROTOCOL_VERSION = 2
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val INITIAL_RETRY_DELAY_MS = 5_000L
    private const val SECOND_RETRY_DELAY_MS = 15_000L
    private const val MAX_RETRY_DELAY_MS = 30_000L
    /**
     * 23 × 60 × 60 × 1000 = 82,800,000 ms, measured on the server-adjusted clock from
     * requestTimeMillis.
     */
    private const val REGISTRATION_LEASE_MS = 23L * 60L * 60L * 1000L

    private val lock = Any()
    private val secureRandom = SecureRandom()
    private val serverClock = AttestationClock()

    @Volatile private var appContext: Context? = null
    @Volatile private var apiBaseUrl: String? = null
    /**
     * Holds the key handle for the current registration. Set after a successful registration or a
     * keystore lookup, and cleared by clearKeyAndRegistration.
     */
    @Volatile private var cachedSigningMaterial: SigningMaterial? = null
    /**
     * Set only in the registration catch block. createProof throws it, so a call rejected by the
     * backoff reports the previous attempt's message.
     */
    @Volatile private var lastFailureMessage: String = "设备验证暂未完成，请联网后重试"

    /**
     * Keeps the application context rather than the caller's. Trailing slashes are trimmed and
     * exactly one is appended, so postJson can concatenate relative paths.
     */
    fun init(context: Context, baseUrl: String) {
        appContext = context.applicationContext
        apiBaseUrl = baseUrl.trimEnd('/') + "/"
    }

    /**
     * Pairs the server time with the monotonic elapsed-realtime clock, so later readings do not
     * depend on the device wall clock.
     */
    override fun syncServerTime(serverTimeMs: Long): Boolean =
        serverClock.sync(serverTimeMs, SystemClock.elapsedRealtime())

    /**
     * Blocks on two network round trips while holding lock, so callers must be off the main
     * thread. Returns true only when a verified, unexpired registration exists on return.
     */
    fun ensureRegisteredBlocking(): Boolean {
        val context = requireContext()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        synchronized(lock) {
            if (hasFreshRegistration(prefs)) {
                return true
            }
            // Returns false without any network call while a recent failure's retry window is
            // open.
            if (isRegistrationRetryDeferred(prefs)) return false
            return try {
                val installationId = installationId()
                val challengePayload = JSONObject()
                    .put("installationId", installationId)
                    .put("distribution", "direct")
                val challengeData = requireSuccessData(postJson("security/attestation/challenge", challengePayload))
                val challengeId = challengeData.getString("challengeId")
                val challenge = challengeData.getString("challenge").decodeBase64Url()
                val serverTime = challengeData.optLong("serverTime", 0L)
                syncServerTime(serverTime)

                // The old key and record are dropped first, so a key attested to an earlier
                // challenge is never sent with this challengeId.
                clearKeyAndRegistration(prefs)
                generateAttestedKey(context, challenge)
                val keyStore = loadKeyStore()
                val chain = keyStore.getCertificateChain(KEY_ALIAS)
                    ?: throw IOException("设备未返回 Key Attestation 证书链")
                // The key id is the SHA-256 hex of the leaf certificate's public key. The same
                // derivation is used in hasFreshRegistration, and comparisons ignore case.
                val keyId = publicKeyId(chain.first())
                val chainJson = JSONArray()
                chain.forEach { certificate ->
                    chainJson.put(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
                }

                val registerPayload = JSONObject()
                    .put("installationId", installationId)
                    .put("challengeId", challengeId)
                    .put("distribution", "direct")
                    .put("certificateChain", chainJson)
                val registration = requireSuccessData(postJson("security/attestation/register", registerPayload))
                // The server must echo the same key id. Otherwise the catch block wipes the new
                // key and records a failure.
                if (!registration.getString("keyId").equals(keyId, ignoreCase = true)) {
                    throw IOException("服务端登记的设备密钥不匹配")
                }
                syncServerTime(registration.optLong("serverTime", 0L))
                // commit writes synchronously, so the record is on disk before true is returned. A
                // success also erases the failure backoff.
                prefs.edit()
                    .putInt(KEY_PROTOCOL, PROTOCOL_VERSION)
                    .putString(KEY_REGISTERED_KEY_ID, keyId)
                    .putInt(KEY_REGISTERED_VERSION, 64)
                    .putLong(KEY_REGISTERED_AT, requestTimeMillis())
                    .remove(KEY_FAILURE_PROTOCOL)
                    .remove(KEY_FAILURE_VERSION)
                    .remove(KEY_FAILURE_COUNT)
                    .remove(KEY_RETRY_AFTER)
                    .commit()
                // The unchecked cast relies on the key generated a few lines above.
                val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
                cachedSigningMaterial = SigningMaterial(installationId, keyId, privateKey)
                true
            } catch (e: Exception) {
                // Any failure wipes whatever key was generated, so a partially registered key is
                // never used for signing.
                clearKeyAndRegistration(prefs)
                // DeviceVerificationException is matched first because it is also an IOException.
                lastFailureMessage = when (e) {
                    is DeviceVerificationException -> e.message ?: "应用或设备未通过完整性验证"
                    is IOException -> "设备验证服务暂时不可用，请检查网络后重试"
                    else -> "无法取得设备硬件证明，请确认使用官方安装包和原厂系统"
                }
                recordRegistrationFailure(prefs)
                Log.w(TAG, "Hardware key registration failed: ${e.javaClass.simpleName}")
                false
            }
        }
    }

    /**
     * Builds the signed proof for one request. It may trigger a full registration first, and it
     * reports any failure as an IOException.
     */
    override fun createProof(
        method: String,
        path: String,
        query: String?,
        bodyHash: String,
        authorizationHash: String,
    ): AppRequestProof {
        return synchronized(lock) {
            // The nested synchronized on the same lock is reentrant, so this call cannot deadlock.
            if (!ensureRegisteredBlocking()) {
                throw IOException(lastFailureMessage)
            }
            try {
                val material = signingMaterial()
                    ?: throw IOException("设备签名密钥不可用，请重试")
                // Uses the server-adjusted clock, the same one that dates the registration.
                val timestamp = requestTimeMillis().toString()
                // A UUID with its dashes removed gives 32 hex characters.
                val nonce = UUID.randomUUID().toString().replace("-", "")
                val canonical = AppRequestSignature.canonicalPayload(
                    method = method,
                    path = path,
                    rawQuery = query,
                    bodySha256 = bodyHash,
                    authorizationSha256 = authorizationHash,
                    installationId = material.installationId,
                    keyId = material.keyId,
                    timestamp = timestamp,
                    nonce = nonce,
                )
                // Unpadded base64url with no line breaks, so the signature fits in a header or
                // query value.
                val signature = Base64.encodeToString(
                    sign(material.privateKey, canonical.toByteArray(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                )
                AppRequestProof(
                    installationId = material.installationId,
                    keyId = material.keyId,
                    timestamp = timestamp,
                    nonce = nonce,
                    signature = signature,
                )
            } catch (e: Exception) {
                // A signing failure discards the key and record, so the next call re-registers
                // instead of reusing a broken key.
                clearKeyAndRegistration(requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE))
                throw IOException("设备签名暂时不可用，请重试", e)
            }
        }
    }

    /**
     * The key id comparison is exact. If the rejected id is no longer the current one and the
     * registration is still fresh, true is returned with no network work.
     */
    override fun recoverRegistration(rejectedKeyId: String): Boolean {
        val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        synchronized(lock) {
            val currentKeyId = prefs.getString(KEY_REGISTERED_KEY_ID, null)
            val shouldReRegister =
                currentKeyId == rejectedKeyId || !hasFreshRegistration(prefs)
            if (shouldReRegister) {
                clearKeyAndRegistration(prefs)
                return ensureRegisteredBlocking()
            }
            return true
        }
    }

    /**
     * Double-checked: the unlocked read handles the common case, and the locked re-read prevents
     * two threads from each storing a different UUID. clearKeyAndRegistration never removes this
     * value, so it survives re-registration.
     */
    fun installationId(): String {
        val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALLATION_ID, null)?.let { return it }
        return synchronized(lock) {
            prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY_INSTALLATION_ID, it).commit()
            }
        }
    }

    /**
     * Tries StrongBox on API 28+ devices that declare the feature. If that fails, any partial
     * entry is removed and a regular keystore key is made under the same alias.
     */
    private fun generateAttestedKey(context: Context, challenge: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        ) {
            try {
                generateKey(challenge, strongBox = true)
                return
            } catch (_: StrongBoxUnavailableException) {
                deleteKey()
            } catch (_: ProviderException) {
                deleteKey()
            }
        }
        generateKey(challenge, strongBox = false)
    }

    /**
     * Creates a P-256 signing-only key that needs no user authentication. The challenge goes into
     * the key's attestation certificate, which the server checks against the challengeId it
     * issued.
     */
    private fun generateKey(challenge: ByteArray, strongBox: Boolean) {
        val parameters = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
            .setUserAuthenticationRequired(false)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setIsStrongBoxBacked(strongBox)
                }
            }
            .build()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(parameters)
        generator.generateKeyPair()
    }

    /**
     * SHA256withECDSA returns a DER-encoded signature over the canonical payload bytes.
     */
    private fun sign(privateKey: PrivateKey, payload: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey, secureRandom)
        signature.update(payload)
        return signature.sign()
    }

    /**
     * Rebuilds the cache after a process restart from the stored key id and the keystore key.
     * Returns null if either is missing.
     */
    private fun signingMaterial(): SigningMaterial? {
        cachedSigningMaterial?.let { return it }
        val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val keyId = prefs.getString(KEY_REGISTERED_KEY_ID, null) ?: return null
        val privateKey = loadKeyStore().getKey(KEY_ALIAS, null) as? PrivateKey ?: return null
        return SigningMaterial(installationId(), keyId, privateKey).also {
            cachedSigningMaterial = it
        }
    }

    /**
     * Checks run cheapest first. Example: registered 22 h ago gives 79,200,000 ms and is fresh. At
     * 23 h the elapsed time reaches 82,800,000 and is stale. A negative elapsed time, meaning the
     * clock is behind the registration, is also stale.
     */
    private fun hasFreshRegistration(prefs: SharedPreferences): Boolean {
        if (prefs.getInt(KEY_PROTOCOL, -1) != PROTOCOL_VERSION) return false
        val keyId = prefs.getString(KEY_REGISTERED_KEY_ID, null) ?: return false
        if (prefs.getInt(KEY_REGISTERED_VERSION, -1) != 64) return false
        val registeredAt = prefs.getLong(KEY_REGISTERED_AT, 0L)
        val elapsed = requestTimeMillis() - registeredAt
        if (elapsed !in 0 until REGISTRATION_LEASE_MS) return false
        // Fast path: a cached key with the stored id skips the keystore lookup.
        cachedSigningMaterial?.let { if (it.keyId.equals(keyId, ignoreCase = true)) return true }
        return try {
            val chain = loadKeyStore().getCertificateChain(KEY_ALIAS) ?: return false
            val actualKeyId = publicKeyId(chain.first())
            (actualKeyId.equals(keyId, ignoreCase = true)).also { if (it) signingMaterial() }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Leaves the installation id and the failure backoff untouched. Only the key and its
     * registration record are erased.
     */
    private fun clearKeyAndRegistration(prefs: SharedPreferences) {
        cachedSigningMaterial = null
        deleteKey()
        prefs.edit()
            .remove(KEY_PROTOCOL)
            .remove(KEY_REGISTERED_KEY_ID)
            .remove(KEY_REGISTERED_VERSION)
            .remove(KEY_REGISTERED_AT)
            .commit()
    }

    /**
     * Keystore errors are swallowed, so cleanup never masks the failure that triggered it.
     */
    private fun deleteKey() {
        runCatching {
            val keyStore = loadKeyStore()
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    /**
     * AndroidKeyStore must be loaded with a null parameter before any entry can be read.
     */
    private fun loadKeyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        val baseUrl = apiBaseUrl ?: throw IOException("设备验证尚未初始化")
        // Redirects are not followed, so the request body is posted only to the configured host.
        val connection = (URL(baseUrl + "client/bilinovel/" + path).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("App-Version-Code", "64")
            setRequestProperty("App-Version-Name", "1.77.8")
        }
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // For non-2xx responses the error stream is read, which may be null. Any non-2xx
            // status or empty body becomes an IOException carrying the status.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            if (status !in 200..299 || text.isEmpty()) throw IOException("设备验证服务返回 HTTP $status")
            // A malformed body throws JSONException, which is not an IOException.
            // ensureRegisteredBlocking then reports it with the generic hardware message.
            return JSONObject(text)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Code 403 becomes a DeviceVerificationException carrying the server's msg. Any other code
     * except 200, including a missing code (read as 0), becomes a plain IOException. A successful
     * response without a data object also fails.
     */
    private fun requireSuccessData(response: JSONObject): JSONObject {
        if (response.optInt("code") == 403) {
            throw DeviceVerificationException(
                response.optString("msg", "应用或设备未通过完整性验证"),
            )
        }
        if (response.optInt("code") != 200) {
            throw IOException(response.optString("msg", response.optString("message", "设备验证失败")))
        }
        return response.optJSONObject("data") ?: throw IOException("设备验证响应缺少数据")
    }

    private fun publicKeyId(certificate: Certificate): String =
        AppRequestSignature.sha256Hex(certificate.publicKey.encoded)

    // Restores the padding that base64url input may omit before decoding.
    private fun String.decodeBase64Url(): ByteArray {
        // The input length is padded to a multiple of four. Example: a length of 22 gives (4 − 2)
        // % 4 = 2 padding characters. A length of 24 gives (4 − 0) % 4 = 0.
        val padding = (4 - length % 4) % 4
        return Base64.decode(
            this + "=".repeat(padding),
            Base64.URL_SAFE or Base64.NO_WRAP,
        )
    }

    /**
     * Server-adjusted time, used for request timestamps and registration age. The backoff uses the
     * plain wall clock instead.
     */
    private fun requestTimeMillis(): Long =
        serverClock.now(System.currentTimeMillis(), SystemClock.elapsedRealtime())

    private fun recordRegistrationFailure(prefs: SharedPreferences) {
        // The count keeps growing only if the previous failure was recorded under the same
        // protocol and the same stored 64. Otherwise it restarts at 1.
        val sameFailure =
            prefs.getInt(KEY_FAILURE_VERSION, -1) == 64 &&
                prefs.getInt(KEY_FAILURE_PROTOCOL, -1) == PROTOCOL_VERSION
        val nextCount =
            if (sameFailure) prefs.getInt(KEY_FAILURE_COUNT, 0) + 1
            else 1
        prefs.edit()
            .putInt(KEY_FAILURE_PROTOCOL, PROTOCOL_VERSION)
            .putInt(KEY_FAILURE_VERSION, 64)
            .putInt(KEY_FAILURE_COUNT, nextCount)
            .putLong(KEY_RETRY_AFTER, System.currentTimeMillis() + registrationRetryDelayMs(nextCount))
            .commit()
    }

    /**
     * Defers only while the remaining wait is between 1 ms and MAX_RETRY_DELAY_MS. A window that
     * has expired, or one more than 30 s ahead, is treated as not deferred.
     */
    private fun isRegistrationRetryDeferred(prefs: SharedPreferences): Boolean {
        if (prefs.getInt(KEY_FAILURE_PROTOCOL, -1) != PROTOCOL_VERSION) return false
        if (prefs.getInt(KEY_FAILURE_VERSION, -1) != 64) return false
        return (prefs.getLong(KEY_RETRY_AFTER, 0L) - System.currentTimeMillis()).let {
            it in 1..MAX_RETRY_DELAY_MS
        }
    }

    /**
     * Failure counts map to waits of 1 → 5,000 ms, 2 → 15,000 ms, and 3 or more → 30,000 ms. Zero
     * or negative counts get the initial delay.
     */
    internal fun registrationRetryDelayMs(failureCount: Int): Long =
        when {
            failureCount <= 1 -> INITIAL_RETRY_DELAY_MS
            failureCount == 2 -> SECOND_RETRY_DELAY_MS
            else -> MAX_RETRY_DELAY_MS
        }

    /**
     * Throws IllegalStateException rather than IOException when init has not been called.
     */
    private fun requireContext(): Context = appContext ?: error("AppAttestationManager not initialized")

    /**
     * Subclasses IOException so createProof callers see one exception type, while the registration
     * catch can still tell an integrity rejection apart.
     */
    class DeviceVerificationException(message: String) : IOException(message)

    /**
     * Bundles the installation id, the registered key id and the keystore key that signs for it.
     * Each value is read from a single registration.
     */
    data class SigningMaterial(
        val installationId: String,
        val keyId: String,
        val privateKey: PrivateKey,
    )
}
