package com.zalsalin.optiview.lens

/**
 * Reads the device's decoder support for [detectCapabilities].
 */
public interface DecoderProbes {
    /** MIME types of all supported decoders. */
    public fun decoderTypes(): Set<String>

    /** Supported Dolby Vision profile numbers. */
    public fun dolbyVisionProfiles(): Set<Int>
}
