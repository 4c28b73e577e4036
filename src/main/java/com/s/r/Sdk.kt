/*
 * Adapts a reader service, reached only through reflection, to the Dashboard request and response
 * types. Discovery connects to the reader. Activation stores session data, registers an
 * attestation callback and requests a point-of-sale config. Collection launches PaymentActivity
 * and suspends until ResultChannel delivers a result, which cancellation can also supply by
 * publishing into that channel. Discovery, activation and collection first check a snapshot object
 * that is cached in static fields for about two seconds, and report a MismatchEvent when two of
 * its values differ. Reflected class and method names come from ClassTable and from decoders in
 * the companion and in AttestationErrorMapping, and the companion's branchCounter and branchParity
 * counters are mutable state shared by every instance.
 */
package com.s.r

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Parcelable
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import android.widget.Toast
import com.pos.callback.AttestationCallback
import com.pos.cipher.BlockCipherState
import com.pos.cipher.PairCipherState
import com.pos.cipher.XorCipherState
import com.pos.lookup.ClassTable
import com.pos.report.IntegrityEvent
import com.pos.report.MismatchEvent
import com.pos.session.SessionStore
import com.pos.ui.PaymentActivity
import com.stripe.cots.aidlservice.CotsActivateReaderRequest
import com.stripe.cots.aidlservice.CotsActivateReaderResponse
import com.stripe.cots.aidlservice.CotsCancelCollectPaymentMethodRequest
import com.stripe.cots.aidlservice.CotsCancelCollectPaymentMethodResponse
import com.stripe.cots.aidlservice.CotsCollectPaymentMethodRequest
import com.stripe.cots.aidlservice.CotsCollectPaymentMethodResponse
import com.stripe.cots.aidlservice.CotsContactlessResult
import com.stripe.cots.aidlservice.CotsDisconnectReaderRequest
import com.stripe.cots.aidlservice.CotsDisconnectReaderResponse
import com.stripe.cots.aidlservice.CotsDiscoverReaderRequest
import com.stripe.cots.aidlservice.CotsDiscoverReaderResponse
import com.stripe.cots.aidlservice.CotsReader
import com.s.r.CotsReader as ReaderResult
import com.stripe.cots.aidlservice.Dashboard
import com.stripe.cots.common.CotsError
import com.stripe.cots.common.CotsStatusManager
import com.stripe.jvmcore.currency.Amount
import com.stripe.proto.api.armada.DownloadMobilePosConfigRequest
import com.stripe.proto.model.common.DeviceInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.ByteString
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.DefaultConstructorMarker

/** Rethrows the cause of a failed reflective call, or the failure itself. */
private inline fun <T> reflect(block: () -> T): T =
    try {
        // Runs the reflective call as is; any value it returns passes straight through to the
        // caller.
        block()
    } catch (e: Throwable) {
        // A reflective invoke wraps the target's exception as its cause, so rethrowing the cause
        // surfaces the real error. A failure without a cause, such as a missing method or a bad
        // cast inside the block, is rethrown unchanged. Only one level of wrapping is removed.
        throw e.cause ?: e
    }

/** Resolves a class from the obfuscated class table. */
private fun lookup(key: Int, offset: Int, length: Int): Class<*> =
    ClassTable.find(key.toChar(), offset, length) as Class<*>

/**
 * Returns the sign of a float as 1, 0 or -1. NaN fails both tests and gives -1, and -0.0f compares
 * equal to 0.0f and gives 0. Many lookup arguments add this result to a fixed number.
 */
