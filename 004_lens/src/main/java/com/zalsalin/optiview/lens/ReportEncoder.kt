package com.zalsalin.optiview.lens

/**
 * Serializes batches of reports for the transport.
 */
interface ReportEncoder {
    /** Encodes [reports] into one request body. */
    fun encode(reports: List<Map<String, Any?>>): String

    /** The `Content-Type` of the encoded body. */
    val contentType: String
}
