/*
 * Holds a list of element groups beside the encoded bytes passed to EncodedBlob, and renders them
 * in toString. For each group, the data of the PRIMARY element goes to a static method found by
 * reflection from decoded class and method names, and the result is collected. An empty string
 * stands in when the element, its data or the result is null. The values are joined between a
 * decoded prefix and suffix, followed by the superclass string. The companion counters are shared
 * by all instances and change on every group.
 */
package com.s.aa

import android.graphics.PointF
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import com.s.cipher.ReverseTableState
import java.io.UnsupportedEncodingException

class ElementGroupBlob(list: List<List<DataElement>>, bs: ByteArray) : EncodedBlob(bs, false, 0) {
    /**
     * Keeps the caller's list reference without copying, so later changes to that list show up in
     * toString.
     */
    private val blocks: List<List<DataElement>> = list

    override fun toString(): String {
        val values = ArrayList<Any>(blocks.size)
        for (group in blocks) {
            var result: Any? = null
            val element = DataElements.find(group, ElementTags.PRIMARY)
            var value: Any = ""
            val data = element?.data()
            val step: Int
            if (element != null && data != null) {
                val hitStep = tally + 119
                counter = hitStep % 128
                val hitParity = hitStep % 2
                // The names are decoded on every call. The target must be a public static method
                // taking a byte array, since invoke gets a null receiver. Failures, including
                // InvocationTargetException, are unwrapped to their cause when there is one before
                // rethrowing.
                try {
                    val args = arrayOf<Any>(data)
                    val classOut = arrayOfNulls<Any>(1)
                    decodeChars(null, null, TextUtils.getOffsetBefore("", 0) + 127, "", classOut)
                    val target = Class.forName((classOut[0] as String).intern())
                    val methodOut = arrayOfNulls<Any>(1)
                    decodeChars(null, null, 127 - PointF.length(0.0f, 0.0f).compareTo(0.0f), "", methodOut)
                    result = target.getMethod((methodOut[0] as String).intern(), ByteArray::class.java).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                step = tally + 55
                counter = step % 128
            } else {
                step = counter + 25
                tally = step % 128
            }
            val parity = step % 2
            // A null result leaves the empty-string placeholder, so each group still adds exactly
            // one entry.
            if (result != null) {
                CdmaCellLocation.convertQuartSecToDecDegrees(0)
                value = result
            } else {
                val missStep = counter + 125
                tally = missStep % 128
                val missParity = missStep % 2
            }
            values.add(value)
        }
        // joinToString separates the values with ", " by default.
        val joined = values.joinToString()
        val sb = StringBuilder()
        val prefixOut = arrayOfNulls<Any>(1)
        decodeChars(null, null, 127 - (Process.myPid() shr 22), "", prefixOut)
        val withValues = sb.append((prefixOut[0] as String).intern()).append(joined)
        val suffixOut = arrayOfNulls<Any>(1)
        decodeChars(null, null, KeyEvent.getDeadChar(0, 0) + 127, "", suffixOut)
        return withValues.append((suffixOut[0] as String).intern()).append(super.toString()).toString()
    }

    companion object {
        private var billingFlag = true
        private var chars: CharArray = charArrayOf()
        private var counter = 1
        private var shift = 150
        private var tally = 0
        private var useCharTable = true

        // Reads the source back to front and maps each entry through the char table
        @Throws(UnsupportedEncodingException::class)
        private fun decodeChars(codes: IntArray?, text: String?, offset: Int, encoded: String?, out: Array<Any?>) {
            val bytes = if (encoded != null) (encoded as java.lang.String).getBytes("") else null
            val textChars = text?.toCharArray()
            val result = synchronized(ReverseTableState.lock) {
                // The companion table and base are read once, so the whole loop uses one
                // consistent pair.
                val table = chars
                val base = shift
                // The input depends on the flags. With useCharTable set it uses encoded's bytes
                // plus offset; with only billingFlag set it uses text's chars minus offset;
                // otherwise it uses codes minus offset. The chosen input must be non-null, or !!
                // throws.
                if (useCharTable) {
                    ReverseTableState.length = bytes!!.size
                    val decoded = CharArray(ReverseTableState.length)
                    ReverseTableState.index = 0
                    while (ReverseTableState.index < ReverseTableState.length) {
                        // Output char i comes from the source entry at length-1-i, shifted by
                        // offset to index the table, minus shift.
                        decoded[ReverseTableState.index] =
                            table[bytes[ReverseTableState.length - 1 - ReverseTableState.index] + offset] - base
                        ReverseTableState.index++
                    }
                    String(decoded)
                } else if (billingFlag) {
                    ReverseTableState.length = textChars!!.size
                    val decoded = CharArray(ReverseTableState.length)
                    ReverseTableState.index = 0
                    while (ReverseTableState.index < ReverseTableState.length) {
                        decoded[ReverseTableState.index] =
                            table[textChars[ReverseTableState.length - 1 - ReverseTableState.index].code - offset] - base
                        ReverseTableState.index++
                    }
                    String(decoded)
                } else {
                    ReverseTableState.length = codes!!.size
                    val decoded = CharArray(ReverseTableState.length)
                    ReverseTableState.index = 0
                    while (ReverseTableState.index < ReverseTableState.length) {
                        decoded[ReverseTableState.index] =
                            table[codes[ReverseTableState.length - 1 - ReverseTableState.index] - offset] - base
                        ReverseTableState.index++
                    }
                    String(decoded)
                }
            }
            out[0] = result
        }
    }
}
