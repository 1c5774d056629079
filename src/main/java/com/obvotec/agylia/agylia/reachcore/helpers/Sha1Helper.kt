/*
 * Computes SHA-1 digests of UTF-8 encoded strings, either as raw bytes or as lowercase hex.
 * hexStringFromString builds on bytesFromString, so it shares the same fallback.
 */
package com.obvotec.agylia.agylia.reachcore.helpers

import com.google.api.client.repackaged.org.apache.commons.codec.binary.StringUtils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Sha1Helper {

    fun bytesFromString(input: String): ByteArray {
        var md: MessageDigest
        try {
            md = MessageDigest.getInstance("SHA-1")
        } catch (ex: NoSuchAlgorithmException) {
            // Returns a one-byte array rather than throwing when SHA-1 is unavailable.
            return ByteArray(1)
        }

        md.update(StringUtils.getBytesUtf8(input))
        return md.digest()
    }

    fun hexStringFromString(input: String): String {
        val bytes = bytesFromString(input)
        val result = StringBuilder()
        // Each byte becomes two lowercase hex digits, negatives included (-1 gives ff), so a
        // 20-byte digest yields 40 characters.
        for (b in bytes) result.append(String.format("%1\$02x", b))
        return result.toString()
    }
}
