/*
 * Derives per-model AES keys on the device, caches them, and uses them to decrypt model blobs. A
 * P-256 device key pair is created once and kept in a private SharedPreferences file, and
 * clientPublicKeyDer hands out its public half. completeActivation runs ECDH between the device
 * private key and a server public key, then HKDF-SHA256 with a fixed salt and an info string
 * naming model, version, expiry and both public keys, then AES-GCM to unwrap the model key. The
 * model key and its expiry are stored per model id. tryDecryptModelBlob and
 * tryDecryptModelBlobAnyKey return data only after such an activation has been stored.
 */
package expo.modules.cellclassifier

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 设备侧模型激活/解密工具。
 * 设备端密钥 = 本机 P-256 keypair(存于 SharedPreferences)。
 *
 *   1) [clientPublicKeyDer]   → 本机公钥(SPKI/DER,base64)。
 *   2) [completeActivation]   → 走 ECDH+HKDF+AES-GCM(AAD=info)解出模型密钥,存本地供后续解密。
 *   3) [tryDecryptModelBlob]  → 用缓存的模型密钥解出 blob 明文。
 *
 * info = utf8("sampleapp-model-activation|v1|<modelId>|<version>|<expiresAtMs>|<clientPubB64>|<serverPubB64>")。
 */
object ModelActivation {
    /**
     * One preference file holds the device key pair, "model_key:<id>" and "model_exp:<id>" entries
     * together; tryDecryptModelBlobAnyKey depends on this by scanning every entry.
     */
    private const val PREFS = "sampleapp_model_activation"
    private const val DEVICE_PRIV = "device_ec_pkcs8"
    private const val DEVICE_PUB = "device_ec_spki"
    /**
     * Changing this salt changes every derived wrapping key, so activations made under another
     * value could no longer be unwrapped.
     */
    private const val HKDF_SALT = "sampleapp/model-activation/v1"

