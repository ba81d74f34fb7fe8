package com.torbenix.billing

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Offline promotional-code verification. Pure, offline, no SDK.
 *
 * Code format: `THP-` + 4 random bytes (hex) + `-` + 4-byte HMAC (hex), i.e.
 * `THP-XXXXXXXX-XXXXXXXX` (uppercase hex). The expected MAC is
 * `HMAC-SHA256(KEY, nonceBytes)[:4]`. The nonce + output truncation bring the
 * offline-forgery probability to ~2⁻³² per attempt while keeping keys short.
 */
object PromoCode {

    private const val PREFIX = "THP"
    private const val NONCE_BYTES = 4
    private const val MAC_BYTES = 4
    // Defensive cap; a well-formed code is 21 chars.
    private const val MAX_LEN = 64

    /** Verify [raw]. Tolerant of case/whitespace; pure and offline. */
    fun isValid(raw: String): Boolean {
        // trim() strips outer whitespace of any kind, but replace() removes only inner spaces, so
        // an inner tab still fails.
        val code = raw.trim().uppercase().replace(" ", "")
        if (code.length > MAX_LEN) return false
        // An extra dash anywhere yields more than three parts and is rejected.
        val parts = code.split("-")
        if (parts.size != 3 || parts[0] != PREFIX) return false

        val nonce = hexToBytes(parts[1]) ?: return false
        val given = hexToBytes(parts[2]) ?: return false
        // The lengths are checked in bytes, which means 8 hex chars each. "THP-" + 8 + "-" + 8
        // gives 21 chars.
        if (nonce.size != NONCE_BYTES || given.size != MAC_BYTES) return false

        return constantTimeEquals(macOf(nonce), given)
    }

    /** Build a code carrying the given [nonce] (same MAC construction as [isValid]). */
    fun generate(nonce: ByteArray): String {
        require(nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        // bytesToHex emits lowercase, and this uppercases it to the form isValid normalises input
        // to.
        return "$PREFIX-${bytesToHex(nonce)}-${bytesToHex(macOf(nonce))}".uppercase()
    }

    private fun macOf(nonce: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(KEY, "HmacSHA256"))
        // Keeps the first 4 of the 32 HMAC-SHA256 bytes.
        return mac.doFinal(nonce).copyOf(MAC_BYTES)
    }

    /**
     * Every byte difference is ORed in with no early return, so timing doesn't reveal where the
     * first mismatch is.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    private fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    private fun hexToBytes(hex: String): ByteArray? {
        // Empty or odd-length input returns null. Characters that toInt(16) rejects are caught by
        // runCatching and also give null.
        if (hex.isEmpty() || hex.length % 2 != 0) return null
        return runCatching {
            ByteArray(hex.length / 2) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        }.getOrNull()
    }

    /** The HMAC key. */
    private val KEY: ByteArray = "PROMO_KEY_PLACEHOLDER".toByteArray()
}
