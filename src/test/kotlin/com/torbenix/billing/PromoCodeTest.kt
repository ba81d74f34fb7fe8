/*
 * Checks PromoCode.isValid against a code produced by PromoCode.generate from fixed bytes.
 * Lowercase and extra spaces, including around the separators, are accepted. A changed first
 * segment, an extra or missing segment, an altered character in either later segment, a tab,
 * trailing data and the empty string are all rejected.
 */
package com.torbenix.billing

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PromoCodeTest {

    private val code = PromoCode.generate(byteArrayOf(0x12, 0x34, 0x56, 0x78))

    @Test fun aGeneratedCodeIsValidInAnyCaseAndSpacing() {
        assertTrue(PromoCode.isValid(code))
        assertTrue(PromoCode.isValid(code.lowercase()))
        assertTrue(PromoCode.isValid("  ${code.replace("-", " - ")}\n"))
    }

    @Test fun malformedOrForgedCodesAreRejected() {
        // The destructuring needs at least three dash-separated parts.
        val (_, nonce, mac) = code.split("-")
        assertFalse(PromoCode.isValid("THX-$nonce-$mac"))
        assertFalse(PromoCode.isValid("THP-$nonce-$mac-00"))
        assertFalse(PromoCode.isValid("THP-$nonce"))
        // The last character of the middle segment is replaced with Z.
        assertFalse(PromoCode.isValid("THP-${nonce.dropLast(1)}Z-$mac"))
        // Shortening the middle segment by two characters must also fail.
        assertFalse(PromoCode.isValid("THP-${nonce.dropLast(2)}-$mac"))
        // The last character is swapped for '1' if it was '0' and for '0' otherwise, so the value
        // always differs.
        assertFalse(PromoCode.isValid("THP-$nonce-${mac.dropLast(1)}${if (mac.last() == '0') '1' else '0'}"))
        assertFalse(PromoCode.isValid("THP-$nonce\t-$mac"))
        // Trailing data after whitespace must not be ignored.
        assertFalse(PromoCode.isValid(code + " ".repeat(3) + "0".repeat(64)))
        assertFalse(PromoCode.isValid(""))
    }
}
