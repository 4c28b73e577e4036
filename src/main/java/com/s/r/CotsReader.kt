/*
 * Holds a reader serial with an error code and a message that defaults to that code's own message.
 * It replaces the data-class hash with one that mixes the serial, an Int returned by a CotsError
 * method looked up by name at run time, and the message; equals stays generated and compares all
 * three properties.
 */
package com.s.r

import com.stripe.cots.common.CotsError

data class CotsReader(
    val serial: String,
    val errorCode: CotsError = CotsError.NONE,
    val message: String = errorCode.message,
) {
    /**
     * The result is ((serial.hashCode() * 31) + the error code's Int) * 31 + message.hashCode(),
     * with Int arithmetic wrapping on overflow.
     */
    override fun hashCode(): Int {
        val serialHash = serial.hashCode() * 31
        // The error code's part comes from a CotsError method whose name is packed in methodNameBytes.
        val errorCodeHash = try {
            val bytes = methodNameBytes
            // The 8-byte name starts from a fixed value, and each later byte adds 3 minus the next
            // entry of methodNameBytes, beginning at index 4.
            val name = ByteArray(8)
            var value = 104
            var position = 0
            var index = 3
            if (bytes == null) {
                value = 8 - 104 + 3
            }
            while (true) {
                name[position] = value.toByte()
                if (++position == 8) {
                    break
                }
                index++
                value = value - bytes[index] + 3
            }
            CotsError::class.java.getMethod(String(name, Charsets.ISO_8859_1)).invoke(errorCode) as Int
        } catch (e: Throwable) {
            // Reflection wraps exceptions thrown inside the invoked method, so rethrowing the
            // cause surfaces the original exception.
            throw e.cause ?: e
        }
        return (serialHash + errorCodeHash) * 31 + message.hashCode()
    }

    companion object {
        const val ValueKey = 239

        private val methodNameBytes = byteArrayOf(54, 54, -23, -97, 10, -15, 14, 40, -41, 14, 2)
    }
}
