package com.obvotec.agylia.agylia.Util

/**
 * Hex encoding of the Realm key, two lowercase characters per byte.
 */
object Store {

    fun hexStringToByteArray(s: String): ByteArray {
        val data = ByteArray(s.length / 2)
        for (i in data.indices) {
            data[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return data
    }

    fun bytesToHex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (byte in b) {
            sb.append(String.format("%02x", byte.toInt() and 0xff))
        }
        return sb.toString()
    }
}
