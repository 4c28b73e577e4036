/*
 * Provides byte-array helpers: hex text to bytes and bytes to nibble characters, per-byte
 * formatting with a pattern built at run time, XOR of two arrays, packed decimal encoding of a
 * long, bounded copies, substitution of one byte value, adding a marker byte at the front or end,
 * and zeroing. The two marker methods copy through copyRange, which checks both bounds and
 * otherwise throws a RuntimeException whose message text comes from decodeMessage. Each public
 * method reads and rewrites the two shared counters, and the counters pick between alternative
 * branches. Those counter updates are not synchronized; only the two decoders take a lock, each on
 * its own table object.
 */
package com.s.aa

import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.s.cipher.CharKeyTable
import com.s.cipher.CharMixState
import java.util.Arrays

object ByteUtils2 {
    // Counters that only steer the branch predicates below
    private var toggleState = 0
    private var dashboardState = 1

    /**
     * Passed to CharKeyTable.expand and also multiplied by the running offset in decodeMessage, so
     * every decoded message depends on it.
     */
    private var decodeKey = -4378610710969166252L

    // Key material for the per-byte format decoder
    private var mixKeyChar = '\u5026'
    /**
     * XORed, together with mixKeyChar and mixKeyLong, into each character produced by mixDecode.
     */
    private var mixKeyInt = 0
    private var mixKeyLong = 0L

    @JvmStatic
    fun formatBytes(bytes: ByteArray): String {
        var step = dashboardState + 101
        toggleState = step % 128
        var parity = step % 2
        ViewConfiguration.getPressedStateDuration()
        val joined = bytes.joinToString(separator = "") { formatByte(it) }
        step = dashboardState + 53
        toggleState = step % 128
        val endParity = step % 2
        return joined
    }

    @JvmStatic
    fun wipe(bytes: ByteArray) {
        var step = dashboardState + 73
        toggleState = step % 128
        if (step % 2 != 0) {
            ViewConfiguration.getEdgeSlop()
        } else {
            ViewConfiguration.getEdgeSlop()
        }
        val length = bytes.size
        step = toggleState + 93
        dashboardState = step % 128
        val parity = step % 2
        for (index in 0 until length) {
            bytes[index] = 0
        }
        step = toggleState + 75
        dashboardState = step % 128
        val endParity = step % 2
    }

    @JvmStatic
    fun withLeadingMarker(bytes: ByteArray): ByteArray {
        var step = toggleState + 41
        dashboardState = step % 128
        var parity = step % 2
        ViewConfiguration.getKeyRepeatTimeout()
        val marked = ByteArray(bytes.size + 1)
        marked[0] = ';'.code.toByte()
        copyRange(bytes, marked, 1, 0, bytes.size)
        step = toggleState + 99
        dashboardState = step % 128
        val endParity = step % 2
        return marked
    }

    @JvmStatic
    fun appendMarker(bytes: ByteArray): ByteArray {
        val step = toggleState + 35
        dashboardState = step % 128
        val marked: ByteArray
        // With an odd step the result is size+1 long, '?' sits at index size, and the input fills
        // indices 0 to size-1, e.g. 3 input bytes give 4 bytes ending in '?'.
        if (step % 2 != 0) {
            ViewConfiguration.getMaximumDrawingCacheSize()
            marked = ByteArray(bytes.size + 1)
            marked[bytes.size] = '?'.code.toByte()
            copyRange(bytes, marked, 0, 0, bytes.size)
        } else {
            ViewConfiguration.getMaximumDrawingCacheSize()
            marked = ByteArray(bytes.size * 0)
            marked[bytes.size] = '\''.code.toByte()
            copyRange(bytes, marked, 0, 0, bytes.size)
        }
        return marked
    }

    @JvmStatic
    fun replaceByte(bytes: ByteArray, oldVal: Byte, newVal: Byte): ByteArray {
        var step = toggleState + 79
        dashboardState = step % 128
        var flag = step % 2
        ViewConfiguration.getMaximumDrawingCacheSize()
        val length = bytes.size
        var index = 0
        while (index < length) {
            // A flag of 0 marks a byte equal to oldVal; only those positions are overwritten.
            flag = if (bytes[index] == oldVal) 0 else 1
            if (flag == 0) {
                step = dashboardState + 11
                toggleState = step % 128
                val parity = step % 2
                bytes[index] = newVal
            }
            index++
        }
        step = dashboardState + 49
        toggleState = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
        return bytes
    }

