/*
 * Defines the raw player events as a sealed hierarchy, so a `when` over a LensPlayerFact can cover
 * every case. Events without data are data objects, and each event that carries data has a private
 * constructor and a nested Builder. Equality in those classes is value-based: values() collects
 * the fields, equals compares the lists, and hashCode is derived from the same list.
 */
package com.zalsalin.optiview.lens

/**
 * 播放器原始状态事实。
 */
sealed class LensPlayerFact {
    /**
     * 初始状态。
     */
    class Initial private constructor(
        val source: LensPlayerSource?,
        val properties: LensPlayerProperties
    ) : LensPlayerFact() {
        /**
         * Source and properties are required constructor arguments, and build() is the only way to
         * create an Initial because its constructor is private.
         */
        class Builder(
            private val source: LensPlayerSource?,
            private val properties: LensPlayerProperties
        ) {
            fun build(): Initial = Initial(source, properties)
        }

        /**
         * Two distinct Initial instances are equal when source and properties are each equal,
         * since List equality compares element by element.
         */
        private fun values(): List<Any?> = listOf(source, properties)

        /**
         * The type check keeps an Initial from ever equaling a Source that holds the same source
         * and properties.
         */
        override fun equals(other: Any?): Boolean =
            other is Initial && values() == other.values()

        override fun hashCode(): Int = values().hashCode()

        override fun toString(): String = "Initial(source=$source, properties=$properties)"
    }

    /**
     * 播放源发生变化。
     */
    class Source private constructor(
        val source: LensPlayerSource?,
        val properties: LensPlayerProperties,
        val continuation: Boolean
    ) : LensPlayerFact() {
        class Builder(
            private val source: LensPlayerSource?,
            private val properties: LensPlayerProperties
        ) {
            /**
             * If continuation(...) is not called before build(), continuation stays false.
             */
            private var continuation: Boolean = false

            /**
             * apply returns this builder, so calls chain, for example Source.Builder(s,
             * p).continuation(true).build().
             */
            fun continuation(value: Boolean) = apply {
                continuation = value
            }

            fun build(): Source = Source(source, properties, continuation)
        }

        /**
         * continuation is part of equality, so two Sources with the same source and properties but
         * different flags are not equal.
         */
        private fun values(): List<Any?> = listOf(source, properties, continuation)

        override fun equals(other: Any?): Boolean =
            other is Source && values() == other.values()

        override fun hashCode(): Int = values().hashCode()

        override fun toString(): String =
            "Source(source=$source, properties=$properties, continuation=$continuation)"
    }

    /**
     * 播放属性发生变化。
     */
    class Change private constructor(
        val properties: LensPlayerProperties
    ) : LensPlayerFact() {
        class Builder(
            private val properties: LensPlayerProperties
        ) {
            fun build(): Change = Change(properties)
        }

        private fun values(): List<Any?> = listOf(properties)

        override fun equals(other: Any?): Boolean =
            other is Change && values() == other.values()

        override fun hashCode(): Int = values().hashCode()

        override fun toString(): String = "Change(properties=$properties)"
    }

    /**
     * 播放器收到播放指令。
     */
    data object Play : LensPlayerFact()

    /**
     * 播放器进入播放状态。
     */
    data object Playing : LensPlayerFact()

    /**
     * 播放暂停。
     */
    data object Pause : LensPlayerFact()

    /**
     * 播放器进入等待状态。
     */
    data object Waiting : LensPlayerFact()

    /**
     * 开始寻址。
     */
    data object Seeking : LensPlayerFact()

    /**
     * 寻址完成。
     */
    data object Seeked : LensPlayerFact()

    /**
     * 当前资源播放结束。
     */
    data object Ended : LensPlayerFact()

    /**
     * 播放器错误。
     */
    class Error private constructor(
        val fatal: Boolean,
        val code: String,
        val message: String?
    ) : LensPlayerFact() {
        /**
         * fatal and code are required when the builder is created, and message is optional.
         */
        class Builder(
            private val fatal: Boolean,
            private val code: String
        ) {
            /**
             * message starts as null, and a null message makes an Error unequal to one that has
             * text.
             */
            private var message: String? = null

            fun message(value: String?) = apply {
                message = value
            }

            /**
             * Each build() returns a new Error from the builder's current values, so one builder
             * can produce several errors.
             */
            fun build(): Error = Error(fatal, code, message)
        }

        private fun values(): List<Any?> = listOf(fatal, code, message)

        override fun equals(other: Any?): Boolean =
            other is Error && values() == other.values()

        override fun hashCode(): Int = values().hashCode()

        override fun toString(): String = "Error(fatal=$fatal, code=$code, message=$message)"
    }

    /**
     * 播放器由于等待外部输入而进入 blocked 状态。
     */
    data object WaitingForInput : LensPlayerFact()
}
