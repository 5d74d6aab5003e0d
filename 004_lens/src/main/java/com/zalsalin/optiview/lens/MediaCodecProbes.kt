/*
 * Reports which media types the device's decoders accept and which Dolby Vision profiles they
 * declare, by reading the Android codec list through reflection. Both queries share the lazily
 * built decoder list and rebuild their answer from it on every call.
 */
package com.zalsalin.optiview.lens

/**
 * [DecoderProbes] backed by platform `MediaCodecList`, read reflectively.
 * Decoders are enumerated once and cached.
 */
internal object MediaCodecProbes : DecoderProbes {
    /** `MediaCodecList.ALL_CODECS`: every codec on the device, not just framework ones. */
    private const val ALL_CODECS = 1

    /** Every installed decoder; encoders are filtered out. Enumerated once, on first use. */
    private val decoders: List<Any> by lazy {
        val list = Class.forName("android.media.MediaCodecList")
            .getConstructor(Int::class.javaPrimitiveType)
            .newInstance(ALL_CODECS)
        val infos = list.javaClass.getMethod("getCodecInfos").invoke(list) as Array<*>
        // Null entries are dropped before the encoder check, which would otherwise fail on a null
        // receiver.
        infos.filterNotNull().filter { info ->
            !(info.javaClass.getMethod("isEncoder").invoke(info) as Boolean)
        }
    }

    private fun supportedTypes(decoder: Any): List<String> =
        (decoder.javaClass.getMethod("getSupportedTypes").invoke(decoder) as Array<*>)
            .map { it.toString() }

    /**
     * Types are lowercased, and a type offered by several decoders appears once.
     */
    override fun decoderTypes(): Set<String> =
        decoders.flatMap { supportedTypes(it) }.map { it.lowercase() }.toSet()

    override fun dolbyVisionProfiles(): Set<Int> {
        val profiles = mutableSetOf<Int>()
        for (decoder in decoders) {
            // The first matching name keeps its original case for the capabilities lookup;
            // decoders lacking the type are skipped.
            val type = supportedTypes(decoder).firstOrNull {
                it.equals(DOLBY_VISION_TYPE, ignoreCase = true)
            } ?: continue
            val caps = decoder.javaClass
                .getMethod("getCapabilitiesForType", String::class.java)
                .invoke(decoder, type)!!
            // `profileLevels` is a public field on MediaCodecInfo.CodecCapabilities, not a getter.
            val levels = caps.javaClass.getField("profileLevels").get(caps) as Array<*>
            for (level in levels.filterNotNull()) {
                // Profiles from all decoders merge into one set, so duplicates collapse.
                profiles.add(level.javaClass.getField("profile").getInt(level))
            }
        }
        return profiles
    }

    /** The probe needs `MediaCodecList`, which isn't there off-device. */
    fun available(): Boolean = try {
        // Any failure to load the class, including linkage errors, reads as unavailable.
        Class.forName("android.media.MediaCodecList")
        true
    } catch (e: Throwable) {
        false
    }
}
