/*
 * Holds an immutable ad-source configuration made through a chained builder, next to a companion
 * of static helpers that Java can call. The builder collects values through setters, and build()
 * copies five of them into a new AdConfig, so later setter calls do not change a config already
 * built. The companion functions share no state. They compute the last element of stepped integer
 * ranges, build US-locale date patterns, map platform and ad-type codes to labels, and offer small
 * array, null-check, class-conversion and stream-copy utilities.
 */
package com.bytedance.mapplog.util

import android.text.TextUtils
import mediation.sdk.core.ad.slot.AdSlotConfig
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.reflect.KClass

/**
 * Only Builder.build() can construct this class. Each property is read once from the builder at
 * construction and is read-only afterward, though tags keeps the builder's array reference, so
 * later changes to that array show through.
 */
class AdConfig private constructor(builder: Builder) {

    val sourceName: String?

    val sourceId: String?

    val tags: Array<String>?

    val label: String?

    val extra: String?

    init {
        this.sourceName = builder.sourceName
        this.sourceId = builder.sourceId
        this.tags = builder.tags
        this.label = builder.label
        this.extra = builder.extra
    }

    class Builder {

        internal var sourceName: String? = null

        internal var sourceId: String? = null

        internal var tags: Array<String>? = null

        // Stored by the builder but not passed on to AdConfig.
        private var extras: Array<String>? = null

        internal var label: String? = null

        internal var extra: String? = null

        // Stored by the builder but not passed on to AdConfig.
        private var version: String? = null

        /**
         * Every setter stores its argument, null included, and returns this builder so calls can
         * be chained. Calling a setter twice keeps the last value.
         */
        fun setSourceName(sourceName: String?): Builder {
            this.sourceName = sourceName
            return this
        }

        fun setSourceId(sourceId: String?): Builder {
            this.sourceId = sourceId
            return this
        }

        fun setTags(tags: Array<String>?): Builder {
            this.tags = tags
            return this
        }

        fun setExtras(extras: Array<String>?): Builder {
            this.extras = extras
            return this
        }

        fun setLabel(label: String?): Builder {
            this.label = label
            return this
        }

        fun setExtra(extra: String?): Builder {
            this.extra = extra
            return this
        }

        fun setVersion(version: String?): Builder {
            this.version = version
            return this
        }

        /**
         * Can be called repeatedly, and each call makes a new AdConfig from the builder's current
         * values.
         */
        fun build(): AdConfig {
            return AdConfig(this)
        }

    }

