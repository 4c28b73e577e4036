/*
 * Holds an amount and a country code and derives a country label, a formatted numeric code, a text
 * form and a list of EMV application ids from them. The init block passes the country code to a
 * class resolved at runtime and keeps the resulting property, which label reads on each call.
 * applicationIds walks a chain of public fields by reflection from a root held by
 * ReflectionSupport, keeps the entries Registry recognises and converts them to ApplicationId,
 * falling back to a preset list when any link is missing. Text for formatting, toString and
 * reflection is produced at call time by companion decoders that share static state under locks,
 * and most members also step two shared counters modulo 128.
 */
package com.sdk.config

import android.graphics.Color
import android.os.Process
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.neovisionaries.i18n.CountryCode
import com.sdk.cipher.CharKeyTable
import com.sdk.cipher.XorState
import com.sdk.loader.ClassResolver
import com.s.aa.Registry
import com.sdk.runtime.ReflectionSupport
import com.stripe.jvmcore.currency.Amount
import com.stripe.jvmcore.hardware.emv.ApplicationId
import com.stripe.jvmcore.hardware.emv.getApplicationIdOrNull
import kotlin.reflect.KProperty0

/**
 * Equality and hashing use only amount and countryCode. The runtime-built label property is not
 * part of either.
 */
class CountryAmountConfig(
    private val amount: Amount,
    private val countryCode: CountryCode,
) {

    /**
     * A zero-argument property bound at construction. label casts whatever it returns to String on
     * each read.
     */
    private val labelSupplier: KProperty0<*>

    init {
        Process.getThreadPriority(0)
        Color.blue(0)
        // The label property is bound to the country code through a class looked up at runtime
        val created: Any = try {
            (ClassResolver.resolve(
                View.MeasureSpec.getMode(0).toChar(),
                (ViewConfiguration.getFadingEdgeLength() shr 16) + 7540,
                32 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
            ) as Class<*>).getDeclaredConstructor(Any::class.java).newInstance(countryCode)
        } catch (e: Throwable) {
            // newInstance wraps constructor failures in InvocationTargetException, so the cause is
            // thrown when present and the original throwable otherwise.
            throw e.cause ?: e
        }
        // If the resolved class does not produce a KProperty0, this cast throws ClassCastException
        // and construction fails.
        labelSupplier = created as KProperty0<*>
    }

    /**
     * Returns the stored Amount instance itself, the same reference amountValue and copy's default
     * hand out.
     */
    val amountCopy: Amount
        get() {
            var local = ticker
            phase = (local + 123) % 128
            val result = amount
            local = (local + 17)
            phase = local % 128
            if (local % 2 == 0) {
                1 / 0
            }
            return result
        }

    /**
     * Lets callers pass an alpha-2 string. The lookup runs before the primary constructor, so the
     * runtime label class receives the resolved CountryCode.
     */
    constructor(
        amount: Amount,
        countryCode: String,
    ) : this(amount, kotlin.run {
        ViewConfiguration.getMaximumDrawingCacheSize()
        Process.myPid()
        // The string is matched against alpha-2 codes only, so three-letter or numeric forms are
        // not looked up here.
        val code = CountryCode.getByAlpha2Code(countryCode)
        ExpandableListView.getPackedPositionGroup(0L)
        code
    })

    val amountValue: Amount
        get() {
            val local = ticker + 107
            phase = local % 128
            val result = amount
            val next = phase + 117
            ticker = next % 128
            if (next % 2 != 0) {
                throw NullPointerException()
            }
            return result
        }

    private val countryCodeValue: CountryCode
        get() {
            phase = (ticker + 3) % 128
            val result = countryCode
            val next = phase + 109
            ticker = next % 128
            if (next % 2 != 0) {
                throw NullPointerException()
            }
            return result
        }

    /**
     * The property is read on every access, so the label reflects whatever the bound property
     * yields at that moment.
     */
    val label: String
        get() {
            val local = ticker + 51
            phase = local % 128
            val result = labelSupplier.get()
            val marker = if (local % 2 == 0) 127 else 48
            TextUtils.indexOf("", marker.toChar(), 0)
            return result as String
        }

    /**
     * The format pattern is decoded on each call with a key taken from a TextUtils search. It is
     * then applied with String.format to countryCode.numeric.
     */
    val formatNumeric: String
        get() {
            val local = phase + 55
            ticker = local % 128
            val formatKey = TextUtils.lastIndexOf("", '0', 0, 0) + 1
            // intern returns the canonical instance of the decoded pattern, so repeated calls
            // share one String.
            val result = keyedDecode("", formatKey).intern().format(countryCode.numeric)
            TypedValue.complexToFloat(0)
            val next = ticker + 1
            phase = next % 128
            return result
        }

    // Walks a chain of reflected fields down to the candidate entries and keeps the application ids
    // of those the registry knows about
    @get:Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    val applicationIds: List<ApplicationId>
        get() {
            // Any failed check in this chain (support not ready, null root, null field value)
            // falls through to the fallback list at the end.
            if (ReflectionSupport.isReady()) {
                val root = ReflectionSupport.target.get()
                if (root != null) {
                    val local = phase + 17
                    ticker = local % 128
                    // Each class and field name in the chain is decoded by reflectedName from
                    // values in ReflectionSupport.table.
                    val rootClass = Class.forName(
                        reflectedName(
                            ReflectionSupport.table[38].toByte().toInt(),
                            604,
                            ReflectionSupport.table[91].toByte(),
                        )
                    )
                    // getField finds only public fields, including inherited ones. A missing name
                    // throws NoSuchFieldException, which the @Throws annotation passes on to the
                    // caller.
                    val firstLevel = rootClass.getField(
                        reflectedName(
                            ReflectionSupport.table[564].toByte().toInt(),
                            403,
                            ReflectionSupport.table[91].toByte(),
                        )
                    ).get(root)
                    if (firstLevel != null) {
                        val firstLevelClass = Class.forName(
                            reflectedName(
                                ReflectionSupport.table[42].toByte().toInt(),
                                152,
                                ReflectionSupport.table[91].toByte(),
                            )
                        )
                        // The table value plus one is narrowed to a byte, so a sum past the byte
                        // range wraps around.
                        val secondKey = (ReflectionSupport.table[289] + 1).toByte()
                        val secondLevel = firstLevelClass.getField(
                            reflectedName(
                                secondKey.toInt(),
                                (secondKey.toInt() or 0x151).toShort(),
                                ReflectionSupport.table[15].toByte(),
                            )
                        ).get(firstLevel)
                        if (secondLevel != null) {
                            val secondClassKey = ReflectionSupport.table[15].toByte()
                            val secondLevelClass = Class.forName(
                                reflectedName(
                                    secondClassKey.toInt(),
                                    (secondClassKey.toInt() or 0x4f).toShort(),
                                    ReflectionSupport.table[91].toByte(),
                                )
                            )
                            val thirdLevel = secondLevelClass.getField(
                                reflectedName(
                                    ReflectionSupport.table[356].toByte().toInt(),
                                    102,
                                    ReflectionSupport.table[91].toByte(),
                                )
                            ).get(secondLevel)
                            if (thirdLevel != null) {
                                val counter = ticker + 115
                                phase = counter % 128
                                val thirdClassKey = ReflectionSupport.table[15].toByte()
                                val thirdLevelClass = Class.forName(
                                    reflectedName(
                                        thirdClassKey.toInt(),
                                        (thirdClassKey.toInt() or 0x1cb).toShort(),
                                        ReflectionSupport.table[91].toByte(),
                                    )
                                )
                                val entriesKey = (ReflectionSupport.table[349] - 1).toByte()
                                val entries = thirdLevelClass.getField(
                                    reflectedName(
                                        entriesKey.toInt(),
                                        305,
                                        ReflectionSupport.table[91].toByte(),
                                    )
                                ).get(thirdLevel)
                                if (entries != null) {
                                    val known = ArrayList<Any?>()
                                    // The value must be Iterable, or this cast throws
                                    // ClassCastException. Iteration order sets the order of the
                                    // returned ids.
                                    for (entry in entries as Iterable<*>) {
                                        val entryClass = Class.forName(
                                            reflectedName(
                                                ReflectionSupport.table[16].toByte().toInt(),
                                                510,
                                                ReflectionSupport.table[91].toByte(),
                                            )
                                        )
                                        val fieldKey = ReflectionSupport.table[210].toShort()
                                        val fieldSalt = ReflectionSupport.table[54].toByte()
                                        // The id field must hold a String. An entry counts as
                                        // known only when Registry.find returns non-null for it.
                                        val aid = entryClass.getField(reflectedName(54, fieldKey, fieldSalt)).get(entry) as String
                                        if (Registry.find(aid) != null) {
                                            known.add(entry)
                                            val added = ticker + 101
                                            phase = added % 128
                                        }
                                    }
                                    // A second pass reads the same field again and converts it.
                                    // Strings getApplicationIdOrNull rejects are dropped, so the
                                    // result can be shorter than known, or empty, and duplicate
                                    // ids are kept.
                                    val result = ArrayList<ApplicationId>()
                                    for (entry in known) {
                                        val step = phase + 117
                                        ticker = step % 128
                                        val entryClass = Class.forName(
                                            reflectedName(
                                                ReflectionSupport.table[16].toByte().toInt(),
                                                510,
                                                ReflectionSupport.table[91].toByte(),
                                            )
                                        )
                                        val fieldKey = ReflectionSupport.table[210].toShort()
                                        val fieldSalt = ReflectionSupport.table[54].toByte()
                                        val applicationId = getApplicationIdOrNull(
                                            entryClass.getField(reflectedName(54, fieldKey, fieldSalt)).get(entry) as String
                                        )
                                        if (applicationId != null) {
                                            result.add(applicationId)
                                        }
                                    }
                                    return result
                                }
                            }
                        }
                    }
                }
            }
            // Reached whenever the reflected chain cannot be followed to a non-null entries value.
            return ReflectionSupport.fallbackApplicationIds
        }

    /**
     * Defaults are taken from this instance. Building the result reruns init, so the runtime label
     * class is resolved and instantiated again.
     */
    fun copy(
        amount: Amount = run {
            phase = (ticker + 85) % 128
            this.amount
        },
        countryCode: CountryCode = run {
            val local = phase + 117
            ticker = local % 128
            if (local % 2 != 0) {
                throw NullPointerException()
            }
            this.countryCode
        },
    ): CountryAmountConfig {
        KeyEvent.normalizeMetaState(0)
        View.resolveSizeAndState(0, 0, 0)
        val result = CountryAmountConfig(amount, countryCode)
        phase.also { ticker = (it + 69) % 128 }
        return result
    }

    override fun equals(other: Any?): Boolean {
        var local = ticker
        val first = local + 39
        phase = first % 128
        if (first % 2 == 0) {
            10 / 0
        }
        if (this === other) {
            local += 35
            phase = local % 128
            return local % 2 != 0
        }
        // Any object that is not a CountryAmountConfig, including null, is unequal.
        if (other !is CountryAmountConfig) {
            ticker = (phase + 23) % 128
            return false
        }

        // Two configs are equal only when both their amounts and their country codes are equal.
        if (amount == other.amount) {
            return countryCode == other.countryCode
        }
        ticker = (phase + 51) % 128
        val next = ticker + 79
        phase = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        return false
    }

    override fun hashCode(): Int {
        val local = phase + 63
        ticker = local % 128
        val amountHash = if (local % 2 != 0) amount.hashCode() shl 12 else amount.hashCode() * 31
        // The numeric code getter is looked up by its decoded name
        val numeric = try {
            // The numeric getter is found by its decoded name and must return an Int, or the cast
            // throws. A failure inside the invoked method is unwrapped to its cause.
            CountryCode::class.java.getMethod(decodeMethodName()).invoke(countryCode) as Int
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        phase = (ticker + 103) % 128
        // Int addition wraps on overflow, which still yields a usable hash value.
        return amountHash + numeric
    }

    override fun toString(): String {
        val sb = StringBuilder()
        val prefixKey = TextUtils.lastIndexOf("", '0') + 1
        // The decoded prefix is followed by the amount's own toString.
        val withAmount = sb.append(keyedDecode("", prefixKey).intern()).append(amount)
        val separatorKey = 25301 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
        // The result reads as prefix, amount, decoded separator, country code and a closing
        // parenthesis.
        val result = withAmount.append(xorDecode("", separatorKey).intern())
            .append(countryCode)
            .append(')')
            .toString()
        val local = phase + 39
        ticker = local % 128
        if (local % 2 != 0) {
            throw NullPointerException()
        }
        return result
    }

    companion object {
        // Counters stepped on most calls
        private var ticker = 0

        /**
         * phase starts at 1 and ticker at 0. Every update stores a sum modulo 128, so both stay
         * within 0 to 127, e.g. ticker 0 makes amountValue set phase to 107.
         */
        private var phase = 1

        /**
         * Key for xorDecode, assigned by initKeys.
         */
        @JvmField
        var xorKey: Long = 0

        /**
         * Key for keyedDecode, mixed into every output character scaled by its position.
         */
        @JvmField
        var SignalEmitter: Long = 0

        /**
         * Companion initializers run in declaration order, so both keys are assigned before
         * anything below this block, or any decoder call, can use them.
         */
        init {
            initKeys()
        }

        @JvmField
        val methodNameBytes = byteArrayOf()

        @JvmField
        val BASE_VALUE = 164

        init {
            val local = ticker + 55
            phase = local % 128
            if (local % 2 == 0) {
                throw NullPointerException()
            }
        }

        /**
         * Assigns both decoder keys. Nothing else in the companion writes them, so the decoders
         * depend on this running first.
         */
        private fun initKeys() {
            xorKey = -8317436598928861320L
            SignalEmitter = 4387233105846980696L
        }

        /**
         * ReflectionSupport.decode writes its result into slot 0 of the one-element array, which
         * is then cast to String.
         */
        private fun reflectedName(first: Int, second: Short, third: Byte): String {
            val out = arrayOfNulls<Any>(1)
            ReflectionSupport.decode(first, second, third, out)
            return out[0] as String
        }

        // Each character is xored with its index times the multiplier and with the key
        private fun xorDecode(str: String, multiplier: Int): String {
            val cArr = str.toCharArray()
            // XorState keeps the loop index and multiplier in shared static fields. Without the
            // lock, two concurrent decodes would overwrite each other's index mid-loop.
            synchronized(XorState.lock) {
                XorState.multiplier = multiplier
                val charArray = CharArray(cArr.size)
                XorState.index = 0
                while (XorState.index < cArr.size) {
                    charArray[XorState.index] = (cArr[XorState.index].code.toLong()
                        xor (XorState.index * XorState.multiplier).toLong()
                        xor xorKey).toInt().toChar()
                    XorState.index++
                }
                return String(charArray)
            }
        }

        // The first four characters of the expanded array act as the key and are dropped from the result
        private fun keyedDecode(str: String, offset: Int): String {
            val cArr = str.toCharArray()
            // CharKeyTable's index and position are shared static fields, so the lock keeps
            // concurrent decodes from interleaving.
            synchronized(CharKeyTable.lock) {
                val expanded = CharKeyTable.expand(SignalEmitter, cArr, offset)
                CharKeyTable.index = 4
                while (CharKeyTable.index < expanded.size) {
                    // position counts payload characters from zero. The first payload character
                    // therefore gets no SignalEmitter term, the second one times the key, and so
                    // on.
                    CharKeyTable.position = CharKeyTable.index - 4
                    // The key character cycles every four positions, e.g. index 5 uses expanded[1]
                    // together with position 1.
                    expanded[CharKeyTable.index] = (expanded[CharKeyTable.index].code.toLong()
                        xor expanded[CharKeyTable.index % 4].code.toLong()
                        xor CharKeyTable.position * SignalEmitter).toInt().toChar()
                    CharKeyTable.index++
                }
                return String(expanded, 4, expanded.size - 4)
            }
        }

        /**
         * Builds an eight-byte name. Each byte after the first is the previous value minus the
         * next source byte plus 3, e.g. 10 and a source byte of 4 give 9.
         */
        private fun decodeMethodName(): String {
            val start = phase
            ticker = (start + 11) % 128
            val source: ByteArray? = methodNameBytes
            val bytes = ByteArray(8)
            var value = 104
            var sourceIndex = 3
            var count = 0
            // With no source array, the starting value is rebuilt from a base chosen by the
            // counter's parity.
            if (source == null) {
                val next = start + 1
                ticker = next % 128
                val base: Int
                if (next % 2 != 0) {
                    base = 4
                    value = 54
                } else {
                    base = 3
                }
                value = base - value + 3
            }
            while (true) {
                val filled = count + 1
                bytes[count] = value.toByte()
                // Stops once all eight slots are filled, so the source is read from index 4 to
                // index 10.
                if (filled == 8) {
                    // Each byte becomes one character with a zero high byte
                    return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xFF).toChar() })
                }
                sourceIndex++
                val b = source!![sourceIndex]
                phase = (ticker + 33) % 128
                // The arithmetic is done in Int and only narrowed to a byte when stored, so values
                // outside the byte range wrap at that point.
                value = value - b + 3
                count = filled
            }
        }
    }
}