    /**
     * pubDerB64 keeps the exact stored base64 text, because activationInfo puts that string into
     * the HKDF info and GCM AAD.
     */
    private data class DeviceKey(val priv: PrivateKey, val pubDerB64: String)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 取/首次生成本机 P-256 keypair;私钥持久化于 SharedPreferences。 */
    private fun deviceKey(ctx: Context): DeviceKey {
        val p = prefs(ctx)
        val privB64 = p.getString(DEVICE_PRIV, null)
        val pubB64 = p.getString(DEVICE_PUB, null)
        /**
         * The pair is reused only if both halves are stored; otherwise a new pair overwrites both,
         * and activations derived from the old pair stop matching.
         */
        if (privB64 != null && pubB64 != null) {
            val kf = KeyFactory.getInstance("EC")
            val priv = kf.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privB64, Base64.NO_WRAP)))
            return DeviceKey(priv, pubB64)
        }
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        val kp = kpg.generateKeyPair()
        val pubDerB64 = Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP)
        /**
         * apply() writes asynchronously; the caller gets the freshly generated pair from memory at
         * once.
         */
        p.edit()
            .putString(DEVICE_PRIV, Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .putString(DEVICE_PUB, pubDerB64)
            .apply()
        return DeviceKey(kp.private, pubDerB64)
    }

    /** 本机公钥(SPKI/DER,base64)。 */
    fun clientPublicKeyDer(ctx: Context): String = deviceKey(ctx).pubDerB64

    // HKDF-SHA256 extract-then-expand(RFC 5869)。
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        // Extract step: PRK = HMAC-SHA256(salt, ikm).
        val prk = mac.doFinal(ikm)
        val out = ByteArray(len)
        var t = ByteArray(0)
        var pos = 0
        var counter = 1
        // Expand: T(i) = HMAC(PRK, T(i-1) || info || i), with T(0) empty and i starting at 1; for
        // len 32 one 32-byte block fills the output, while len 40 takes two blocks and copies 8
        // bytes of the second.
        while (pos < len) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t)
            mac.update(info)
            mac.update(counter.toByte())
            t = mac.doFinal()
            val n = minOf(t.size, len - pos)
            System.arraycopy(t, 0, out, pos, n)
            pos += n
            counter++
        }
        return out
    }

    /** info 字节串:各字段以 "|" 连接后按 UTF-8 编码。 */
    private fun activationInfo(modelId: String, version: String, expiresAtMs: Double,
                               clientPubB64: String, serverPubB64: String): ByteArray {
        // The expiry is printed without decimals or grouping under Locale.ROOT, e.g.
        // 1700000000000.0 becomes "1700000000000". The info must match byte for byte or the GCM
        // tag fails; note %.0f rounds 1234.6 to "1235" while the stored expiry truncates to 1234.
        val ms = String.format(java.util.Locale.ROOT, "%.0f", expiresAtMs)
        val str = listOf("sampleapp-model-activation", "v1", modelId, version, ms,
            clientPubB64, serverPubB64).joinToString("|")
        return str.toByteArray(Charsets.UTF_8)
    }

    /**
     * 解激活 envelope → 存模型密钥供后续解密。
     * @return true 表示模型密钥已就绪(后续 [tryDecryptModelBlob] 可用),false=激活密钥解包失败。
     */
    fun completeActivation(ctx: Context, modelId: String, version: String, serverPublicKeyDer: String,
                           wrappedB64: String, ivB64: String, expiresAtMs: Double): Boolean {
        // Any failure (bad base64, invalid key, wrong info, tag mismatch) returns false before
        // anything is stored.
        return try {
            val dev = deviceKey(ctx)
            val serverPub = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.decode(serverPublicKeyDer, Base64.NO_WRAP)))
            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(dev.priv)
            ka.doPhase(serverPub, true)
            val shared = ka.generateSecret()
            // The same info bytes serve as HKDF info and GCM AAD, so a change in any single field
            // makes the tag check fail.
            val info = activationInfo(modelId, version, expiresAtMs, dev.pubDerB64, serverPublicKeyDer)
            val derivedKey = hkdfSha256(shared, HKDF_SALT.toByteArray(Charsets.UTF_8), info, 32)
            val wrapped = Base64.decode(wrappedB64, Base64.NO_WRAP)
            val iv = Base64.decode(ivB64, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derivedKey, "AES"),
                GCMParameterSpec(128, iv))
            cipher.updateAAD(info)
            // doFinal checks the 128-bit tag before returning and throws on mismatch, which the
            // catch turns into false.
            val modelKey = cipher.doFinal(wrapped)
            // This overwrites any earlier key and expiry for the same modelId.
            prefs(ctx).edit()
                .putString("model_key:$modelId", Base64.encodeToString(modelKey, Base64.NO_WRAP))
                .putLong("model_exp:$modelId", expiresAtMs.toLong())
                .apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 用缓存的模型密钥解 blob([12B iv][ct||tag]) → 明文;缺密钥/已过期/解密失败返 null。 */
    fun tryDecryptModelBlob(ctx: Context, blob: ByteArray, modelId: String): ByteArray? {
        val keyB64 = prefs(ctx).getString("model_key:$modelId", null) ?: return null
        // A missing expiry reads as 0, so such a key counts as expired; the key is still usable at
        // the exact expiry millisecond.
        if (System.currentTimeMillis() > prefs(ctx).getLong("model_exp:$modelId", 0L)) return null
        return decryptWith(Base64.decode(keyB64, Base64.NO_WRAP), blob)
    }

    /** 用任意未过期的缓存模型密钥解 blob(无需 modelId)。blob 格式=[12B iv][ct||tag]。 */
    fun tryDecryptModelBlobAnyKey(ctx: Context, blob: ByteArray): ByteArray? {
        val now = System.currentTimeMillis()
        // SharedPreferences does not define map order; the first unexpired key whose GCM tag
        // verifies wins.
        for ((k, v) in prefs(ctx).all) {
            if (!k.startsWith("model_key:") || v !is String) continue
            val modelId = k.removePrefix("model_key:")
            if (now > prefs(ctx).getLong("model_exp:$modelId", 0L)) continue
            // decryptWith already returns null on its own errors; this catch also covers a
            // malformed stored base64 value.
            val out = try {
                decryptWith(Base64.decode(v, Base64.NO_WRAP), blob)
            } catch (e: Exception) {
                null
            }
            if (out != null) return out
        }
        return null
    }

    private fun decryptWith(key: ByteArray, blob: ByteArray): ByteArray? {
        return try {
            // Layout is 12-byte IV, then ciphertext, then 16-byte tag, so a 100-byte blob yields
            // 72 plaintext bytes; a blob shorter than 12 bytes throws here and ends as null.
            val iv = blob.copyOfRange(0, 12)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv))
            cipher.doFinal(blob, 12, blob.size - 12)
        } catch (e: Exception) {
            null
        }
    }
}