    companion object {
        /**
         * Returns the last value that a progression from start toward end actually reaches. For
         * step 3, start 1 and end 11, the offset is floorMod(2 - 1, 3) = 1, so the result is 10.
         * With end 10 the offset is 0 and 10 is returned.
         */
        @JvmStatic
        fun getStepOrEnd(
            start: Int,
            end: Int,
            step: Int
        ): Int {
            if (step <= 0) {
                // A negative step counts down, so the offset is added to end. For start 10, end 1
                // and step -4, the result is 1 + floorMod(2 - 1, 4) = 2, from the sequence 10, 6,
                // 2.
                if (step < 0) {
                    if (start > end) {
                        return end + getProgressionDiff(
                            start,
                            end,
                            -step
                        )
                    } else {
                        // An empty descending progression, where start is not above end, returns
                        // end unchanged.
                        return end
                    }
                } else {
                    throw IllegalArgumentException("Step is zero.")
                }
            } else if (start >= end) {
                // An empty ascending progression returns end unchanged.
                return end
            } else {
                return end - getProgressionDiff(
                    end,
                    start,
                    step
                )
            }
        }

        /**
         * Computes (first - second) mod modulus as a value in 0 until modulus without subtracting
         * the raw values, so a start and end at opposite ends of the Int range are never
         * subtracted directly. Callers pass step when it is positive and -step when it is
         * negative.
         */
        private fun getProgressionDiff(
            first: Int,
            second: Int,
            modulus: Int
        ): Int {
            return floorModInt(
                floorModInt(
                    first,
                    modulus
                ) - floorModInt(
                    second,
                    modulus
                ),
                modulus
            )
        }

        /**
         * Long overload with the same reasoning, used by getLastElement.
         */
        private fun getProgressionDiff(
            first: Long,
            second: Long,
            modulus: Long
        ): Long {
            return floorModLong(
                floorModLong(
                    first,
                    modulus
                ) - floorModLong(
                    second,
                    modulus
                ),
                modulus
            )
        }

        private fun floorModInt(
            value: Int,
            modulus: Int
        ): Int {
            // Kotlin's % takes the sign of the dividend, so -7 % 3 is -1. Adding the modulus lifts
            // it to 2.
            val remainder = value % modulus
            return if (remainder >= 0) remainder else remainder + modulus
        }

        private fun floorModLong(
            value: Long,
            modulus: Long
        ): Long {
            val remainder = value % modulus
            return if (remainder >= 0) remainder else remainder + modulus
        }

        /**
         * Long counterpart of getStepOrEnd with the same branches. For example, start 0, end 100
         * and step 7 give 100 - floorMod(2 - 0, 7) = 98.
         */
        @JvmStatic
        fun getLastElement(
            start: Long,
            end: Long,
            step: Long
        ): Long {
            if (step <= 0) {
                if (step < 0) {
                    if (start > end) {
                        return end + getProgressionDiff(
                            start,
                            end,
                            -step
                        )
                    } else {
                        return end
                    }
                } else {
                    throw IllegalArgumentException("Step is zero.")
                }
            } else if (start >= end) {
                return end
            } else {
                return end - getProgressionDiff(
                    end,
                    start,
                    step
                )
            }
        }

        /**
         * Builds a fixed US-locale pattern instead of a locale style, so the text does not follow
         * the device locale. Any style other than SHORT, MEDIUM, LONG or FULL throws, and each
         * call returns a new SimpleDateFormat.
         */
        @JvmStatic
        fun getDateFormat(style: Int): DateFormat {
            val pattern = when (style) {
                DateFormat.SHORT -> "M/d/yy"
                DateFormat.MEDIUM -> "MMM d, y"
                DateFormat.LONG -> "MMMM d, y"
                DateFormat.FULL -> "EEEE, MMMM d, y"
                else -> throw IllegalArgumentException("Unknown DateFormat style: $style")
            }
            return SimpleDateFormat(pattern, Locale.US)
        }

        @JvmStatic
        fun getDateTimeFormat(dateStyle: Int, timeStyle: Int): DateFormat {
            // Joins the date and time patterns with one space, so MEDIUM and SHORT give "MMM d,
            // yyyy h:mm a". The date patterns here use yyyy where getDateFormat uses y.
            val pattern = StringBuilder()
            pattern.append(when (dateStyle) {
                DateFormat.SHORT -> "M/d/yy"
                DateFormat.MEDIUM -> "MMM d, yyyy"
                DateFormat.LONG -> "MMMM d, yyyy"
                DateFormat.FULL -> "EEEE, MMMM d, yyyy"
                else -> throw IllegalArgumentException("Unknown DateFormat style: $dateStyle")
            }).append(" ")
            pattern.append(when (timeStyle) {
                DateFormat.SHORT -> "h:mm a"
                DateFormat.MEDIUM -> "h:mm:ss a"
                // LONG and FULL share one time pattern that adds the zone.
                DateFormat.LONG, DateFormat.FULL ->
                    "h:mm:ss a z"
                else -> throw IllegalArgumentException("Unknown DateFormat style: $timeStyle")
            })
            return SimpleDateFormat(pattern.toString(), Locale.US)
        }

        /**
         * Maps any case of the nine known platform names to its lowercase form. Null, empty and
         * unknown names come back unchanged, keeping their original case.
         */
        @JvmStatic
        fun normalizePlatform(platform: String?): String? {
            return when {
                TextUtils.isEmpty(platform) -> platform
                platform.equals("gdt", ignoreCase = true) -> "gdt"
                platform.equals("admob", ignoreCase = true) -> "admob"
                platform.equals("pangle", ignoreCase = true) -> "pangle"
                platform.equals("mintegral", ignoreCase = true) -> "mintegral"
                platform.equals("unity", ignoreCase = true) -> "unity"
                platform.equals("baidu", ignoreCase = true) -> "baidu"
                platform.equals("ks", ignoreCase = true) -> "ks"
                platform.equals("sigmob", ignoreCase = true) -> "sigmob"
                platform.equals("klevin", ignoreCase = true) -> "klevin"
                else -> platform
            }
        }

        /**
         * Maps a numeric platform code to the same lowercase names that normalizePlatform
         * produces, plus "custom" for -1. Zero and any unlisted code give an empty string, not
         * null.
         */
        @JvmStatic
        fun getPlatformName(platform: Int): String {
            return when (platform) {
                -1 -> "custom"
                1 -> "pangle"
                2 -> "admob"
                3 -> "gdt"
                4 -> "mintegral"
                5 -> "unity"
                6 -> "baidu"
                7 -> "ks"
                8 -> "sigmob"
                9 -> "klevin"
                else -> ""
            }
        }

        /**
         * Codes 3 and 4 both give Splash, while 6 is unlisted and returns null like any unknown
         * code. subAdType is read only when adType is 10, where 1 and 2 pick the label.
         */
        @JvmStatic
        fun getAdTypeName(adType: Int, subAdType: Int): String? {
            return when (adType) {
                1 -> "Banner"
                2 -> "Interstitial"
                3, 4 -> "Splash"
                5 -> "Native"
                7 -> "RewardVideo"
                8 -> "FullVideo"
                9 -> "Draw"
                10 -> if (subAdType == 1) "Interstitial"
                      else if (subAdType == 2) "FullVideo"
                      else null
                else -> null
            }
        }

        /**
         * Uses the same code table as getAdTypeName, but splits Native into two rendering labels
         * and uses different labels for 9 and 10.
         */
        @JvmStatic
        fun getTemplateName(adType: Int, subAdType: Int, nativeTemplate: AdSlotConfig?,
            adStyle: Int): String? {
            return when (adType) {
                1 -> "Banner"
                2 -> "Interstitial"
                3, 4 -> "Splash"
                5 -> {
                    // The slot's render type decides first. adStyle is consulted only when
                    // nativeTemplate is null or reports a render type other than 1 or 2, and
                    // adStyle 1 picks the same label as render type 1.
                    when (nativeTemplate?.getRenderType()) {
                        1 -> "Native-模板渲染"
                        2 -> "Native-自渲染"
                        else -> if (adStyle == 1) "Native-模板渲染" else "Native-自渲染"
                    }
                }
                7 -> "RewardVideo"
                8 -> "FullVideo"
                9 -> "NativeDraw"
                10 -> if (subAdType == 1) "InterstitialFull—Interstitial"
                      else if (subAdType == 2) "InterstitialFull—FullVideo"
                      else null
                else -> null
            }
        }

        @JvmStatic
        fun boxInt(primitive: Int): Int? = primitive

        /**
         * Creates a new java.lang.Long object on each call instead of reusing a cached instance.
         */
        @JvmStatic
        fun boxLong(primitive: Long): java.lang.Long = java.lang.Long(primitive)

        /**
         * Prints length elements starting at offset as "[a, b]", with "null" for null elements and
         * "[]" for length 0. The capacity is only a starting size, and offset + length past the
         * array end throws.
         */
        @JvmStatic
        fun arrayToString(array: Array<Any?>, offset: Int, length: Int): String {
            val builder = StringBuilder(length * 3 + 2)
            builder.append("[")
            for (index in 0 until length) {
                if (index > 0) {
                    builder.append(", ")
                }
                builder.append(array[offset + index])
            }
            builder.append("]")
            return builder.toString()
        }

        @JvmStatic
        fun checkArgument(condition: Boolean) {
            if (!condition) {
                throw IllegalArgumentException()
            }
        }

        /**
         * Throws a NullPointerException with no message when the value is null.
         */
        @JvmStatic
        fun <E : Any> requireNonNull(
            value: E?
        ): E {
            if (value != null) {
                return value
            }
            throw NullPointerException()
        }

        @JvmStatic
        fun <E> clearAt(array: Array<E?>, position: Int) {
            array[position] = null
        }

        /**
         * Nulls indices from from up to toIndex, with toIndex excluded, so an empty range changes
         * nothing.
         */
        @JvmStatic
        fun <E> clearRange(array: Array<E?>, from: Int, toIndex: Int) {
            for (i in from until toIndex) {
                clearAt(array, i)
            }
        }

        /**
         * Compares the slice with the list element by element using equals, and returns true only
         * for the same size with equal elements in order. A zero-length slice matches any empty
         * list.
         */
        @JvmStatic
        fun rangeEquals(array: Array<Any?>, offset: Int, length: Int, list: List<*>): Boolean {
            if (length != list.size) {
                return false
            }
            var index = 0
            while (index < length) {
                if (array[offset + index] != list[index]) {
                    return false
                }
                index++
            }
            return true
        }

        /**
         * Uses the same 31-multiplier scheme as List.hashCode, so a slice hashes like a list of
         * the same elements. Int arithmetic wraps on overflow and null counts as 0, so [1, 2]
         * gives (31 + 1) * 31 + 2 = 994.
         */
        @JvmStatic
        fun contentHashCode(array: Array<Any?>, offset: Int, length: Int): Int {
            var hash = 1
            for (index in 0 until length) {
                val element = array[offset + index]
                hash = (hash * 31) + (element?.hashCode() ?: 0)
            }
            return hash
        }

        @JvmStatic
        fun <A, B> toPair(first: A, second: B): Pair<A, B> {
            return Pair(first, second)
        }

        @JvmStatic
        fun <T : Any> toKClass(jClass: Class<T>): KClass<T> {
            return jClass.kotlin
        }

        @JvmStatic
        fun <T : Any> javaClassOf(kClass: KClass<T>): Class<T> {
            return kClass.java
        }

        /**
         * javaObjectType gives the boxed class for primitives: Int::class yields java.lang.Integer
         * here, while javaClassOf yields int.
         */
        @JvmStatic
        fun <T : Any> toJavaClass(kClass: KClass<T>): Class<T> {
            return kClass.javaObjectType
        }

        /**
         * Generics are erased, so this cast performs no runtime check.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> asContinuation(completion: Continuation<in T>): Continuation<T> {
            return completion as Continuation<T>
        }

        // Returns the raw failure value that backs a failed Result, not a boxed Result.
        @JvmStatic
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        fun createFailure(exception: Throwable): Any {
            return Result.Failure(exception)
        }

        // The two int arguments are ignored; a fixed 8 KiB buffer is always used.
        @JvmStatic
        @Throws(IOException::class)
        fun copyTo(stream: InputStream, out: OutputStream, bufferSize: Int, mask: Int): Long {
            // Reads until read returns -1, writing each chunk and adding its length to the total.
            // Neither stream is closed here.
            var bytesCopied: Long = 0
            val buffer = ByteArray(8192)
            var bytes = stream.read(buffer)
            while (bytes >= 0) {
                out.write(buffer, 0, bytes)
                bytesCopied += bytes
                bytes = stream.read(buffer)
            }

            return bytesCopied
        }
    }

}