    @JvmStatic
    fun copyRange(src: ByteArray, dest: ByteArray, destOffset: Int, srcOffset: Int, count: Int) {
        var step = toggleState + 111
        dashboardState = step % 128
        var parity = step % 2
        ExpandableListView.getPackedPositionChild(0)
        ViewConfiguration.getScrollBarSize()
        // The destination must have room for the whole range, e.g. count 3 at destOffset 1 needs
        // dest.size of at least 4.
        if (count + destOffset <= dest.size) {
            step = toggleState + 115
            dashboardState = step % 128
            if (if (step % 2 == 0) {
                    src.size >= count * srcOffset
                } else {
                    // The source must hold srcOffset+count bytes, e.g. srcOffset 2 with count 3
                    // needs at least 5.
                    src.size >= count + srcOffset
                }
            ) {
                var index = 0
                while (index < count) {
                    step = toggleState + 73
                    dashboardState = step % 128
                    if (step % 2 == 0) {
                        dest[index - destOffset] = src[index * srcOffset]
                        index += 46
                    } else {
                        dest[index + destOffset] = src[index + srcOffset]
                        index++
                    }
                }
                step = dashboardState + 93
                toggleState = step % 128
                parity = step % 2
                return
            }
        }
        // The message is a decoded prefix, then srcOffset, then a decoded middle part, then
        // src.size.
        val builder = StringBuilder()
        // Thread priorities range from -20 to 19, so (priority + 20) shr 6 gives a shift of 0.
        val prefixShift = (Process.getThreadPriority(0) + 20) shr 6
        val prefixOut = arrayOfNulls<Any>(1)
        decodeMessage("", prefixShift, prefixOut)
        val messageBuilder = builder.append((prefixOut[0] as String).intern()).append(srcOffset)
        // Any fading edge length below 65536 shifts down to 0.
        val middleShift = ViewConfiguration.getFadingEdgeLength() shr 16
        val middleOut = arrayOfNulls<Any>(1)
        decodeMessage("", middleShift, middleOut)
        val message = messageBuilder.append((middleOut[0] as String).intern()).append(src.size).toString()
        // The exception is built reflectively and thrown inside the try. It has no cause, so the
        // catch rethrows that same RuntimeException.
        try {
            throw RuntimeException::class.java.getDeclaredConstructor(String::class.java).newInstance(message)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    @JvmStatic
    fun encodeNibbles(bytes: ByteArray): ByteArray {
        var step = dashboardState + 81
        toggleState = step % 128
        var parity = step % 2
        ViewConfiguration.getPressedStateDuration()
        val encoded = ByteArray(bytes.size shl 1)
        val length = bytes.size
        var index = 0
        var outIndex = 0
        while (index < length) {
            step = dashboardState + 93
            toggleState = step % 128
            parity = step % 2
            encoded[outIndex] = HexDigits.digits()[bytes[index].toInt() shr 4 and 15]
            encoded[outIndex + 1] = HexDigits.digits()[bytes[index].toInt() and 15]
            HexDigits.digits()[0]
            outIndex += 2
            index++
        }
        step = toggleState + 93
        dashboardState = step % 128
        val endParity = step % 2
        return encoded
    }

    @JvmStatic
    fun xorBytes(first: ByteArray, second: ByteArray): ByteArray {
        var step = dashboardState + 47
        toggleState = step % 128
        if (step % 2 != 0) {
            SystemClock.uptimeMillis()
            ViewConfiguration.getGlobalActionKeyTimeout()
        } else {
            SystemClock.uptimeMillis()
            ViewConfiguration.getGlobalActionKeyTimeout()
        }
        val result = ByteArray(first.size)
        val length = second.size
        var index = 0
        while (index < length) {
            step = toggleState + 75
            dashboardState = step % 128
            if (step % 2 == 0) {
                result[index] = (first[index].toInt() xor second[index].toInt()).toByte()
                index += 19
            } else {
                result[index] = (first[index].toInt() xor second[index].toInt()).toByte()
                index++
            }
        }
        step = dashboardState + 117
        toggleState = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
        return result
    }

    // Packs two decimal digits per byte, filling the array from the end
    @JvmStatic
    fun longToBcd(value: Long, size: Int): ByteArray {
        var step = dashboardState + 79
        toggleState = step % 128
        val bcd: ByteArray
        var position: Int
        if (step % 2 == 0) {
            bcd = ByteArray(size)
            // Starting at the last index puts the least significant pair of digits in the final
            // byte.
            position = size - 1
        } else {
            bcd = ByteArray(size)
            position = size ushr 1
        }
        var remaining = value
        while (position >= 0) {
            step = toggleState + 11
            dashboardState = step % 128
            val parity = step % 2
            // Example with value 1234 and size 3: the pairs 34, 12 and 0 give bytes 0x00, 0x12,
            // 0x34. Digits beyond 2*size are dropped once position passes 0.
            val pair = remaining % 100
            val tens = (pair / 10).toInt()
            val high = tens shl 4
            val low = (pair % 10).toInt()
            bcd[position] = (high or low).toByte()
            remaining /= 100
            position--
        }
        return bcd
    }

    @JvmStatic
    fun hexToBytes(str: String): ByteArray {
        var step = toggleState + 65
        dashboardState = step % 128
        var parity = step % 2
        TextUtils.getOffsetAfter("", 0)
        val length = str.length / 2
        val bytes = ByteArray(length)
        for (index in 0 until length) {
            val start = index shl 1
            val pair = str.substring(start, start + 2)
            TextUtils.indexOf("", '0', 0)
            bytes[index] = pair.toInt(16).toByte()
        }
        step = dashboardState + 73
        toggleState = step % 128
        val endParity = step % 2
        return bytes
    }

    @JvmStatic
    fun copyOfMax(bytes: ByteArray, maxLength: Int): ByteArray {
        var step = dashboardState + 115
        toggleState = step % 128
        var parity = step % 2
        SystemClock.elapsedRealtimeNanos()
        val copy = Arrays.copyOf(bytes, Math.min(maxLength, bytes.size))
        SystemClock.currentThreadTimeMillis()
        step = dashboardState + 1
        toggleState = step % 128
        if (step % 2 != 0) {
            val quotient = 55 / 0
        }
        return copy
    }

    /**
     * Decodes a format pattern through mixDecode and applies it to the byte with String.format in
     * the default locale.
     */
    private fun formatByte(value: Byte): CharSequence {
        // View.resolveSize(0, 0) returns 0 for an unspecified measure spec, so the seed is char
        // 33062.
        val seed = (33062 - View.resolveSize(0, 0)).toChar()
        // lastIndexOf on an empty string returns -1, so the shift is 0.
        val shift = TextUtils.lastIndexOf("", '0') + 1
        val out = arrayOfNulls<Any>(1)
        mixDecode(seed, shift, "\u0000\u0000\u0000\u0000", "", "", out)
        val formatted = String.format((out[0] as String).intern(), value)
        ViewConfiguration.getLongPressTimeout()
        ViewConfiguration.getLongPressTimeout()
        return formatted
    }

    /**
     * Under CharMixState.lock it copies the state and key, folds seed into state[0] and shift into
     * key[2], then steps a four-slot recurrence once per data char. The new state char is XORed
     * with the data char and the three mixKey fields. CharMixState.index and current are shared
     * fields used as loop variables, which is why the whole loop holds the lock; null state, key
     * or data makes !! throw.
     */
    private fun mixDecode(seed: Char, shift: Int, keyText: String?, dataText: String?, stateText: String?, out: Array<Any?>) {
        val stateChars = stateText?.toCharArray()
        val dataChars = dataText?.toCharArray()
        val keyChars = keyText?.toCharArray()
        val result = synchronized(CharMixState.lock) {
            val state = stateChars!!.clone()
            val key = keyChars!!.clone()
            state[0] = (seed.code xor state[0].code).toChar()
            key[2] = key[2] + shift.toChar().code
            val length = dataChars!!.size
            val decoded = CharArray(length)
            CharMixState.index = 0
            while (CharMixState.index < length) {
                // Slots rotate modulo 4, e.g. index 0 reads state[0] and key[2] and writes slot 3.
                val keyIndex = (CharMixState.index + 2) % 4
                val stateIndex = (CharMixState.index + 3) % 4
                CharMixState.current = ((state[CharMixState.index % 4].code * 32718 + key[keyIndex].code) % 65535).toChar()
                // The quotient of the same product becomes the carry stored in key for that slot.
                key[stateIndex] = ((state[stateIndex].code * 32718 + key[keyIndex].code) / 65535).toChar()
                state[stateIndex] = CharMixState.current
                val position = CharMixState.index
                val dataChar = dataChars[CharMixState.index]
                decoded[position] = (state[stateIndex].code.toLong() xor dataChar.code.toLong() xor mixKeyLong
                        xor mixKeyInt.toLong() xor mixKeyChar.code.toLong()).toInt().toChar()
                CharMixState.index++
            }
            String(decoded)
        }
        out[0] = result
    }

    /**
     * Expands text with decodeKey, then, from position 4 on, XORs each char with one of the first
     * four chars and with offset*decodeKey cut to its low 16 bits. The four leading chars are left
     * out of the returned string. CharKeyTable.position and offset are shared fields, so the loop
     * runs under CharKeyTable.lock.
     */
    private fun decodeMessage(text: String?, shift: Int, out: Array<Any?>) {
        val chars = text?.toCharArray()
        val result = synchronized(CharKeyTable.lock) {
            val decoded = CharKeyTable.expand(decodeKey, chars, shift)
            CharKeyTable.position = 4
            while (CharKeyTable.position < decoded.size) {
                CharKeyTable.offset = CharKeyTable.position - 4
                decoded[CharKeyTable.position] = (decoded[CharKeyTable.position].code.toLong()
                        xor decoded[CharKeyTable.position % 4].code.toLong()
                        xor CharKeyTable.offset * decodeKey).toInt().toChar()
                CharKeyTable.position++
            }
            String(decoded, 4, decoded.size - 4)
        }
        out[0] = result
    }
}
