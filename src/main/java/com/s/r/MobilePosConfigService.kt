/*
 * Sends a config download request from a background scope and, on success, copies two fields of
 * the response into the holders from ResponseHolders. The API class, method, request class,
 * response class and field names are rebuilt at run time from callStrings by decodeCallString and
 * used through reflection. Each response kind is logged through ReaderLog, and the caller never
 * receives a result. The companion also fills encodedData once at initialization, and decodeString
 * and decodeName read from it.
 */
package com.s.r

import com.stripe.jvmcore.crpcclient.CrpcClient
import com.stripe.jvmcore.crpcclient.CrpcResponse
import com.stripe.proto.api.armada.ArmadaApi
import com.stripe.proto.api.armada.DownloadMobilePosConfigRequest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MobilePosConfigService(
    private val api: ArmadaApi,
    internal val requestContextProvider: CrpcClient.CrpcRequestContextProvider,
    dispatcher: CoroutineDispatcher,
) {

    /**
     * SupervisorJob stops one failed download from cancelling the scope, so later calls can still
     * launch. Nothing in this class cancels the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Returns at once. Exceptions from the reflective call fail only the launched coroutine and
     * never reach the caller.
     */
    fun downloadMobilePosConfig(
        request: DownloadMobilePosConfigRequest,
    ) {
        scope.launch {
            // The API class, method and request class are looked up by names packed in callStrings.
            val callResponse = try {
                // Each decode writes its string into element 0 of a one-slot array, which is then
                // read back as a String.
                val apiClassName = arrayOfNulls<Any>(1)
                decodeCallString(22, callStrings[8].toShort(), callStrings[15], apiClassName)
                val apiClass = Class.forName(apiClassName[0] as String)
                val methodName = arrayOfNulls<Any>(1)
                decodeCallString(36, 111, callStrings[28], methodName)
                val requestClassName = arrayOfNulls<Any>(1)
                decodeCallString(callStrings[28], 54, callStrings[15], requestClassName)
                // The method is found by its rebuilt name and request class, then invoked on api
                // with the request. Its return value is checked against the CrpcResponse kinds
                // below.
                apiClass.getMethod(methodName[0] as String, Class.forName(requestClassName[0] as String))
                    .invoke(api, request)
            } catch (e: Throwable) {
                // Reflection wraps exceptions from the invoked method, so rethrowing the cause
                // surfaces the original.
                throw e.cause ?: e
            }
            // A response of none of the three checked kinds, null included, falls through and
            // nothing is logged.
            if (callResponse is CrpcResponse.ApplicationError) {
                ReaderLog.logInfo("downloadMobilePosConfig ApplicationError.")
            } else if (callResponse is CrpcResponse.RpcError) {
                ReaderLog.logInfo("downloadMobilePosConfig RpcError.")
            } else if (callResponse is CrpcResponse.Success) {
                ReaderLog.logInfo("downloadMobilePosConfig Success.")
                // Both holders read from the same response object. Here callStrings[15] serves as
                // both the length key and the value key for the class name.
                val firstHolder = ResponseHolders.first()
                val firstResponse = callResponse.response
                val firstClassKey = callStrings[15]
                val firstClassName = arrayOfNulls<Any>(1)
                // The index key is callStrings[15] with bits 0x85 set, then narrowed to Short.
                decodeCallString(firstClassKey, (firstClassKey.toInt() or 0x85).toShort(), firstClassKey, firstClassName)
                val firstClass = Class.forName(firstClassName[0] as String)
                // The length key is callStrings[30] negated and narrowed back to a Byte.
                val firstFieldKey = (-callStrings[30]).toByte()
                val firstFieldName = arrayOfNulls<Any>(1)
                decodeCallString(firstFieldKey, (firstFieldKey.toInt() or 0x8a).toShort(), callStrings[15], firstFieldName)
                // getField finds public fields only, inherited ones included. The field's current
                // value is read from the response and stored in the holder.
                firstHolder.set(firstClass.getField(firstFieldName[0] as String).get(firstResponse))
                val secondHolder = ResponseHolders.second()
                val secondResponse = callResponse.response
                val secondClassKey = callStrings[15]
                val secondClassName = arrayOfNulls<Any>(1)
                // Uses the same keys as the first lookup, so both fields come from the same class.
                decodeCallString(secondClassKey, (secondClassKey.toInt() or 0x85).toShort(), secondClassKey, secondClassName)
                val secondClass = Class.forName(secondClassName[0] as String)
                val secondFieldName = arrayOfNulls<Any>(1)
                // Unlike the first field name, this one uses literal length and index keys.
                decodeCallString(39, 35, callStrings[25], secondFieldName)
                secondHolder.set(secondClass.getField(secondFieldName[0] as String).get(secondResponse))
            }
        }
    }

    companion object {
        @JvmField
        var encodedData: ByteArray? = null

        var key: Int = 0

        /**
         * Companion initializers run in declaration order, so this block runs after encodedData
         * gets its null default, and the values it sets are not overwritten.
         */
        init {
            initEncodedData()
        }

        private val TAG = MobilePosConfigService::class.simpleName

        const val callKey = 233

        /**
         * Step bytes for decodeCallString. downloadMobilePosConfig also reads single entries
         * directly as keys.
         */
        private val callStrings = byteArrayOf(45, -7, -33, -21, 10, -4, -65, 67, -1, -4, -11, 5, -13, -57, 64, 0, -5, 3, -7, -67, 49, 13, -9, -61, 49, 15, -7, -14, 1, -5, -53, 17, 47, -7, -14, 1, -5, -34, 45, -9, -15, -6, 1, -1, 11, -21, 5, -3, -6, 17, -1, -5, -15, -8, 5, 4, -13, 4, 10, 10, -4, -65, 67, -1, -4, -11, 5, -13, -57, 64, 0, -5, 3, -7, -67, 49, 13, -9, -61, 49, 15, -7, -14, 1, -5, -53, 20, 41, 6, -11, -4, 1, -16, 1, -25, 32, -15, 5, 1, -9, -23, 29, 2, -50, 42, -3, -10, 1, -4, -23, 17, 10, 2, -18, 12, -1, 9, 6, -11, -4, 1, -16, 1, -25, 32, -15, 5, 1, -9, -23, 29, 2, -50, 42, -3, -10, 1, -4, 10, -4, -65, 67, -1, -4, -11, 5, -13, -57, 64, 0, -5, 3, -7, -67, 49, 13, -9, -61, 49, 15, -7, -14, 1, -5, -53, 20, 41, 6, -11, -4, 1, -16, 1, -25, 32, -15, 5, 1, -9, -23, 29, 2, -50, 42, -3, -10, 1, -4, -23, 17, 12, -5, -3, -3, 3, -16, 10, -3, -10, 1, -4)

        private fun initEncodedData() {
            encodedData = byteArrayOf(60, -99, -66, 72, 17, 3, -58, 74, 6, 3, -4, 12, -6, -50, 71, 7, 2, 10, 0, -60, 56, 20, -2, -54, 56, 22, 0, -7, 8, 2, -46, 27, 48, 13, -4, 3, 8, -9, 8, -18, 39, -8, 12, 8, -2, -16, 36, 9, -43, 49, 4, -3, 8, 3, -16, 24, 17, 9, -11, 19, 6, 17, 3, -58, 74, 6, 3, -4, 12, -6, -50, 71, 7, 2, 10, 0, -60, 68, 7, -6, 6, 12, -57, 58, 17, 3, 5, 7, 4, -59, 27, 38, 22, -8, -1, 7, -23, 42, -3, 14, 17, 3, -58, 74, 6, 3, -4, 12, -6, -50, 71, 7, 2, 10, 0, -60, 56, 20, -2, -54, 56, 22, 0, -7, 8, 2, -46, 27, 48, 13, -4, 3, 8, -9, 8, -18, 39, -8, 12, 8, -2, -16, 36, 9, -43, 49, 4, -3, 8, 3, -16, 24, 17, 9, -11, 19, 6, -75, 35, 5, 19, 4, 9, -11, 49, 4, -3, 8, 3)
            key = 166
        }

        /**
         * Throws NullPointerException if encodedData has been set to null.
         */
        internal val nameBytes: ByteArray get() = encodedData!!
        /**
         * Widens each Byte key to the type decodeString takes, and negative bytes stay negative.
         */
        internal fun decodeName(valueKey: Byte, indexKey: Byte, lengthKey: Byte, out: Array<Any?>) = decodeString(valueKey.toShort(), indexKey.toInt(), lengthKey.toShort(), out)

        // Rebuilds a string from encodedData and stores it in out[0].
        @JvmStatic
        internal fun decodeString(valueKey: Short, indexKey: Int, lengthKey: Short, out: Array<Any?>) {
            val bytes = encodedData
            // Length is 70 - 6 * lengthKey, so lengthKey 10 gives 10 bytes. Any lengthKey above 11
            // gives a negative size and fails. The first read is at 99 - 3 * indexKey + 1, so
            // indexKey 30 starts at index 10.
            var value = 99 - valueKey * 2
            var index = 99 - indexKey * 3
            val length = 70 - lengthKey * 6
            val decoded = ByteArray(length)
            val last = length - 1
            var position = 0
            if (bytes == null) {
                value = last + index - 5
            }
            // Each step stores the low 8 bits of value, stops once the last slot is written, and
            // otherwise adds the next byte minus 5. A string of n bytes reads n - 1 bytes.
            while (true) {
                index++
                decoded[position] = value.toByte()
                if (position == last) {
                    out[0] = String(decoded, Charsets.ISO_8859_1)
                    return
                }
                position++
                value = value + bytes!![index] - 5
            }
        }

        // Rebuilds a string from callStrings and stores it in out[0].
        private fun decodeCallString(lengthKey: Byte, indexKey: Short, valueKey: Byte, out: Array<Any?>) {
            val bytes = callStrings
            var value = valueKey + 99
            // lengthKey must stay below 59. The first call passes 22, which gives a 37-byte
            // string.
            val length = 59 - lengthKey
            // Index is incremented before each read, so the first step byte is
            // callStrings[indexKey + 5]; indexKey 111 starts at 116.
            var index = indexKey + 4
            val decoded = ByteArray(length)
            val last = length - 1
            var position = 0
            if (bytes == null) {
                value = last + index + 2
            }
            // Each step stores the low 8 bits of value, returns after writing the last slot, and
            // otherwise adds the next step byte plus 2.
            while (true) {
                index++
                decoded[position] = value.toByte()
                val next = position + 1
                if (position == last) {
                    out[0] = String(decoded, Charsets.ISO_8859_1)
                    return
                }
                val step = bytes[index]
                position = next
                value = value + step + 2
            }
        }
    }
}
