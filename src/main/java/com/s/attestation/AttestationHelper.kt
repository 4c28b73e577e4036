/*
 * Runs a SafetyNet attestation for a nonce and turns the result into an object or a thrown error,
 * reaching most target classes and methods by reflection with names rebuilt at run time. attest
 * gets a client from a context, asks it for a task built from the nonce bytes and a decoded key,
 * then blocks on ResponseAwaiter.await, which registers success and failure listeners that share
 * one continuation. Names come from two running-sum byte decoders and a Feistel-style word
 * decoder, all reading tables assigned in the companion's init. Counters kept modulo 128 are
 * rewritten on most calls.
 */
package com.s.attestation

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.s.cipher.FeistelCipher
import com.s.decoder.ClassDecoder
import com.stripe.jvmcore.restclient.RestResponse
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.ByteString

/**
 * One instance is provided through injection, but all working state lives in the companion and the
 * nested object, so every caller shares the same tables and counters.
 */
@Singleton
class AttestationHelper @Inject constructor() {

    // Waits for the attestation task and hands its response back to the blocking caller.
    private object ResponseAwaiter {
        /**
         * LISTENER_SEED masked with 0xf0 gives 46 and 240 = 32, the start index used for the
         * failure listener's parameter type name.
         */
        const val LISTENER_SEED = 46
        private var secondaryCounter = 1
        /**
         * await reads entries 9, 76 and 108, so this table needs at least 109 bytes or an index
         * exception escapes from the listener registration.
         */
        private var table: ByteArray = byteArrayOf()
        private var primaryCounter = 0

        /**
         * Runs once on first access to the object, so the first await starts with primaryCounter
         * at 14.
         */
        init {
            val step = secondaryCounter + 13
            primaryCounter = step % 128
        }