private fun sgn(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

/**
 * Double version of the same sign rule: positive gives 1, both zeros give 0, and negative or NaN
 * gives -1.
 */
private fun sgn(value: Double): Int = if (value > 0.0) 1 else if (value == 0.0) 0 else -1

/**
 * Implements the five Dashboard handlers against readerService, whose methods are found and
 * invoked by name at run time. service supplies device info and downloads the config during
 * activation. scopeHolder is the shared result returned whenever connection or activation
 * succeeds, so callers receive that same object rather than a new one.
 */
class Sdk(private val context: Context, private val readerService: Any, private val service: MobilePosConfigService, private val scopeHolder: ReaderResult) : Dashboard {
    /**
     * Set to the activation request's countryCode, not its session token, once the snapshot check
     * passes. launchPayment sends it as an intent extra, and clearSession sets it back to null.
     */
    private var sessionToken: String? = null

    init {
        Gravity.getAbsoluteGravity(0, 0)
        TextUtils.indexOf("", '0')
        ViewConfiguration.getGlobalActionKeyTimeout()
        SystemClock.currentThreadTimeMillis()
        Process.myPid()
        Process.getThreadPriority(0)
        ViewConfiguration.getScrollDefaultDelay()
    }

    /**
     * Connects through readerService and turns the outcome into a ReaderResult. It blocks the
     * calling thread until the reflected suspend call finishes, then chooses between two expected
     * result types.
     */
    fun queryReader(): ReaderResult {
        // runBlocking holds the calling thread until the coroutine completes, including any time
        // the reader spends suspended before it resumes.
        val result: Any? = runBlocking {
            // The continuation is passed as the trailing argument, which is how a suspend function
            // is invoked by reflection. The call returns either its value at once or the suspended
            // marker, in which case the coroutine resumes when the reader completes the
            // continuation.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                reflect {
                    lookup(ViewConfiguration.getTapTimeout() shr 16, 2181 - Color.alpha(0), 26 - View.MeasureSpec.getMode(0))
                        .getMethod("Connect", Continuation::class.java).invoke(readerService, continuation)
                }
            }
        }
        // A result of the first looked-up type returns scopeHolder unchanged. A result of the
        // second type carries an error that is extracted below. Anything else falls through to the
        // exception after the second check.
        if (lookup(Color.blue(0), TextUtils.indexOf("", '0') + 2910, ExpandableListView.getPackedPositionChild(0L) + 19).isInstance(result)) {
            // Counter bookkeeping with no effect on the result. Starting from branchCounter 1,
            // step is 108, branchParity becomes 108 and branchCounter becomes 117. All values stay
            // in 0..127 because of the mod 128.
            val step = branchCounter + 107
            branchParity = step % 128
            val next = branchParity + 9
            branchCounter = next % 128
            return scopeHolder
        }
        val maxVolume = AudioTrack.getMaxVolume()
        // This second type check stands in for the last branch of a when expression, so a third
        // result type ends in NoWhenBranchMatchedException.
        if (!lookup(sgn(maxVolume) + 40729, 2927 - View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.getSize(0) + 25).isInstance(result)) {
            throw NoWhenBranchMatchedException()
        }
        // Reads the CotsError held by the failure result through its reflected no-argument method.
        // A ClassCastException follows if that method returns some other type.
        val error = reflect {
            lookup(TextUtils.indexOf("", "", 0) + 40730, ImageFormat.getBitsPerPixel(0) + 2928, 25 - Gravity.getAbsoluteGravity(0, 0))
                .getMethod("Dashboard").invoke(result) as CotsError
        }
        // A failed connection carries an empty serial and the extracted error, with no message.
        return ReaderResult("", error)
    }

    /**
     * Activation body. It checks the snapshot; on a match it stores session data, registers the
     * attestation callback and checks the attestation status. With no status failure it attaches
     * manager, downloads the config and returns scopeHolder, and an attestation failure becomes a
     * ReaderResult with a mapped error. A mismatch is reported as a MismatchEvent. The
     * sessionToken parameter hides the field of the same name inside this method.
     */
    private fun launchRequest(
        sessionToken: String?,
        rpcSessionToken: String?,
        clientType: String?,
        clientVersion: String?,
        deviceUuid: String?,
        countryCode: String?,
        manager: CotsStatusManager? = null
    ): ReaderResult {
        val stampKey = Color.blue(0)
        val stampOffset = (ViewConfiguration.getTapTimeout() shr 16) + 871
        val maxVolume = AudioTrack.getMaxVolume()
        // The static long timestamp holds -1 when no snapshot has been cached yet, otherwise the
        // elapsedRealtime at which it was cached.
        val stamp = lookup(stampKey, stampOffset, 14 - sgn(maxVolume)).getField("Build").getLong(null)
        val snapshot: Any?
        if (stamp != -1L && stamp + 1998L >= SystemClock.elapsedRealtime()) {
            snapshot = lookup(Color.argb(0, 0, 0, 0), 871 - (ViewConfiguration.getPressedStateDuration() shr 16), Color.alpha(0) + 13)
                .getField("Billing").get(null)
        } else {
            // The session token's length, or 0 when it is null, is the first Int passed to the
            // snapshot factory here. The other handlers pass a seed returned by a reflected call
            // instead.
            val tokenLength = sessionToken?.length ?: 0
            snapshot = reflect {
                val key = KeyEvent.getMaxKeyCode() shr 16
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                lookup(key, sgn(fraction) + 871, TextUtils.lastIndexOf("", '0', 0) + 14)
                    .getMethod("Build", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).invoke(null, tokenLength, 0)
            }
            val snapshotKey = ViewConfiguration.getScrollDefaultDelay() shr 16
            val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
            // Stores the new snapshot in the static cache field. The timestamp is written right
            // after, so the next call within the window reuses this object.
            lookup(snapshotKey, packedChild.compareTo(0L) + 872, 12 - KeyEvent.getModifierMetaStateMask().toByte())
                .getField("Billing").set(null, snapshot)
            val now: Long = SystemClock.elapsedRealtime()
            val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
            lookup(packedGroup.compareTo(0L), KeyEvent.normalizeMetaState(0) + 871, (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 13)
                .getField("Build").set(null, now)
        }
        // The value from the snapshot's unnamed method is the reference; the value from its
        // Connect method must equal it for activation to proceed.
        val expected = reflect {
            lookup(52856 - (ViewConfiguration.getTouchSlop() shr 8), 962 - (ViewConfiguration.getTouchSlop() shr 8), TextUtils.indexOf("", '0', 0) + 23)
                .getMethod("").invoke(snapshot) as Int
        }
        val actual = reflect {
            lookup(52856 - TextUtils.getCapsMode("", 0, 0), 962 - ExpandableListView.getPackedPositionGroup(0L), 22 - (ViewConfiguration.getScrollDefaultDelay() shr 16))
                .getMethod("Connect").invoke(snapshot) as Int
        }
        // On a match, session data is stored before the attestation callback is registered, so the
        // callback can clear a session that already exists.
        if (actual == expected) {
            // The explicit this is needed because the parameter named sessionToken shadows the
            // field. The field receives countryCode.
            this.sessionToken = countryCode
            // Passes the RPC token, client version, device UUID, country code, the app's package
            // name and its version name, or an empty string when that lookup fails.
            SessionStore.update(rpcSessionToken, clientVersion, deviceUuid, countryCode, getPackageNameOrNull(), getVersionOrEmpty())
            // Reads a static registry object and passes it clientType, clientVersion and
            // deviceUuid through its three-String Build method.
            val registry = lookup(TextUtils.indexOf("", "", 0, 0), 3440 - TextUtils.indexOf("", ""), 16 - TextUtils.indexOf("", "", 0, 0))
                .getField("Billing").get(null)
            reflect {
                lookup(TextUtils.getOffsetBefore("", 0), (ViewConfiguration.getTapTimeout() shr 16) + 3440, Color.blue(0) + 16)
                    .getMethod("Build", String::class.java, String::class.java, String::class.java)
                    .invoke(registry, clientType, clientVersion, deviceUuid)
            }
            // Registered with readerService below. When it receives a result of one looked-up
            // type, it clears the session and publishes a reset to the current status reporter.
            val callback = object : AttestationCallback {
                override fun onResult(result: Any?) {
                    // callbackCounter starts at 1 and is only set to (even + 55) mod 128, so it
                    // stays odd, and odd + 37 makes step even. For example, counter 1 gives step
                    // 38, and the counter becomes 93; then step 130 gives parity 2.
                    val step = callbackCounter + 37
                    callbackParity = step % 128
                    if (step % 2 == 0) {
                        ViewConfiguration.getPressedStateDuration()
                        ViewConfiguration.getScrollBarFadeDuration()
                        Process.getElapsedCpuTime()
                        TextUtils.getTrimmedLength("")
                        KeyEvent.keyCodeFromString("")
                        val length = PointF.length(0.0f, 0.0f)
                        // The reset happens only when the result is not of the first looked-up
                        // type but is of the second, so results of other types leave the session
                        // alone.
                        if (!lookup(sgn(length), View.MeasureSpec.getMode(0) + 1487, (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 23).isInstance(result)
                            && lookup((ViewConfiguration.getDoubleTapTimeout() shr 16) + 41720, 1744 - (ViewConfiguration.getScrollBarFadeDuration() shr 16), 18 - Drawable.resolveOpacity(0, 0)).isInstance(result)
                        ) {
                            // Clears the stored session and the sessionToken field before the
                            // reset is published, so listeners see the cleared state.
                            clearSession()
                            StatusNotifier.publish(StatusReporter.current(), StatusReporter.ResetAction.INSTANCE)
                        }
                        val next = callbackParity + 55
                        callbackCounter = next % 128
                        return
                    }
                    ViewConfiguration.getPressedStateDuration()
                    ViewConfiguration.getScrollBarFadeDuration()
                    Process.getElapsedCpuTime()
                    TextUtils.getTrimmedLength("")
                    KeyEvent.keyCodeFromString("")
                    val uptime = SystemClock.uptimeMillis()
                    val threadTime = SystemClock.currentThreadTimeMillis()
                    lookup(uptime.compareTo(0L) - 1, threadTime.compareTo(-1L) + 1486, 23 - (ViewConfiguration.getFadingEdgeLength() shr 16))
                        .isInstance(result)
                    throw NullPointerException()
                }
            }
            // Registers the callback along with the sessionToken parameter, which is the request's
            // token, not the field that now holds the country code.
            reflect {
                val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                val volume = AudioTrack.getMaxVolume()
                lookup(packedGroup.compareTo(0L), 2182 - sgn(volume), 26 - (ViewConfiguration.getMaximumFlingVelocity() shr 16))
                    .getMethod("Billing", String::class.java, AttestationCallback::class.java).invoke(readerService, sessionToken, callback)
            }
            // Reads the attestation status right after registration. A status of the failure type
            // returns an error, and any other status continues to the config download.
            val status = reflect {
                lookup(ViewConfiguration.getWindowTouchSlop() shr 8, Color.alpha(0) + 2181, TextUtils.lastIndexOf("", '0', 0) + 27)
                    .getMethod("Connect").invoke(readerService)
            }
            // A status of this type carries a failure object. Its ordinal picks an error code from
            // AttestationErrorMapping.
            if (lookup(AndroidCharacter.getMirror('0').code + 41672, View.MeasureSpec.getMode(0) + 1744, 18 - (ViewConfiguration.getFadingEdgeLength() shr 16)).isInstance(status)) {
                val failure = reflect {
                    val key = 41720 - View.resolveSizeAndState(0, 0, 0)
                    val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                    val uptime = SystemClock.uptimeMillis()
                    lookup(key, packedGroup.compareTo(0L) + 1744, uptime.compareTo(0L) + 17).getMethod("").invoke(status)
                }
                // The first access to AttestationErrorMapping runs its initializer, which builds
                // this ordinal-to-code table.
                val mapping = AttestationErrorMapping.ordinalToCode
                // The method that yields the failure's ordinal is found by a name that
                // decodeBlocks produces at run time.
                val ordinal = reflect {
                    val type = lookup(41484 - TextUtils.lastIndexOf("", '0', 0), 3172 - KeyEvent.getDeadChar(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0) + 17)
                    val name = arrayOfNulls<Any>(1)
                    decodeBlocks(intArrayOf(), 7 - (ViewConfiguration.getPressedStateDuration() shr 16), name)
                    type.getMethod((name[0] as String).intern()).invoke(failure) as Int
                }
                // Codes 1 to 4 select specific attestation errors, and 0, the default for any
                // ordinal the mapping did not fill, selects UNEXPECTED_ERROR. For example, an
                // ordinal whose slot holds 2 gives ATTESTATION_API_CONNECTION_ERROR.
                val error = when (mapping[ordinal]) {
                    1 -> CotsError.ATTESTATION_DEVICE_TAMPERED
                    2 -> CotsError.ATTESTATION_API_CONNECTION_ERROR
                    3 -> CotsError.ATTESTATION_SERVER_ERROR
                    4 -> CotsError.ATTESTATION_API_RESPONSE_DECODING
                    else -> CotsError.UNEXPECTED_ERROR
                }
                // The failure message defaults to an empty string when the status returns null.
                val message = reflect {
                    (lookup(41720 - View.MeasureSpec.makeMeasureSpec(0, 0), 1744 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), Drawable.resolveOpacity(0, 0) + 18)
                        .getMethod("Billing").invoke(status) as String?) ?: ""
                }
                return ReaderResult("", error, message)
            }
            // manager defaults to null, and As calls this method without it, so activation
            // attaches null along that path.
            StatusReporter.attach(manager)
            // Device info comes from the config service's request context and becomes the first
            // constructor argument below.
            val deviceInfo: DeviceInfo = service.requestContextProvider.deviceInfo
            val request = reflect {
                // Six arguments matching the six parameter types built below. The Int 8 is a
                // default-argument mask with bit 3 set, so the fourth parameter, the ByteString
                // passed as null, takes its default value. The final null fills the
                // DefaultConstructorMarker slot.
                val args = arrayOf<Any?>(deviceInfo, "", null, null, 8, null)
                val typeKey = MobilePosConfigService.nameBytes[18].toByte()
                val typeEnd = MobilePosConfigService.nameBytes[16].toByte()
                val typeName = arrayOfNulls<Any>(1)
                // The request class name is produced from nameBytes at run time and loaded with
                // Class.forName.
                MobilePosConfigService.decodeName(typeKey, (typeKey.toInt() or 0x20).toByte(), typeEnd, typeName)
                val type = Class.forName(typeName[0] as String)
                // The parameter types must match the declared constructor exactly, or
                // getDeclaredConstructor throws NoSuchMethodException.
                val parameterTypes = arrayOfNulls<Class<*>>(6)
                val firstKey = MobilePosConfigService.nameBytes[18].toByte()
                val firstShift = MobilePosConfigService.nameBytes[33].toByte()
                val firstEnd = MobilePosConfigService.nameBytes[86].toByte()
                val firstName = arrayOfNulls<Any>(1)
                MobilePosConfigService.decodeName(firstKey, firstShift, firstEnd, firstName)
                parameterTypes[0] = Class.forName(firstName[0] as String)
                parameterTypes[1] = String::class.java
                val thirdKey = MobilePosConfigService.nameBytes[18].toByte()
                val thirdName = arrayOfNulls<Any>(1)
                MobilePosConfigService.decodeName(thirdKey, thirdKey, thirdKey, thirdName)
                parameterTypes[2] = Class.forName(thirdName[0] as String)
                parameterTypes[3] = ByteString::class.java
                parameterTypes[4] = Int::class.javaPrimitiveType
                parameterTypes[5] = DefaultConstructorMarker::class.java
                type.getDeclaredConstructor(*parameterTypes).newInstance(*args) as DownloadMobilePosConfigRequest
            }
            // The config request is handed to the service before readerService's Build method is
            // invoked, and only then is scopeHolder returned.
            service.downloadMobilePosConfig(request)
            reflect {
                lookup(TextUtils.indexOf("", "", 0), TextUtils.getOffsetAfter("", 0) + 2181, 26 - TextUtils.indexOf("", "", 0))
                    .getMethod("Build").invoke(readerService)
            }
            return scopeHolder
        }
        // Mismatch path: six values read from the snapshot travel with the two compared values in
        // the report.
        val details = ArrayList<Any?>()
        details.add(reflect {
            lookup(52856 - TextUtils.indexOf("", "", 0, 0), (ViewConfiguration.getScrollDefaultDelay() shr 16) + 962, (ViewConfiguration.getScrollDefaultDelay() shr 16) + 22)
                .getMethod("Dashboard").invoke(snapshot)
        })
        details.add(reflect {
            lookup((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 52856, (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 962, 22 - Color.green(0))
                .getMethod("Billing").invoke(snapshot)
        })
        details.add(reflect {
            lookup(52856 - Color.blue(0), KeyEvent.normalizeMetaState(0) + 962, 22 - (ViewConfiguration.getDoubleTapTimeout() shr 16))
                .getMethod("Build").invoke(snapshot)
        })
        details.add(reflect {
            val minVolume = AudioTrack.getMinVolume()
            val key = sgn(minVolume) + 52856
            val offset = 962 - View.resolveSizeAndState(0, 0, 0)
            val threadTime = SystemClock.currentThreadTimeMillis()
            lookup(key, offset, 23 - threadTime.compareTo(-1L)).getMethod("Stripe").invoke(snapshot)
        })
        details.add(reflect {
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val key = sgn(degrees) + 52856
            val offset = View.combineMeasuredStates(0, 0) + 962
            val friction = ViewConfiguration.getScrollFriction()
            lookup(key, offset, sgn(friction) + 21).getMethod("Terminal").invoke(snapshot)
        })
        details.add(reflect {
            lookup(52856 - TextUtils.indexOf("", "", 0), 962 - (ViewConfiguration.getMinimumFlingVelocity() shr 16), 21 - TextUtils.lastIndexOf("", '0', 0, 0))
                .getMethod("").invoke(snapshot)
        })
        // The event holds the Connect value, the reference value, a count of 1 and the collected
        // details, and a static reflected method receives it as an IntegrityEvent.
        val event = MismatchEvent(actual, expected, 1, details)
        reflect {
            val key = ExpandableListView.getPackedPositionGroup(0L)
            val volume = AudioTrack.getMaxVolume()
            val nanos = SystemClock.elapsedRealtimeNanos()
            lookup(key, 2182 - sgn(volume), nanos.compareTo(0L) + 25).getMethod("", IntegrityEvent::class.java).invoke(null, event)
        }
        throw NullPointerException()
    }

    /**
     * Ends the session by clearing SessionStore, invoking readerService's Dashboard method and
     * nulling the sessionToken field, in that order. The parity of branchCounter + 61 picks
     * between two branches that do the same three steps. That parity depends on every earlier
     * counter update, because the counters live in the companion.
     */
    fun clearSession() {
        val step = branchCounter + 61
        branchParity = step % 128
        if (step % 2 == 0) {
            SessionStore.clear()
            reflect {
                lookup(Color.blue(0), TextUtils.indexOf("", "", 0) + 2181, (ViewConfiguration.getEdgeSlop() shr 16) + 26)
                    .getMethod("Dashboard").invoke(readerService)
            }
            sessionToken = null
            return
        }
        SessionStore.clear()
        reflect {
            val key = ViewConfiguration.getKeyRepeatTimeout() shr 16
            val nanos = SystemClock.elapsedRealtimeNanos()
            lookup(key, nanos.compareTo(0L) + 2180, 26 - TextUtils.indexOf("", "", 0))
                .getMethod("Dashboard").invoke(readerService)
        }
        sessionToken = null
        throw NullPointerException()
    }

    /**
     * Asks readerService whether it is ready. If so, it runs launchPayment to completion on the
     * calling thread. If not, it returns a Parcelable taken from a static holder's reflected You
     * method without starting an activity.
     */
    private fun collectPayment(amount: Amount): Parcelable? {
        val step = branchParity + 103
        branchCounter = step % 128
        AudioTrack.getMaxVolume()
        val ready = reflect {
            val key = ViewConfiguration.getMaximumFlingVelocity() shr 16
            val offset = ((Process.getThreadPriority(0) + 20) shr 6) + 2181
            val uptime = SystemClock.uptimeMillis()
            lookup(key, offset, 27 - uptime.compareTo(0L)).getMethod("Billing").invoke(readerService) as Boolean
        }
        // A false or any other non-true readiness value skips the activity entirely.
        if (ready) {
            // runBlocking keeps this thread waiting until launchPayment resumes from
            // ResultChannel, which a cancel request can trigger by publishing into the channel.
            val parcelable = runBlocking { launchPayment(amount) }
            val next = branchCounter + 51
            branchParity = next % 128
            return parcelable
        }
        val next = branchCounter + 45
        branchParity = next % 128
        // Both branches read the same static holder and call its You method. Only the lookup
        // arguments differ.
        if (next % 2 == 0) {
            val fraction = TypedValue.complexToFloat(0)
            val holder = lookup(sgn(fraction), 7413 - View.resolveSize(0, 0), View.combineMeasuredStates(0, 0) + 22)
                .getField("Build").get(null)
            return reflect {
                lookup(52092 - ExpandableListView.getPackedPositionGroup(0L), Drawable.resolveOpacity(0, 0) + 7435, Gravity.getAbsoluteGravity(0, 0) + 38)
                    .getMethod("You").invoke(holder) as Parcelable?
            }
        }
        val holder = lookup(-1 - ExpandableListView.getPackedPositionChild(0L), 7412 - ExpandableListView.getPackedPositionChild(0L), 21 - ExpandableListView.getPackedPositionChild(0L))
            .getField("Build").get(null)
        val parcelable = reflect {
            val key = TextUtils.indexOf("", '0', 0) + 52093
            val fraction = TypedValue.complexToFloat(0)
            lookup(key, sgn(fraction) + 7435, Color.alpha(0) + 38).getMethod("You").invoke(holder) as Parcelable?
        }
        val trap = 60 / 0
        return parcelable
    }

    /**
     * Starts PaymentActivity with the amount, currency and stored country code, suspends until
     * ResultChannel delivers a result, then reads the reader's outcome. The result is then either
     * annotated with the outcome's detail or replaced by a failure built with a decoded message.
     */
    private suspend fun launchPayment(amount: Amount): Parcelable? {
        // Invokes readerService's unnamed method before the channel is cleared and the activity is
        // started.
        reflect {
            lookup(TextUtils.getTrimmedLength(""), 2181 - ((Process.getThreadPriority(0) + 20) shr 6), 25 - TextUtils.lastIndexOf("", '0'))
                .getMethod("").invoke(readerService)
        }
        // Clearing happens before startActivity, so the await below is resumed by a result
        // published after this point.
        ResultChannel.clear()
        val intent = Intent(context, PaymentActivity::class.java)
        Color.blue(0)
        KeyEvent.normalizeMetaState(0)
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an Activity. NO_ANIMATION suppresses the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        val amountKey = arrayOfNulls<Any>(1)
        // Each extra key is produced at run time by decryptString and interned before use, and the
        // activity must read the same keys.
        decryptString((3 - Color.green(0)).toByte(), Process.getGidForName("") + 50, "", amountKey)
        intent.putExtra((amountKey[0] as String).intern(), amount.value)
        val currencyKey = arrayOfNulls<Any>(1)
        decryptString((KeyEvent.getModifierMetaStateMask().toByte() + 98).toByte(), 51 - View.combineMeasuredStates(0, 0), "", currencyKey)
        intent.putExtra((currencyKey[0] as String).intern(), amount.currencyCode)
        val countryKey = arrayOfNulls<Any>(1)
        decryptString((View.resolveSize(0, 0) + 99).toByte(), 54 - (ViewConfiguration.getMinimumFlingVelocity() shr 16), "", countryKey)
        // This extra carries the sessionToken field, which holds the country code from activation,
        // or null if no session is active.
        intent.putExtra((countryKey[0] as String).intern(), sessionToken)
        context.startActivity(intent)
        // Suspends until ResultChannel hands the continuation a value, either from the activity or
        // from a cancel request published through As.
        val result = suspendCoroutineUninterceptedOrReturn<Any?> { ResultChannel.awaitResult(it) }
        val outcome = reflect {
            lookup(ViewConfiguration.getJumpTapTimeout() shr 16, TextUtils.getOffsetBefore("", 0) + 2181, (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 26)
                .getMethod("Connect").invoke(readerService)
        }
        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        // An outcome of this type has its detail copied into the received result through the
        // result's Billing method, and that result is returned.
        if (lookup(sgn(fraction), (ViewConfiguration.getJumpTapTimeout() shr 16) + 1487, (ViewConfiguration.getScrollDefaultDelay() shr 16) + 23).isInstance(outcome)) {
            val step = branchParity + 117
            branchCounter = step % 128
            val detail = reflect {
                lookup(TextUtils.lastIndexOf("", '0', 0) + 1, 1487 - (ViewConfiguration.getScrollBarSize() shr 8), 71 - AndroidCharacter.getMirror('0').code)
                    .getMethod("Build").invoke(outcome)
            }
            reflect {
                lookup(KeyEvent.getDeadChar(0, 0), 7412 - Process.getGidForName(""), 22 - (KeyEvent.getMaxKeyCode() shr 16))
                    .getMethod("Billing", String::class.java).invoke(result, detail)
            }
            // Returns the same object that came through the channel, now carrying the detail. A
            // result that is not a Parcelable makes this cast fail.
            return result as Parcelable?
        }
        // Any outcome that is neither this type nor the one above ends in
        // NoWhenBranchMatchedException.
        if (!lookup(41719 - TextUtils.indexOf("", '0', 0), 1744 - View.resolveSizeAndState(0, 0, 0), Drawable.resolveOpacity(0, 0) + 18).isInstance(outcome)) {
            throw NoWhenBranchMatchedException()
        }
        val holderKey = -1 - TextUtils.lastIndexOf("", '0', 0)
        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
        val holder = lookup(holderKey, 7413 - sgn(degrees), 22 - (Process.myTid() shr 22)).getField("Build").get(null)
        val reason = arrayOfNulls<Any>(1)
        // The failure message is produced by decodeBlocks and passed to the holder's Connect
        // method, which builds the failure Parcelable returned here.
        decodeBlocks(intArrayOf(), 18 - (Process.myPid() shr 22), reason)
        val message = (reason[0] as String).intern()
        val failed = reflect {
            lookup(52092 - (ViewConfiguration.getJumpTapTimeout() shr 16), ExpandableListView.getPackedPositionType(0L) + 7435, (ViewConfiguration.getPressedStateDuration() shr 16) + 38)
                .getMethod("Connect", String::class.java).invoke(holder, message)
        }
        val step = branchParity + 91
        branchCounter = step % 128
        return failed as Parcelable?
    }

    /**
     * Returns the context's package name, which is never null despite the method's name. The
     * counter updates only steer the branch below.
     */
    private fun getPackageNameOrNull(): String {
        val step = branchCounter + 9
        branchParity = step % 128
        val packageName = context.packageName
        ExpandableListView.getPackedPositionForChild(0, 0)
        Color.green(0)
        val next = branchCounter + 115
        branchParity = next % 128
        if (next % 2 == 0) {
            return packageName
        }
        val trap = 10 / 0
        return packageName
    }

    /**
     * Returns the installed version name, which can be null, or an empty string when the package
     * lookup throws for any reason.
     */
    private fun getVersionOrEmpty(): String? {
        val step = branchParity + 81
        branchCounter = step % 128
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.also {
                // The also block updates branchParity without changing the returned version name.
                branchParity = (branchCounter + 95) % 128
            }
        } catch (e: Throwable) {
            branchParity = (branchCounter + 29) % 128
            ""
        }
    }

    /**
     * Discovery: checks the snapshot under a 2044 ms cache window, reports any mismatch, then
     * connects through queryReader and wraps the converted reader in the response.
     */
    override fun Dashboard(request: CotsDiscoverReaderRequest): CotsDiscoverReaderResponse {
        val entry = branchParity + 109
        branchCounter = entry % 128
        val stampKey = ViewConfiguration.getPressedStateDuration() shr 16
        val friction = ViewConfiguration.getScrollFriction()
        val stamp = lookup(stampKey, sgn(friction) + 870, TextUtils.lastIndexOf("", '0', 0, 0) + 14).getField("Build").getLong(null)
        val snapshot: Any?
        if (stamp != -1L && stamp + 2044L >= SystemClock.elapsedRealtime()) {
            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
            snapshot = lookup(zoomTimeout.compareTo(0L) - 1, 870 - TextUtils.indexOf("", '0', 0, 0), 13 - Color.alpha(0))
                .getField("Billing").get(null)
        } else {
            val next = branchParity + 33
            branchCounter = next % 128
            // The seed comes from a static method whose class and name are produced from nameBytes
            // by decodeName. That method receives this Sdk as its only argument and must return an
            // Int.
            val seed = reflect {
                val classKey = (-nameBytes!![5]).toByte()
                val className = arrayOfNulls<Any>(1)
                decodeName(classKey, classKey.toInt(), classKey.toShort(), className)
                val type = Class.forName(className[0] as String)
                // decodeMask is 74 after initNameBytes, and 74 and 7 gives 2 as the shift passed
                // to decodeName.
                val methodShift = (decodeMask and 7).toByte()
                val methodKey = (-nameBytes!![5]).toByte()
                val methodName = arrayOfNulls<Any>(1)
                decodeName(methodShift, methodKey.toInt(), (methodKey - 1).toByte().toShort(), methodName)
                type.getMethod(methodName[0] as String, Any::class.java).invoke(null, this) as Int
            }
            // Seeded factory call. The second Int argument is fixed at 0 here, as in the other
            // handlers.
            snapshot = reflect {
                lookup(Color.blue(0), Color.alpha(0) + 871, 13 - TextUtils.getOffsetBefore("", 0))
                    .getMethod("Build", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).invoke(null, seed, 0)
            }
            // The cache field and the timestamp are written as a pair, so later calls reuse this
            // snapshot until the window passes.
            lookup(TextUtils.getCapsMode("", 0, 0), TextUtils.indexOf("", '0', 0, 0) + 872, TextUtils.indexOf("", '0') + 14)
                .getField("Billing").set(null, snapshot)
            val now: Long = SystemClock.elapsedRealtime()
            lookup(ViewConfiguration.getKeyRepeatDelay() shr 16, Drawable.resolveOpacity(0, 0) + 871, (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 13)
                .getField("Build").set(null, now)
        }
        val expected = reflect {
            lookup(View.combineMeasuredStates(0, 0) + 52856, 961 - TextUtils.lastIndexOf("", '0'), TextUtils.indexOf("", "", 0) + 22)
                .getMethod("").invoke(snapshot) as Int
        }
        val actual = reflect {
            val key = Gravity.getAbsoluteGravity(0, 0) + 52856
            val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
            lookup(key, 962 - packedGroup.compareTo(0L), 22 - Drawable.resolveOpacity(0, 0))
                .getMethod("Connect").invoke(snapshot) as Int
        }
        // Values that differ trigger the mismatch report. Values that match go straight to
        // connecting.
        if (actual != expected) {
            val details = ArrayList<Any?>()
            details.add(reflect {
                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                lookup(52856 - sgn(degrees), (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 962, 22 - TextUtils.getCapsMode("", 0, 0))
                    .getMethod("Dashboard").invoke(snapshot)
            })
            details.add(reflect {
                val key = 52856 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
                val offset = (ViewConfiguration.getLongPressTimeout() shr 16) + 962
                val volume = AudioTrack.getMaxVolume()
                lookup(key, offset, sgn(volume) + 21).getMethod("Billing").invoke(snapshot)
            })
            details.add(reflect {
                val key = KeyEvent.keyCodeFromString("") + 52856
                val cpuTime = Process.getElapsedCpuTime()
                lookup(key, 963 - cpuTime.compareTo(0L), 22 - TextUtils.indexOf("", "", 0, 0))
                    .getMethod("Build").invoke(snapshot)
            })
            details.add(reflect {
                lookup(52856 - TextUtils.getTrimmedLength(""), 962 - ((Process.getThreadPriority(0) + 20) shr 6), 22 - Color.red(0))
                    .getMethod("Stripe").invoke(snapshot)
            })
            details.add(reflect {
                lookup(KeyEvent.getModifierMetaStateMask().toByte() + 52857, 962 - (ViewConfiguration.getKeyRepeatDelay() shr 16), TextUtils.getCapsMode("", 0, 0) + 22)
                    .getMethod("Terminal").invoke(snapshot)
            })
            details.add(reflect {
                lookup((ViewConfiguration.getScrollBarSize() shr 8) + 52856, 962 - View.getDefaultSize(0, 0), 22 - (ViewConfiguration.getMaximumFlingVelocity() shr 16))
                    .getMethod("").invoke(snapshot)
            })
            // Same report shape as in activation: the compared values, a count of 1 and six
            // snapshot details.
            val event = MismatchEvent(actual, expected, 1, details)
            reflect {
                lookup(View.resolveSize(0, 0), ExpandableListView.getPackedPositionType(0L) + 2181, (ViewConfiguration.getDoubleTapTimeout() shr 16) + 26)
                    .getMethod("", IntegrityEvent::class.java).invoke(null, event)
            }
            // Deliberately fails: the index below is always -1.
            val slots = IntArray(actual)
            val last = actual - 1
            slots[last] = 1
            Toast.makeText(null, slots[actual * last % 2 - 1], 1).show()
        }
        View.resolveSizeAndState(0, 0, 0)
        // Discovery connects as well, so a failed connection appears as the error inside the
        // returned reader, not as an exception.
        return CotsDiscoverReaderResponse(queryReader().toReader())
    }

    /**
     * Activation: checks the snapshot under a 1975 ms window, reports any mismatch, then passes
     * the request's six string fields to launchRequest and wraps the converted result.
     */
    override fun As(request: CotsActivateReaderRequest): CotsActivateReaderResponse {
        val entry = branchCounter + 107
        branchParity = entry % 128
        val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
        val stamp = lookup(packedGroup.compareTo(0L), 870 - TextUtils.indexOf("", '0', 0), 12 - TextUtils.lastIndexOf("", '0'))
            .getField("Build").getLong(null)
        val snapshot: Any?
        if (stamp != -1L && stamp + 1975L >= SystemClock.elapsedRealtime()) {
            val key = TextUtils.indexOf("", "", 0)
            val friction = ViewConfiguration.getScrollFriction()
            val threadTime = SystemClock.currentThreadTimeMillis()
            snapshot = lookup(key, sgn(friction) + 870, 14 - threadTime.compareTo(-1L)).getField("Billing").get(null)
        } else {
            // Same seed derivation as discovery: a run-time class and method name, invoked
            // statically with this Sdk.
            val seed = reflect {
                val classKey = (-nameBytes!![5]).toByte()
                val className = arrayOfNulls<Any>(1)
                decodeName(classKey, classKey.toInt(), classKey.toShort(), className)
                val type = Class.forName(className[0] as String)
                val methodShift = (decodeMask and 7).toByte()
                val methodKey = (-nameBytes!![5]).toByte()
                val methodName = arrayOfNulls<Any>(1)
                decodeName(methodShift, methodKey.toInt(), (methodKey - 1).toByte().toShort(), methodName)
                type.getMethod(methodName[0] as String, Any::class.java).invoke(null, this) as Int
            }
            snapshot = reflect {
                lookup(KeyEvent.getDeadChar(0, 0), 870 - TextUtils.indexOf("", '0', 0, 0), (Process.myPid() shr 22) + 13)
                    .getMethod("Build", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).invoke(null, seed, 0)
            }
            val key = Color.alpha(0)
            val minVolume = AudioTrack.getMinVolume()
            val threadTime = SystemClock.currentThreadTimeMillis()
            // Caches the new snapshot in the static field shared by all handlers, so a check
            // within the window reuses it.
            lookup(key, sgn(minVolume) + 871, 14 - threadTime.compareTo(-1L)).getField("Billing").set(null, snapshot)
            val now: Long = SystemClock.elapsedRealtime()
            lookup(-16777216 - Color.rgb(0, 0, 0), (KeyEvent.getMaxKeyCode() shr 16) + 871, 12 - TextUtils.indexOf("", '0', 0, 0))
                .getField("Build").set(null, now)
            val next = branchCounter + 113
            branchParity = next % 128
        }
        // Reference value for the comparison, read through the snapshot's unnamed method.
        val expected = reflect {
            lookup((ViewConfiguration.getTouchSlop() shr 8) + 52856, 962 - (Process.myPid() shr 22), 22 - View.getDefaultSize(0, 0))
                .getMethod("").invoke(snapshot) as Int
        }
        val actual = reflect {
            val key = MotionEvent.axisFromString("") + 52857
            val group = ExpandableListView.getPackedPositionForGroup(0)
            lookup(key, group.compareTo(0L) + 962, Color.argb(0, 0, 0, 0) + 22).getMethod("Connect").invoke(snapshot) as Int
        }
        // A mismatch reports the compared values and six snapshot details before activation
        // continues.
        if (actual != expected) {
            val details = ArrayList<Any?>()
            details.add(reflect {
                lookup(52856 - TextUtils.getOffsetBefore("", 0), 962 - (ViewConfiguration.getPressedStateDuration() shr 16), 22 - (ViewConfiguration.getTapTimeout() shr 16))
                    .getMethod("Dashboard").invoke(snapshot)
            })
            details.add(reflect {
                lookup(52856 - ExpandableListView.getPackedPositionType(0L), 962 - ((Process.getThreadPriority(0) + 20) shr 6), 22 - (ViewConfiguration.getEdgeSlop() shr 16))
                    .getMethod("Billing").invoke(snapshot)
            })
            details.add(reflect {
                lookup(TextUtils.indexOf("", "") + 52856, 962 - View.combineMeasuredStates(0, 0), ExpandableListView.getPackedPositionGroup(0L) + 22)
                    .getMethod("Build").invoke(snapshot)
            })
            details.add(reflect {
                val key = View.MeasureSpec.getMode(0) + 52856
                val friction = ViewConfiguration.getScrollFriction()
                val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                lookup(key, 963 - sgn(friction), 23 - actionTimeout.compareTo(0L)).getMethod("Stripe").invoke(snapshot)
            })
            details.add(reflect {
                val key = Color.rgb(0, 0, 0) + 16830072
                val minVolume = AudioTrack.getMinVolume()
                val cpuTime = Process.getElapsedCpuTime()
                lookup(key, sgn(minVolume) + 962, 23 - cpuTime.compareTo(0L)).getMethod("Terminal").invoke(snapshot)
            })
            details.add(reflect {
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val key = 52856 - sgn(fraction)
                val offset = TextUtils.getTrimmedLength("") + 962
                val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
                lookup(key, offset, 21 - packedChild.compareTo(0L)).getMethod("").invoke(snapshot)
            })
            val event = MismatchEvent(actual, expected, 1, details)
            reflect {
                val key = KeyEvent.normalizeMetaState(0)
                val offset = 2181 - View.resolveSizeAndState(0, 0, 0)
                val minVolume = AudioTrack.getMinVolume()
                lookup(key, offset, 26 - sgn(minVolume)).getMethod("", IntegrityEvent::class.java).invoke(null, event)
            }
            // Deliberately fails: the index below is always -1.
            val slots = IntArray(actual)
            val last = actual - 1
            slots[last] = 1
            Toast.makeText(null, slots[actual * last % 2 - 1], 1).show()
            val next = branchCounter + 109
            branchParity = next % 128
        }
        View.getDefaultSize(0, 0)
        // manager is left at its null default, and the launchRequest result is converted to a
        // CotsReader for the response.
        val response = CotsActivateReaderResponse(launchRequest(
            sessionToken = request.sessionToken,
            rpcSessionToken = request.rpcSessionToken,
            clientType = request.clientType,
            clientVersion = request.clientVersion,
            deviceUuid = request.deviceUuid,
            countryCode = request.countryCode
        ).toReader())
        val next = branchParity + 83
        branchCounter = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        return response
    }

    /**
     * Disconnect: ends the session through clearSession and returns an empty response. The session
     * is cleared before the response is built.
     */
    override fun Build(request: CotsDisconnectReaderRequest): CotsDisconnectReaderResponse {
        ViewConfiguration.getScrollBarFadeDuration()
        clearSession()
        val response = CotsDisconnectReaderResponse()
        val step = branchParity + 75
        branchCounter = step % 128
        if (step % 2 == 0) {
            val trap = 63 / 0
        }
        return response
    }

    /**
     * Collection: checks the snapshot with a 1916 ms window, reports any mismatch, then collects
     * payment for the request's amount and currency and converts the Parcelable into the response.
     */
    override fun Dashboard(request: CotsCollectPaymentMethodRequest): CotsCollectPaymentMethodResponse {
        val stamp = lookup(ViewConfiguration.getScrollBarFadeDuration() shr 16, 870 - TextUtils.indexOf("", '0', 0), (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 13)
            .getField("Build").getLong(null)
        // The labeled run block returns the cached snapshot early when the stamp is fresh.
        // Otherwise it builds, caches and yields a new snapshot.
        val snapshot: Any? = run cache@{
            if (stamp != -1L) {
                val step = branchCounter + 71
                branchParity = step % 128
                // The parity of step picks which freshness test applies to the stored stamp.
                val fresh = if (step % 2 != 0) {
                    (stamp xor 0x77cL) >= SystemClock.elapsedRealtime()
                } else {
                    stamp + 1916L >= SystemClock.elapsedRealtime()
                }
                if (fresh) {
                    val key = Process.myTid() shr 22
                    val offset = 871 - (Process.myPid() shr 22)
                    val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                    return@cache lookup(key, offset, packedGroup.compareTo(0L) + 13).getField("Billing").get(null)
                }
            }
            // Rebuild path. It runs when no stamp is stored or the cached snapshot has expired.
            val step = branchParity + 17
            branchCounter = step % 128
            // Seed from the same run-time class and method as the other handlers, invoked with
            // this Sdk.
            val seed = reflect {
                val classKey = (-nameBytes!![5]).toByte()
                val className = arrayOfNulls<Any>(1)
                decodeName(classKey, classKey.toInt(), classKey.toShort(), className)
                val type = Class.forName(className[0] as String)
                val methodShift = (decodeMask and 7).toByte()
                val methodKey = (-nameBytes!![5]).toByte()
                val methodName = arrayOfNulls<Any>(1)
                decodeName(methodShift, methodKey.toInt(), (methodKey - 1).toByte().toShort(), methodName)
                type.getMethod(methodName[0] as String, Any::class.java).invoke(null, this) as Int
            }
            val refreshed = reflect {
                val key = Process.myPid() shr 22
                val offset = 871 - Drawable.resolveOpacity(0, 0)
                val minVolume = AudioTrack.getMinVolume()
                lookup(key, offset, 13 - sgn(minVolume))
                    .getMethod("Build", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).invoke(null, seed, 0)
            }
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            // The new snapshot and its timestamp are stored before the block yields the snapshot.
            lookup(sgn(fraction), 870 - TextUtils.indexOf("", '0', 0), 13 - Drawable.resolveOpacity(0, 0))
                .getField("Billing").set(null, refreshed)
            val now: Long = SystemClock.elapsedRealtime()
            lookup(KeyEvent.getDeadChar(0, 0), Process.getGidForName("") + 872, (ViewConfiguration.getTouchSlop() shr 8) + 13)
                .getField("Build").set(null, now)
            refreshed
        }
        val expected = reflect {
            val key = 52856 - TextUtils.indexOf("", "")
            val offset = (ViewConfiguration.getTouchSlop() shr 8) + 962
            val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
            lookup(key, offset, packedChild.compareTo(0L) + 23).getMethod("").invoke(snapshot) as Int
        }
        val actual = reflect {
            lookup(52856 - TextUtils.indexOf("", ""), 962 - (ViewConfiguration.getPressedStateDuration() shr 16), (ViewConfiguration.getPressedStateDuration() shr 16) + 22)
                .getMethod("Connect").invoke(snapshot) as Int
        }
        // Differing values from the unnamed and Connect methods trigger the mismatch report.
        if (actual != expected) {
            val details = ArrayList<Any?>()
            details.add(reflect {
                lookup(ExpandableListView.getPackedPositionGroup(0L) + 52856, ExpandableListView.getPackedPositionGroup(0L) + 962, (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 22)
                    .getMethod("Dashboard").invoke(snapshot)
            })
            details.add(reflect {
                lookup(TextUtils.indexOf("", "") + 52856, 962 - Color.alpha(0), 22 - (ViewConfiguration.getTapTimeout() shr 16))
                    .getMethod("Billing").invoke(snapshot)
            })
            details.add(reflect {
                val key = 52856 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                val cpuTime = Process.getElapsedCpuTime()
                lookup(key, 963 - cpuTime.compareTo(0L), KeyEvent.keyCodeFromString("") + 22).getMethod("Build").invoke(snapshot)
            })
            details.add(reflect {
                lookup(KeyEvent.getDeadChar(0, 0) + 52856, 1010 - AndroidCharacter.getMirror('0').code, 22 - View.resolveSize(0, 0))
                    .getMethod("Stripe").invoke(snapshot)
            })
            details.add(reflect {
                lookup(52856 - View.MeasureSpec.getSize(0), 962 - (ViewConfiguration.getMinimumFlingVelocity() shr 16), 22 - (ViewConfiguration.getScrollBarFadeDuration() shr 16))
                    .getMethod("Terminal").invoke(snapshot)
            })
            details.add(reflect {
                lookup(52855 - TextUtils.lastIndexOf("", '0', 0, 0), 962 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24), 22 - (ViewConfiguration.getKeyRepeatTimeout() shr 16))
                    .getMethod("").invoke(snapshot)
            })
            val event = MismatchEvent(actual, expected, 1, details)
            reflect {
                val nanos = SystemClock.elapsedRealtimeNanos()
                val elapsed = SystemClock.elapsedRealtime()
                lookup(1 - nanos.compareTo(0L), 2182 - elapsed.compareTo(0L), (ViewConfiguration.getKeyRepeatDelay() shr 16) + 26)
                    .getMethod("", IntegrityEvent::class.java).invoke(null, event)
            }
            // Deliberately fails: the index below is always -1.
            val slots = IntArray(actual)
            val last = actual - 1
            slots[last] = 1
            Toast.makeText(null, slots[actual * last % 2 - 1], 1).show()
        }
        TextUtils.indexOf("", '0', 0)
        // Wraps the request's amount and currency in an Amount. The returned Parcelable, which can
        // be null, is converted to a CotsContactlessResult.
        return CotsCollectPaymentMethodResponse(collectPayment(Amount(request.amount, request.currency)).toContactlessResult())
    }

    /**
     * Cancel: takes a Parcelable from a static holder's Dashboard method and publishes it to
     * ResultChannel. A launchPayment waiting on the channel then resumes with that value.
     */
    override fun As(request: CotsCancelCollectPaymentMethodRequest): CotsCancelCollectPaymentMethodResponse {
        KeyEvent.getMaxKeyCode()
        val holder = lookup(Drawable.resolveOpacity(0, 0), KeyEvent.getDeadChar(0, 0) + 7413, View.resolveSizeAndState(0, 0, 0) + 22)
            .getField("Build").get(null)
        val parcelable = reflect {
            lookup(52092 - View.combineMeasuredStates(0, 0), TextUtils.indexOf("", "") + 7435, TextUtils.lastIndexOf("", '0', 0, 0) + 39)
                .getMethod("Dashboard").invoke(holder) as Parcelable?
        }
        // Publishing happens before the response is returned, so the waiting collection can resume
        // while the cancel call completes.
        ResultChannel.publish(parcelable)
        val response = CotsCancelCollectPaymentMethodResponse()
        val step = branchCounter + 99
        branchParity = step % 128
        return response
    }

    /**
     * Converts an internal ReaderResult into the CotsReader sent across the service. It copies the
     * serial and message and maps the error by its name.
     */
    private fun ReaderResult.toReader(): CotsReader {
        val serial = serial
        val errorCode = errorCode
        // Reads a String from the CotsError through a method whose name decodeName produces at run
        // time.
        val name = reflect {
            val key = (nameBytes!![5] + 1).toByte()
            val methodName = arrayOfNulls<Any>(1)
            decodeName(key, key.toInt(), (key + 5).toByte().toShort(), methodName)
            CotsError::class.java.getMethod(methodName[0] as String).invoke(errorCode) as String
        }
        // valueOf throws IllegalArgumentException when the name matches no constant, so both error
        // types must use the same constant names.
        val error = CotsReader.CotsError.valueOf(name)
        val message = message
        return CotsReader(serial, error, message)
    }

    /**
     * Converts the Parcelable returned by collection into a CotsContactlessResult. The outcome is
     * taken by name from a payload object, and three string fields default to empty.
     */
    private fun Parcelable?.toContactlessResult(): CotsContactlessResult {
        // The payload comes from the Parcelable's Billing method. A null receiver fails here,
        // because invoke needs a target for an instance method.
        val payload = reflect {
            val key = AndroidCharacter.getMirror('0').code - 48
            val offset = 7413 - Color.argb(0, 0, 0, 0)
            val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
            lookup(key, offset, 21 - packedChild.compareTo(0L)).getMethod("Billing").invoke(this)
        }
        // Reads the outcome's name through a run-time method name on the looked-up payload type.
        val name = reflect {
            val type = lookup((ViewConfiguration.getWindowTouchSlop() shr 8) + 28983, 7391 - TextUtils.lastIndexOf("", '0', 0), 21 - TextUtils.getCapsMode("", 0, 0))
            val key = (nameBytes!![5] + 1).toByte()
            val methodName = arrayOfNulls<Any>(1)
            decodeName(key, key.toInt(), (key + 5).toByte().toShort(), methodName)
            type.getMethod(methodName[0] as String).invoke(payload) as String
        }
        // The outcome name must match a ContactlessOutcome constant exactly, or valueOf throws
        // IllegalArgumentException.
        val outcome = CotsContactlessResult.ContactlessOutcome.valueOf(name)
        // Each of the three strings comes from its own reflected method and is replaced by an
        // empty string when that method returns null.
        val first = reflect {
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            (lookup(sgn(degrees), ExpandableListView.getPackedPositionType(0L) + 7413, (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 22)
                .getMethod("Connect").invoke(this) as String?) ?: ""
        }
        val second = reflect {
            val key = ExpandableListView.getPackedPositionGroup(0L)
            val offset = Color.rgb(0, 0, 0) + 16784629
            val fraction = TypedValue.complexToFloat(0)
            (lookup(key, offset, 22 - sgn(fraction)).getMethod("Dashboard").invoke(this) as String?) ?: ""
        }
        val third = reflect {
            (lookup(ViewConfiguration.getPressedStateDuration() shr 16, MotionEvent.axisFromString("") + 7414, Color.argb(0, 0, 0, 0) + 22)
                .getMethod("You").invoke(this) as String?) ?: ""
        }
        return CotsContactlessResult(outcome, first, second, third)
    }

    companion object {
        /**
         * Public and mutable. Instance code masks it with 7 to derive a shift argument for
         * decodeName.
         */
        @JvmField
        var decodeMask = 0
        /**
         * Square substitution table read by decryptString: a char's code divided by pairWidth
         * gives its row, and the remainder gives its column.
         */
        private lateinit var pairTable: CharArray
        private var pairWidth = '\u0000'
        /**
         * Nullable, because decodeName has a separate branch for when no byte source is set.
         */
        private var nameBytes: ByteArray? = null
        /**
         * Round-key words for decodeBlocks. The code reads indices 0 through 17, and each call
         * works on a clone.
         */
        private lateinit var blockKey: IntArray
        /**
         * branchCounter and branchParity are shared by every Sdk instance and most methods. Each
         * update stores a sum mod 128, so the values stay in 0..127 and their parity selects
         * between paired branches.
         */
        private var branchCounter = 1
        private var branchParity = 0
        /**
         * Counters used only by the attestation callback. See the parity note there.
         */
        private var callbackCounter = 1
        private var callbackParity = 0

        init {
            // Tables are assigned before any decoder runs, because decodeBlocks, decryptString and
            // decodeName read them.
            initTables()
            initNameBytes()
            Sdk::class.simpleName
            val step = branchCounter + 119
            branchParity = step % 128
        }

        /**
         * Turns pairs of Ints into chars with a 16-round Feistel network on 32-bit halves and
         * returns the first length chars. The lock is needed because the loop index and both
         * halves live in shared static fields of BlockCipherState.
         */
        private fun decodeBlocks(data: IntArray, length: Int, result: Array<Any?>) {
            val text = synchronized(BlockCipherState.lock) {
                val block = CharArray(4)
                // Each Int yields two chars, so n Ints give 2n chars before the string is cut to
                // length.
                val chars = CharArray(data.size shl 1)
                // The key is cloned because mixKey changes it in place between blocks, which
                // leaves blockKey untouched for the next call.
                val key = blockKey.clone()
                BlockCipherState.index = 0
                while (BlockCipherState.index < data.size) {
                    // Splits two data words into four 16-bit chars. For example, the word
                    // 0x12345678 gives chars 0x1234 and 0x5678. The read at index + 1 requires an
                    // even number of data words.
                    block[0] = (data[BlockCipherState.index] shr 16).toChar()
                    block[1] = data[BlockCipherState.index].toChar()
                    block[2] = (data[BlockCipherState.index + 1] shr 16).toChar()
                    block[3] = data[BlockCipherState.index + 1].toChar()
                    BlockCipherState.left = (block[0].code shl 16) + block[1].code
                    BlockCipherState.right = (block[2].code shl 16) + block[3].code
                    // Mixes the key before each block's rounds and again after, so a block's
                    // result depends on the key state left by earlier blocks.
                    BlockCipherState.mixKey(key)
                    // Each round XORs the left half with a round key, mixes the round function of
                    // the left half into the right half, then swaps the halves.
                    for (round in 0 until 16) {
                        BlockCipherState.left = BlockCipherState.left xor key[round]
                        BlockCipherState.right = BlockCipherState.round(BlockCipherState.left) xor BlockCipherState.right
                        val swap = BlockCipherState.left
                        BlockCipherState.left = BlockCipherState.right
                        BlockCipherState.right = swap
                    }
                    // The final swap undoes the last round's swap. key[16] and key[17] then whiten
                    // the right and left halves.
                    val swap = BlockCipherState.left
                    BlockCipherState.left = BlockCipherState.right
                    BlockCipherState.right = swap xor key[16]
                    BlockCipherState.left = BlockCipherState.left xor key[17]
                    block[0] = (BlockCipherState.left ushr 16).toChar()
                    block[1] = BlockCipherState.left.toChar()
                    block[2] = (BlockCipherState.right ushr 16).toChar()
                    block[3] = BlockCipherState.right.toChar()
                    BlockCipherState.mixKey(key)
                    chars[BlockCipherState.index shl 1] = block[0]
                    chars[(BlockCipherState.index shl 1) + 1] = block[1]
                    chars[(BlockCipherState.index shl 1) + 2] = block[2]
                    chars[(BlockCipherState.index shl 1) + 3] = block[3]
                    // Moves on by two Ints, which is four output chars, matching the shl 1 offsets
                    // used in the writes above.
                    BlockCipherState.index += 2
                }
                String(chars, 0, length)
            }
            result[0] = text
        }

        /**
         * Restores a string of length chars from encoded. Pairs of chars are substituted through
         * pairTable, each char is then XORed with 0x359a, and the result is stored in result[0].
         * The lock is needed because the pair index, the two chars and their coordinates are
         * shared static fields of PairCipherState.
         */
        private fun decryptString(shift: Byte, length: Int, encoded: String?, result: Array<Any?>) {
            val source = encoded?.toCharArray()
            val text = synchronized(PairCipherState.lock) {
                val table = pairTable
                val width = pairWidth.code
                val chars = CharArray(length)
                val pairs: Int
                // With an odd length, the last char has no partner and is only shifted down by
                // shift before the final XOR. encoded must hold at least length chars.
                if (length % 2 != 0) {
                    pairs = length - 1
                    chars[pairs] = (source!![pairs].code - shift).toChar()
                } else {
                    pairs = length
                }
                // A length of 0 or 1 leaves no full pair, so only the single-char step and the XOR
                // apply.
                if (pairs > 1) {
                    PairCipherState.index = 0
                    while (PairCipherState.index < pairs) {
                        PairCipherState.first = source!![PairCipherState.index]
                        PairCipherState.second = source[PairCipherState.index + 1]
                        // Two identical chars are each shifted down by shift instead of being
                        // looked up in the table.
                        if (PairCipherState.first == PairCipherState.second) {
                            chars[PairCipherState.index] = (PairCipherState.first.code - shift).toChar()
                            chars[PairCipherState.index + 1] = (PairCipherState.second.code - shift).toChar()
                        } else {
                            PairCipherState.firstRow = PairCipherState.first.code / width
                            PairCipherState.firstCol = PairCipherState.first.code % width
                            PairCipherState.secondRow = PairCipherState.second.code / width
                            PairCipherState.secondCol = PairCipherState.second.code % width
                            // Same column: both rows move up by one, and row 0 wraps to width - 1.
                            // With width 6, codes 14 and 20 are rows 2 and 3 in column 2, giving
                            // table indices 8 and 14.
                            if (PairCipherState.firstCol == PairCipherState.secondCol) {
                                PairCipherState.firstRow = (PairCipherState.firstRow + width - 1) % width
                                PairCipherState.secondRow = (PairCipherState.secondRow + width - 1) % width
                                val firstIndex = PairCipherState.firstRow * width + PairCipherState.firstCol
                                val secondIndex = PairCipherState.secondRow * width + PairCipherState.secondCol
                                chars[PairCipherState.index] = table[firstIndex]
                                chars[PairCipherState.index + 1] = table[secondIndex]
                            } else if (PairCipherState.firstRow == PairCipherState.secondRow) {
                                PairCipherState.firstCol = (PairCipherState.firstCol + width - 1) % width
                                PairCipherState.secondCol = (PairCipherState.secondCol + width - 1) % width
                                val firstIndex = PairCipherState.firstRow * width + PairCipherState.firstCol
                                val secondIndex = PairCipherState.secondRow * width + PairCipherState.secondCol
                                chars[PairCipherState.index] = table[firstIndex]
                                chars[PairCipherState.index + 1] = table[secondIndex]
                            } else {
                                val firstIndex = PairCipherState.firstRow * width + PairCipherState.secondCol
                                val secondIndex = PairCipherState.secondRow * width + PairCipherState.firstCol
                                chars[PairCipherState.index] = table[firstIndex]
                                chars[PairCipherState.index + 1] = table[secondIndex]
                            }
                        }
                        PairCipherState.index += 2
                    }
                }
                // The XOR runs after substitution over all length chars, including a lone last
                // char.
                for (i in 0 until length) {
                    chars[i] = (chars[i].code xor 0x359a).toChar()
                }
                String(chars)
            }
            result[0] = text
        }

        /**
         * Assigns the tables that decodeBlocks and decryptString read. The companion initializer
         * calls it first.
         */
        internal fun initTables() {
            blockKey = intArrayOf()
            pairWidth = '\u0006'
            pairTable = charArrayOf()
        }

        /**
         * Builds a byte array as a running sum: each byte is the previous byte plus a delta read
         * from nameBytes plus 2. The bytes are read as ISO-8859-1, so each byte becomes one char.
         * shift and size pick the starting position in nameBytes and the output length, and base
         * sets the first byte.
         */
        private fun decodeName(shift: Byte, size: Int, base: Short, result: Array<Any?>) {
            var parity = branchParity
            val entry = parity + 111
            branchCounter = entry % 128
            var pos: Int
            val initial: Int
            val source: ByteArray?
            val bytes: ByteArray
            var value: Int
            val first: Int
            // The parity of branchParity + 111 chooses between two formulas for the start
            // position, output length and first byte.
            if (entry % 2 == 0) {
                // Kotlin masks an Int shift count to its low five bits, so shr 67 shifts by 3.
                pos = 1 shr (shift.toInt() shr 67)
                val length = (size ushr 27) + 105
                initial = base + 15
                source = nameBytes
                bytes = ByteArray(length)
                value = length + 47
                first = 1
            } else {
                pos = 34 - shift * 15
                val length = size * 12 + 4
                initial = base + 105
                source = nameBytes
                bytes = ByteArray(length)
                value = length - 1
                first = 0
            }
            val end = value
            var index = first
            var step = 0
            var done = false
            if (source != null) {
                // Writes the first byte from base before any delta is applied, and reads the first
                // delta only when more bytes follow.
                bytes[first] = initial.toByte()
                index = first + 1
                if (first == value) {
                    done = true
                } else {
                    step = source[pos].toInt()
                    value = initial
                }
            } else {
                parity += 35
                branchCounter = parity % 128
                step = initial
            }
            if (!done) {
                while (true) {
                    pos++
                    val current = index
                    // Running sum with a constant extra 2. From a previous byte of 100, deltas 3
                    // and -5 give 105 and then 102. toByte keeps the low eight bits.
                    value = value + step + 2
                    bytes[current] = value.toByte()
                    index = current + 1
                    if (current == end) {
                        break
                    }
                    step = source!![pos].toInt()
                }
            }
            // ISO-8859-1 maps each byte to the char with the same unsigned value, so the string's
            // length equals the byte count.
            val text = String(bytes, Charsets.ISO_8859_1)
            val tail = branchCounter + 33
            branchParity = tail % 128
            if (tail % 2 != 0) {
                throw NullPointerException()
            }
            result[0] = text
        }

        /**
         * Assigns nameBytes and sets decodeMask to 74, which later decodeName calls depend on.
         */
        internal fun initNameBytes() {
            val step = branchParity + 83
            branchCounter = step % 128
            nameBytes = byteArrayOf()
            decodeMask = 74
            val next = branchCounter + 47
            branchParity = next % 128
        }
    }

    /** Maps attestation failure ordinals to the codes used when choosing a [CotsError]. */
    object AttestationErrorMapping {
        /**
         * Chars read by decodeXor, together with xorKey. initTable assigns both before the
         * initializer reads them.
         */
        private lateinit var xorTable: CharArray
        private var xorKey = 0L
        private var counter = 1
        private var parity = 0

        @JvmField
        val ordinalToCode: IntArray

        init {
            // The table and key must be set before the decodeXor calls below.
            initTable()
            // The array's size comes from the looked-up type's values(), so every ordinal of that
            // type has a slot.
            val values = reflect {
                val key = (ViewConfiguration.getEdgeSlop() shr 16) + 41485
                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                lookup(key, sgn(degrees) + 3172, (ViewConfiguration.getPressedStateDuration() shr 16) + 17)
                    .getMethod("values").invoke(null) as Array<*>
            }
            val codes = IntArray(values.size)
            // Each constant is resolved in its own try, so if one is missing the others still get
            // their codes.
            try {
                val constant = lookup(41485 - Color.argb(0, 0, 0, 0), 3173 - ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L), (ViewConfiguration.getLongPressTimeout() shr 16) + 17)
                    .getField("").get(null)
                val step = counter + 95
                parity = step % 128
                // The parity of counter + 95 picks between two ways of producing the same method
                // name. Both paths set code 1.
                if (step % 2 == 0) {
                    val ordinal = reflect {
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val type = lookup(41486 - threadTime.compareTo(-1L), 3172 - (Process.myTid() shr 22), 17 - TextUtils.getOffsetBefore("", 0))
                        val length = PointF.length(0.0f, 0.0f)
                        val nameLength = sgn(length) + 7
                        val key = TextUtils.getCapsMode("", 0, 0).toChar()
                        val offset = ViewConfiguration.getScrollDefaultDelay() shr 16
                        val name = arrayOfNulls<Any>(1)
                        decodeXor(nameLength, key, offset, name)
                        type.getMethod((name[0] as String).intern()).invoke(constant) as Int
                    }
                    codes[ordinal] = 1
                } else {
                    val ordinal = reflect {
                        val typeKey = 41485 - View.MeasureSpec.makeMeasureSpec(0, 0)
                        val typeOffset = 3172 - KeyEvent.normalizeMetaState(0)
                        val friction = ViewConfiguration.getScrollFriction()
                        val type = lookup(typeKey, typeOffset, 18 - sgn(friction))
                        val length = PointF.length(1.0f, 2.0f)
                        // PointF.length(1, 2) is √5, about 2.236, which is greater than 2, so the
                        // shift is 1 and the name length is 95 shr 1 = 47.
                        val nameLength = 95 shr (if (length > 2.0f) 1 else if (length == 2.0f) 0 else -1)
                        val key = TextUtils.getCapsMode("", 1, 1).toChar()
                        val offset = ViewConfiguration.getScrollDefaultDelay() / 19
                        val name = arrayOfNulls<Any>(1)
                        decodeXor(nameLength, key, offset, name)
                        type.getMethod((name[0] as String).intern()).invoke(constant) as Int
                    }
                    codes[ordinal] = 1
                }
            } catch (e: NoSuchFieldError) {
                // Unknown constants keep code 0.
            }
            try {
                val constant = lookup((ViewConfiguration.getTapTimeout() shr 16) + 41485, 3172 - View.MeasureSpec.getSize(0), 17 - TextUtils.getTrimmedLength(""))
                    .getField("Connect").get(null)
                val ordinal = reflect {
                    val type = lookup(41484 - TextUtils.indexOf("", '0', 0), 3172 - (ViewConfiguration.getDoubleTapTimeout() shr 16), Color.blue(0) + 17)
                    val nameLength = 7 - TextUtils.indexOf("", "")
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val key = sgn(degrees).toChar()
                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val offset = zoomTimeout.compareTo(0L) - 1
                    val name = arrayOfNulls<Any>(1)
                    decodeXor(nameLength, key, offset, name)
                    type.getMethod((name[0] as String).intern()).invoke(constant) as Int
                }
                // Code 2 maps to ATTESTATION_API_CONNECTION_ERROR in launchRequest.
                codes[ordinal] = 2
            } catch (e: NoSuchFieldError) {
                // Unknown constants keep code 0.
            }
            try {
                val cpuTime = Process.getElapsedCpuTime()
                val minVolume = AudioTrack.getMinVolume()
                val constant = lookup(41486 - cpuTime.compareTo(0L), 3172 - sgn(minVolume), 17 - (ViewConfiguration.getFadingEdgeLength() shr 16))
                    .getField("You").get(null)
                val step = counter + 25
                parity = step % 128
                val ordinal = reflect {
                    val type = lookup(Color.argb(0, 0, 0, 0) + 41485, 3172 - TextUtils.getOffsetBefore("", 0), 17 - (ViewConfiguration.getJumpTapTimeout() shr 16))
                    val nameLength = Color.alpha(0) + 7
                    val length = PointF.length(0.0f, 0.0f)
                    val key = sgn(length).toChar()
                    val offset = TextUtils.indexOf("", '0', 0) + 1
                    val name = arrayOfNulls<Any>(1)
                    decodeXor(nameLength, key, offset, name)
                    type.getMethod((name[0] as String).intern()).invoke(constant) as Int
                }
                // Code 3 maps to ATTESTATION_SERVER_ERROR in launchRequest.
                codes[ordinal] = 3
            } catch (e: NoSuchFieldError) {
                // Unknown constants keep code 0.
            }
            try {
                val typeKey = 41485 - Color.green(0)
                val threadTime = SystemClock.currentThreadTimeMillis()
                val constant = lookup(typeKey, threadTime.compareTo(-1L) + 3171, (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 17)
                    .getField("").get(null)
                val ordinal = reflect {
                    val classKey = 41485 - (ViewConfiguration.getEdgeSlop() shr 16)
                    val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                    val type = lookup(classKey, 3172 - packedGroup.compareTo(0L), KeyEvent.keyCodeFromString("") + 17)
                    val nameLength = TextUtils.indexOf("", '0', 0) + 8
                    val key = (ViewConfiguration.getFadingEdgeLength() shr 16).toChar()
                    val offset = -1 - Process.getGidForName("")
                    val name = arrayOfNulls<Any>(1)
                    decodeXor(nameLength, key, offset, name)
                    type.getMethod((name[0] as String).intern()).invoke(constant) as Int
                }
                // Code 4 maps to ATTESTATION_API_RESPONSE_DECODING. If two constants share an
                // ordinal, the later assignment wins.
                codes[ordinal] = 4
            } catch (e: NoSuchFieldError) {
                // Unknown constants keep code 0.
            }
            ordinalToCode = codes
            val step = counter + 51
            parity = step % 128
        }

        /**
         * Char i of the result is xorTable[offset + i] XOR (i × xorKey) XOR key, cut to 16 bits.
         * At i = 0 the product is 0, so the first char depends only on the table and key. The lock
         * is needed because the loop index is a shared static field of XorCipherState, and offset
         * + length must not exceed the table size.
         */
        private fun decodeXor(length: Int, key: Char, offset: Int, result: Array<Any?>) {
            val text = synchronized(XorCipherState.lock) {
                val chars = CharArray(length)
                XorCipherState.index = 0
                while (XorCipherState.index < length) {
                    chars[XorCipherState.index] = (xorTable[XorCipherState.index + offset].code.toLong() xor (XorCipherState.index * xorKey) xor key.code.toLong()).toInt().toChar()
                    XorCipherState.index++
                }
                String(chars)
            }
            result[0] = text
        }

        /**
         * Sets the table and the 64-bit multiplier used by decodeXor. It runs first in the
         * object's initializer.
         */
        internal fun initTable() {
            xorTable = charArrayOf()
            xorKey = -2301214878336595687L
        }
    }
}