        /**
         * Suspends until the task reports; both listeners share the single continuation, so
         * whichever fires decides whether await returns the response or throws the task's
         * exception.
         */
        suspend fun await(task: Task<SafetyNetApi.AttestationResponse>): SafetyNetApi.AttestationResponse {
            val entry = primaryCounter + 25
            secondaryCounter = entry % 128
            if (entry % 2 == 0) {
                throw NullPointerException()
            }
            // The block only registers the listeners and returns; the coroutine stays suspended
            // until a listener calls resumeWith.
            val response = suspendCoroutine<SafetyNetApi.AttestationResponse> { continuation ->
                val onSuccess: (SafetyNetApi.AttestationResponse) -> Unit = AttestationCallback(continuation)
                // The callback object is a function of the response, so it converts directly into
                // the listener's single method.
                val successListener = OnSuccessListener<SafetyNetApi.AttestationResponse>(onSuccess)
                // The value returned by this reflective call becomes the receiver of the second
                // call, so the success registration has to run first.
                val chained: Any? = try {
                    val args = arrayOf<Any?>(successListener)
                    val bytes = table
                    val classOut = arrayOfNulls<Any>(1)
                    // The receiver class name comes from table entries 9 and 76; the failure
                    // branch uses the same recipe, so both calls target one class.
                    decode(bytes[9].toInt(), bytes[76].toShort(), bytes[76], classOut)
                    val taskClass = Class.forName(classOut[0] as String)
                    val nameSeed = table[9]
                    val nameOut = arrayOfNulls<Any>(1)
                    // Start 96 picks the method that receives the success listener; the failure
                    // branch uses 77 with the same seed and size, so only the start index
                    // separates the two method names.
                    decode(96, nameSeed.toShort(), nameSeed, nameOut)
                    val methodName = nameOut[0] as String
                    val paramBytes = table
                    val paramOut = arrayOfNulls<Any>(1)
                    decode(115, paramBytes[76].toShort(), paramBytes[108], paramOut)
                    // invoke wraps an exception thrown inside the called method; the catch
                    // rethrows its cause, or the throwable itself when it has none.
                    taskClass.getMethod(methodName, Class.forName(paramOut[0] as String)).invoke(task, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Built with the same continuation, so a task failure resumes the very coroutine
                // that the success callback would otherwise resume.
                val failureListener = AttestationFailureListener(continuation)
                try {
                    val args = arrayOf<Any?>(failureListener)
                    val bytes = table
                    val classOut = arrayOfNulls<Any>(1)
                    decode(bytes[9].toInt(), bytes[76].toShort(), bytes[76], classOut)
                    val taskClass = Class.forName(classOut[0] as String)
                    val nameSeed = table[9]
                    val nameOut = arrayOfNulls<Any>(1)
                    decode(77, nameSeed.toShort(), nameSeed, nameOut)
                    val methodName = nameOut[0] as String
                    val paramStart = (LISTENER_SEED and 0xf0).toByte()
                    val paramBytes = table
                    val paramOut = arrayOfNulls<Any>(1)
                    decode(paramStart.toInt(), paramBytes[76].toShort(), paramBytes[108], paramOut)
                    // Invoked on the object returned by the first call rather than on task, so
                    // that object must be an instance of the decoded class.
                    taskClass.getMethod(methodName, Class.forName(paramOut[0] as String)).invoke(chained, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            val exit = secondaryCounter + 83
            primaryCounter = exit % 128
            return response
        }

        // Decodes an obfuscated name from the byte table into out[0].
        private fun decode(start: Int, seed: Short, size: Byte, out: Array<Any?>) {
            // The counter parity picks one of two parameter sets; in the odd set the name length
            // is size * 13 + 20 and the first character is seed * 2 + 97, so size 1 and seed 5
            // give 33 characters starting with code 107.
            val entry = primaryCounter + 113
            secondaryCounter = entry % 128
            val offset: Int
            val length: Int
            val source: ByteArray?
            var value: Int
            val result: ByteArray
            val lastIndex: Int
            var index: Int
            if (entry % 2 == 0) {
                offset = start + 56
                length = size / 97 + 97
                source = table
                value = 3 % seed + 16
                result = ByteArray(length)
                lastIndex = length + 54
                index = 1
            } else {
                offset = start + 4
                length = size * 13 + 20
                source = table
                value = seed * 2 + 97
                result = ByteArray(length)
                lastIndex = length - 1
                index = 0
            }
            var delta: Int
            var cursor = offset
            if (source == null) {
                delta = offset
            } else {
                // The first output byte is the seed-derived value itself; a name of length one
                // ends here.
                result[index] = value.toByte()
                if (index == lastIndex) {
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                index++
                delta = source[offset].toInt()
            }
            // Each later byte is the previous output plus the next table byte, read from offset
            // onward, so output k is the first value plus the sum of k table bytes, narrowed to a
            // byte.
            while (true) {
                value += delta
                cursor++
                val step = secondaryCounter + 85
                primaryCounter = step % 128
                result[index] = value.toByte()
                if (index == lastIndex) {
                    break
                }
                index++
                delta = source!![cursor].toInt()
            }
            // ISO-8859-1 maps each byte to the character with the same code, so negative bytes
            // become codes 128 to 255.
            out[0] = String(result, Charsets.ISO_8859_1)
        }
    }

    /**
     * Holds the tables and counters shared by attest and the decoders; the lateinit fields throw
     * on read until initTables and init assign them.
     */
    companion object {
        private var primaryCounter = 0
        private var secondaryCounter = 0
        /**
         * Round keys for decodeWords, which reads indices 0 to 17, so at least 18 entries are
         * needed; decodeWords works on a clone and never writes this array.
         */
        private lateinit var wordKeys: IntArray
        private lateinit var charTable: CharArray
        /**
         * Source bytes for decodeBytes; attest reads indices as high as 142.
         */
        private lateinit var encodedBytes: ByteArray

        @JvmField
        val DECODE_SEED: Int

        init {
            secondaryCounter = 1
            // The lateinit tables are assigned here, and the companion initializer finishes before
            // attest can run, so attest never reads them unassigned.
            initTables()
            encodedBytes = byteArrayOf()
            DECODE_SEED = 238
            val step = primaryCounter + 67
            secondaryCounter = step % 128
        }

        /**
         * Runs an attestation for [nonce] and returns the wrapped result;
         * throws when the response carries none.
         */
        @JvmStatic
        fun attest(context: Context, nonce: String): Any? {
            val entry = primaryCounter + 51
            secondaryCounter = entry % 128
            if (entry % 2 == 0) {
                throw NullPointerException()
            }
            // Calls a static method (null receiver) that takes the context and returns the client
            // used for the task request.
            val client: Any? = try {
                val args = arrayOf<Any?>(context)
                // 238 and 0x35 = 36, passed as size, so decodeBytes builds a 42-character class
                // name.
                val classStart = (DECODE_SEED and 0x35).toByte()
                val classSeed = encodedBytes[34]
                val classOut = arrayOfNulls<Any>(1)
                decodeBytes(211.toShort(), classStart, classSeed.toShort(), classOut)
                val clientClass = Class.forName(classOut[0] as String)
                val table = encodedBytes
                // The size is a table byte negated and narrowed back to a byte, so a byte of -128
                // stays -128 after the wrap.
                val nameSize = (-table[7]).toByte()
                val nameSeed = table[42]
                val nameOut = arrayOfNulls<Any>(1)
                decodeBytes(203.toShort(), nameSize, nameSeed.toShort(), nameOut)
                val methodName = nameOut[0] as String
                val paramTable = encodedBytes
                val paramStart = paramTable[42].toShort()
                val paramSeed = (-paramTable[7]).toByte()
                val paramOut = arrayOfNulls<Any>(1)
                decodeBytes(paramStart, (paramStart.toInt() or 0x11).toByte(), paramSeed.toShort(), paramOut)
                val paramClass = Class.forName(paramOut[0] as String)
                clientClass.getMethod(methodName, paramClass).invoke(null, *args)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The nonce reaches the request as its UTF-8 bytes, so each non-ASCII character takes
            // several bytes.
            val nonceBytes = nonce.toByteArray(Charsets.UTF_8)
            Color.alpha(0)
            val keyWords = intArrayOf()
            val keyLength = 39 - ExpandableListView.getPackedPositionGroup(0L)
            val keyOut = arrayOfNulls<Any>(1)
            // The key string is decoded from word pairs and cut to keyLength characters; interning
            // returns the pooled copy.
            decodeWords(keyWords, keyLength, keyOut)
            val apiKey = (keyOut[0] as String).intern()
            @Suppress("UNCHECKED_CAST")
            val task: Task<SafetyNetApi.AttestationResponse> = try {
                val args = arrayOfNulls<Any>(2)
                // Arguments follow parameter order: index 0 holds the nonce bytes and index 1 the
                // key, matching the ByteArray, String signature.
                args[1] = apiKey
                args[0] = nonceBytes
                val table = encodedBytes
                val classSize = (-table[28]).toByte()
                val classSeed = table[34]
                val classOut = arrayOfNulls<Any>(1)
                decodeBytes(97.toShort(), classSize, classSeed.toShort(), classOut)
                val clientClass = Class.forName(classOut[0] as String)
                val nameTable = encodedBytes
                val nameSize = nameTable[42]
                val nameSeed = (-nameTable[7]).toByte()
                val nameOut = arrayOfNulls<Any>(1)
                decodeBytes(144.toShort(), nameSize, nameSeed.toShort(), nameOut)
                clientClass.getMethod(nameOut[0] as String, ByteArray::class.java, String::class.java)
                    .invoke(client, *args) as Task<SafetyNetApi.AttestationResponse>
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            CdmaCellLocation.convertQuartSecToDecDegrees(0)
            // runBlocking parks the calling thread until await resumes, so attest must not run on
            // a thread the listeners need; runCatching keeps any failure for the report and
            // rethrows it at getOrThrow.
            val result = runCatching {
                runBlocking { ResponseAwaiter.await(task) }
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                val step = primaryCounter + 115
                secondaryCounter = step % 128
                (ClassDecoder.decode(
                    (Process.myTid() shr 22).toChar(),
                    (ViewConfiguration.getScrollDefaultDelay() shr 16) + 2181,
                    TextUtils.lastIndexOf("", '0') + 27
                ) as Class<*>).getField("Build").get(null)
                // A static no-arg method decides whether to report; only a non-null result starts
                // the background report.
                val reportEnabled: Any? = try {
                    val c = View.resolveSizeAndState(0, 0, 0).toChar()
                    val offset = 2181 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                    // For 0 quarter-seconds the conversion gives 0.0, so the sign term is 0 and
                    // the third argument stays 26.
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    (ClassDecoder.decode(
                        c, offset,
                        26 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
                    ) as Class<*>).getMethod("Terminal").invoke(null)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                if (reportEnabled != null) {
                    try {
                        (ClassDecoder.decode(
                            Color.green(0).toChar(),
                            (ViewConfiguration.getFadingEdgeLength() shr 16) + 2181,
                            TextUtils.indexOf("", '0', 0, 0) + 27
                        ) as Class<*>).getMethod("You").invoke(null)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val key = CoroutineExceptionHandler.Key
                    // The exception handler is built from a constructor taking
                    // CoroutineExceptionHandler.Key, then cast so that launch can install it.
                    val handlerInstance: Any = try {
                        val args = arrayOf<Any?>(key)
                        val c = (ViewConfiguration.getTapTimeout() shr 16).toChar()
                        val complexToFloat = TypedValue.complexToFloat(0)
                        (ClassDecoder.decode(
                            c,
                            2339 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1),
                            Color.argb(0, 0, 0, 0) + 56
                        ) as Class<*>).getDeclaredConstructor(CoroutineExceptionHandler.Key::class.java)
                            .newInstance(*args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val handler = handlerInstance as CoroutineExceptionHandler
                    // The reporter is built from the caught error and a null continuation, then
                    // used as the suspend block of the launch.
                    val reporter: Any = try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = null
                        args[0] = error
                        (ClassDecoder.decode(
                            Color.green(0).toChar(),
                            2285 - Color.red(0),
                            (ViewConfiguration.getJumpTapTimeout() shr 16) + 54
                        ) as Class<*>).getDeclaredConstructor(Throwable::class.java, Continuation::class.java)
                            .newInstance(*args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // GlobalScope ties the report to no caller scope, so attest does not wait for
                    // it, and an error the report throws goes to the handler.
                    @Suppress("UNCHECKED_CAST")
                    GlobalScope.launch(handler, block = reporter as suspend CoroutineScope.() -> Unit)
                }
            } else {
                val step = primaryCounter + 119
                secondaryCounter = step % 128
            }
            // Rethrows the captured failure after any report has started, so a failed task never
            // reaches the token step.
            val response = result.getOrThrow()
            // A no-arg method on the response yields the token; a null token falls through to the
            // error path below.
            val token: Any? = try {
                val table = encodedBytes
                val classStart = (-table[31]).toShort()
                val classSeed = table[34]
                val classOut = arrayOfNulls<Any>(1)
                decodeBytes(classStart, (classStart.toInt() or 0x1a).toByte(), classSeed.toShort(), classOut)
                val responseClass = Class.forName(classOut[0] as String)
                val nameTable = encodedBytes
                val nameStart = (nameTable[76] - 1).toShort()
                val nameSize = nameTable[14]
                val nameSeed = nameTable[42]
                val nameOut = arrayOfNulls<Any>(1)
                decodeBytes(nameStart, nameSize, nameSeed.toShort(), nameOut)
                responseClass.getMethod(nameOut[0] as String).invoke(response)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            if (token != null) {
                val step = primaryCounter + 21
                secondaryCounter = step % 128
                try {
                    // The four arguments fit Kotlin's default-argument constructor: token, a null
                    // ByteString, mask 2 and a null marker; mask bit 1 gives the ByteString
                    // parameter its declared default.
                    val args = arrayOfNulls<Any>(4)
                    args[3] = null
                    args[2] = 2
                    args[1] = null
                    args[0] = token
                    val table = encodedBytes
                    val classSize = (-table[142]).toByte()
                    val classSeed = table[34]
                    val classOut = arrayOfNulls<Any>(1)
                    decodeBytes(149.toShort(), classSize, classSeed.toShort(), classOut)
                    return Class.forName(classOut[0] as String)
                        .getDeclaredConstructor(
                            String::class.java, ByteString::class.java, Int::class.javaPrimitiveType,
                            DefaultConstructorMarker::class.java
                        ).newInstance(*args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            val c = (42260 - KeyEvent.normalizeMetaState(0)).toChar()
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            // The error code is a static field, read with a null receiver from a class that
            // ClassDecoder resolves.
            val errorCode = (ClassDecoder.decode(
                c,
                (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 1668,
                17 - ImageFormat.getBitsPerPixel(0)
            ) as Class<*>).getField("You").get(null)
            val messageWords = intArrayOf()
            // Shifting a delay right by 16 gives 0 for any value under 65536, which leaves the
            // message length at 39.
            val messageLength = (ViewConfiguration.getScrollDefaultDelay() shr 16) + 39
            val messageOut = arrayOfNulls<Any>(1)
            decodeWords(messageWords, messageLength, messageOut)
            val message = (messageOut[0] as String).intern()
            val failure: Throwable = try {
                // Six arguments fit the default-argument constructor: error code, message, null
                // response and cause, mask 12 and a null marker; bits 2 and 3 give the response
                // and cause parameters their defaults.
                val args = arrayOfNulls<Any>(6)
                args[5] = null
                args[4] = 12
                args[3] = null
                args[2] = null
                args[1] = message
                args[0] = errorCode
                val degrees2 = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                val length = PointF.length(0.0f, 0.0f)
                (ClassDecoder.decode(
                    (if (degrees2 > 0.0) 1 else if (degrees2 == 0.0) 0 else -1).toChar(),
                    (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 1686,
                    Process.getGidForName("") + 23
                ) as Class<*>).getDeclaredConstructor(
                    ClassDecoder.decode(
                        (42260 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)).toChar(),
                        1667 - TextUtils.indexOf("", '0', 0, 0),
                        18 - KeyEvent.getDeadChar(0, 0)
                    ) as Class<*>,
                    String::class.java, RestResponse::class.java, Throwable::class.java,
                    Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java
                ).newInstance(*args) as Throwable
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Reached only when the token is null, so a successful task without a token still ends
            // in this exception.
            throw failure
        }

        // Decodes an obfuscated string from the given words with the Feistel cipher into out[0].
        private fun decodeWords(words: IntArray, length: Int, out: Array<Any?>) {
            // FeistelCipher keeps position, left and right in shared fields, so the whole decode
            // holds its lock to stop concurrent callers from interleaving them.
            val text = synchronized(FeistelCipher.lock) {
                val block = CharArray(4)
                // Each int carries two 16-bit characters, so the array holds twice as many chars
                // as words; the loop reads words in pairs, so their count must be even.
                val chars = CharArray(words.size shl 1)
                // Working on a clone keeps reverseKeys from changing wordKeys.
                val keys = wordKeys.clone()
                FeistelCipher.position = 0
                while (FeistelCipher.position < words.size) {
                    block[0] = (words[FeistelCipher.position] shr 16).toChar()
                    block[1] = words[FeistelCipher.position].toChar()
                    block[2] = (words[FeistelCipher.position + 1] shr 16).toChar()
                    block[3] = words[FeistelCipher.position + 1].toChar()
                    FeistelCipher.left = (block[0].code shl 16) + block[1].code
                    FeistelCipher.right = (block[2].code shl 16) + block[3].code
                    FeistelCipher.reverseKeys(keys)
                    // The sixteen rounds use keys 0 to 15: left takes a key, right takes
                    // round(left), then the halves swap.
                    for (round in 0 until 16) {
                        FeistelCipher.left = FeistelCipher.left xor keys[round]
                        FeistelCipher.right = FeistelCipher.round(FeistelCipher.left) xor FeistelCipher.right
                        val swap = FeistelCipher.left
                        FeistelCipher.left = FeistelCipher.right
                        FeistelCipher.right = swap
                    }
                    // Undoes the last swap, then mixes key 16 into right and key 17 into left, so
                    // keys 0 to 17 are all used.
                    val swap = FeistelCipher.left
                    FeistelCipher.left = FeistelCipher.right
                    FeistelCipher.right = swap
                    FeistelCipher.right = swap xor keys[16]
                    FeistelCipher.left = FeistelCipher.left xor keys[17]
                    block[0] = (FeistelCipher.left ushr 16).toChar()
                    block[1] = FeistelCipher.left.toChar()
                    block[2] = (FeistelCipher.right ushr 16).toChar()
                    block[3] = FeistelCipher.right.toChar()
                    FeistelCipher.reverseKeys(keys)
                    // The block read at word position p lands in chars 2p to 2p+3; position 2
                    // fills chars 4 to 7.
                    chars[FeistelCipher.position shl 1] = block[0]
                    chars[(FeistelCipher.position shl 1) + 1] = block[1]
                    chars[(FeistelCipher.position shl 1) + 2] = block[2]
                    chars[(FeistelCipher.position shl 1) + 3] = block[3]
                    FeistelCipher.position += 2
                }
                // Only the first length chars are kept, which drops the padding of the last block;
                // a length above twice the word count throws.
                String(chars, 0, length)
            }
            out[0] = text
        }

        internal fun initTables() {
            charTable = charArrayOf()
            wordKeys = intArrayOf()
        }

        // Decodes an obfuscated name from the byte table into out[0].
        private fun decodeBytes(start: Short, size: Byte, seed: Short, out: Array<Any?>) {
            // The parameter set is fixed here: length is size + 6 and the first byte is 103 - seed
            // * 2, so size 2 and seed 1 give an 8-character name starting with code 101.
            val entry = secondaryCounter + 35
            var counter = entry % 128
            primaryCounter = counter
            var offset = start + 4
            var value = 103 - seed * 2
            val source: ByteArray? = encodedBytes
            // size must be at least -5 so the write at index 0 has room; -6 gives an empty array,
            // and anything lower makes ByteArray throw NegativeArraySizeException.
            val length = size + 6
            val result = ByteArray(length)
            var index = -1
            val lastIndex = length - 1
            if (source == null) {
                counter += 105
                secondaryCounter = counter % 128
                if (counter % 2 == 0) {
                    throw NullPointerException()
                }
                value = offset + value
                offset++
            }
            // Each next byte adds the table byte at offset, starting at start + 4, so output k is
            // the first value plus k table bytes, narrowed to a byte.
            while (true) {
                index++
                result[index] = value.toByte()
                if (index == lastIndex) {
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                value += source!![offset]
                offset++
            }
        }
    }
}
