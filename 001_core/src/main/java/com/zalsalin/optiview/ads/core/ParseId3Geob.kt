/*
 * Extracts GEOB frames from an ID3v2 tag held in a byte array. parseId3GeobFrames checks the
 * ten-byte tag header, skips any extended header, then walks the frame headers up to the tag end
 * and passes each GEOB payload to parseId3GeobBody. The body parser splits that payload at
 * terminators found by findTerminator and decodes the filename and description by the frame's
 * encoding byte; the rest of the payload is the object. Size fields are read as synchsafe for
 * major version 4 and above, and otherwise as plain big-endian values clamped to Int.MAX_VALUE.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.min

/**
 * Walks an ID3v2 tag and returns every GEOB frame.
 *
 * GEOB carries:
 *   text encoding (1 byte)                 0x00 ISO-8859-1 | 0x01 UTF-16 (BOM, default LE) | 0x02 UTF-16 (BOM, default BE) | otherwise UTF-8
 *   MIME type     (null-terminated ISO-8859-1)
 *   filename      (encoding-matched null-terminated)
 *   description   (encoding-matched null-terminated)
 *   encapsulated object (binary, til frame end)
 *
 * Synchsafe decoding:   v2.4 uses synchsafe sizes inside frame headers; v2.3 uses plain 32-bit BE.
 * This parser is tolerant of truncated or malformed tags — it stops at the first inconsistency
 * and returns whatever GEOB frames were cleanly parsed up to that point.
 */
fun parseId3GeobFrames(bytes: ByteArray): List<Id3GeobFrame> {
    val out = mutableListOf<Id3GeobFrame>()
    // The ten-byte tag header must be present before any field is read, so shorter input yields an
    // empty list.
    if (bytes.size < 10) return out
    // ID3v2 header: "ID3" + version major + version minor + flags + synchsafe size
    if (bytes[0].toInt() != 0x49 || bytes[1].toInt() != 0x44 || bytes[2].toInt() != 0x33) return out
    val major = bytes[3].toInt() and 0xFF
    val flags = bytes[5]
    val tagSize = decodeSynchsafeInt(bytes, 6)
    // The tag size does not count the ten-byte header, so the tag ends at 10 + tagSize, cut back
    // to the array length when the input is truncated.
    val end = min(10 + tagSize, bytes.size)
    var offset = 10

    // v2.3/2.4 EXTENDED HEADER — skip if flag set. Size field semantics DIFFER by version:
    //   v2.3: size EXCLUDES itself → total extended block = 4 + size
    //   v2.4: size INCLUDES itself → total = size (synchsafe)
    // Mistaking one for the other skews offset by 4 bytes, and the next frame header read
    // lands on extended-header content → garbage frame IDs.
    if (flags.toInt() and 0x40 != 0 && offset + 4 <= bytes.size) {
        val extSize: Long = if (major >= 4) decodeSynchsafeInt(bytes, offset).toLong()
            else readClampedInt(bytes, offset).toLong() + 4
        // An extended header that runs past the tag end yields an empty list rather than a partial
        // one.
        if (offset + extSize > end) return out
        offset += extSize.toInt()
    }

    while (offset + 10 <= end) {
        val idBytes = bytes.copyOfRange(offset, offset + 4)
        val id = String(idBytes, Charsets.ISO_8859_1)
        // A zero first byte marks padding, and nothing after it is treated as a frame.
        if (bytes[offset].toInt() == 0) break  // padding
        val frameSize = if (major >= 4) decodeSynchsafeInt(bytes, offset + 4) else readClampedInt(bytes, offset + 4)
        // Frame flags: 2 bytes at offset+8..9 (skip)
        val payloadStart = offset + 10
        // A zero-size frame also ends the walk, because advancing by 10 + 0 would treat its
        // payload as the next header.
        if (frameSize <= 0 || payloadStart.toLong() + frameSize > end) break
        if (id == "GEOB") {
            val payload = bytes.copyOfRange(payloadStart, payloadStart + frameSize)
            parseId3GeobBody(payload)?.let { out.add(it) }
        }
        offset += 10 + frameSize
    }
    return out
}

fun parseId3GeobBody(body: ByteArray): Id3GeobFrame? {
    if (body.isEmpty()) return null
    val encoding = body[0].toInt() and 0xFF
    var idx = 1
    // MIME type
    val mimeEnd = findTerminator(body, idx, 0) ?: return null
    val mimeType = String(body, idx, mimeEnd.start - idx, Charsets.ISO_8859_1)
    idx = mimeEnd.end
    // Filename
    val fnEnd = findTerminator(body, idx, encoding) ?: return null
    val filename = decodeGeobString(body, idx, fnEnd.start, encoding)
    idx = fnEnd.end
    // Description
    val descEnd = findTerminator(body, idx, encoding) ?: return null
    val description = decodeGeobString(body, idx, descEnd.start, encoding)
    idx = descEnd.end
    // Object — bytes to end
    val objectBytes = body.copyOfRange(idx, body.size)
    return Id3GeobFrame(
        mimeType = mimeType,
        fileName = filename,
        description = description,
        data = objectBytes,
    )
}

/**
 * start is the terminator's first byte and so ends the string; end is the first byte after the
 * terminator.
 */
private data class Span(val start: Int, val end: Int)

private fun findTerminator(body: ByteArray, from: Int, encoding: Int): Span? {
    // For UTF-16 encodings the terminator is 0x00 0x00, searched in steps of two from the start.
    // For all other encodings it's a single 0x00.
    if (encoding == 1 || encoding == 2) {
        var p = from
        while (p + 1 < body.size) {
            // The search stays on two-byte boundaries. For the bytes 41 00 00 00, it skips the
            // pair at from+1 and matches at from+2, so the zero high byte of a character is not
            // taken as a terminator.
            if (body[p].toInt() == 0 && body[p + 1].toInt() == 0) return Span(p, p + 2)
            p += 2
        }
        return null
    }
    var p = from
    while (p < body.size) {
        if (body[p].toInt() == 0) return Span(p, p + 1)
        p += 1
    }
    return null
}

fun decodeId3Utf8(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

private fun decodeGeobString(body: ByteArray, start: Int, end: Int, encoding: Int): String {
    val len = end - start
    when (encoding) {
        0 -> return String(body, start, len, Charsets.ISO_8859_1)
        1, 2 -> {
            // UTF-16 honouring a BOM; BOM-less text is LE for encoding 1 and BE for encoding 2
            if (len >= 2 && body[start] == 0xFF.toByte() && body[start + 1] == 0xFE.toByte()) {
                return String(body, start + 2, len - 2, Charsets.UTF_16LE)
            }
            if (len >= 2 && body[start] == 0xFE.toByte() && body[start + 1] == 0xFF.toByte()) {
                return String(body, start + 2, len - 2, Charsets.UTF_16BE)
            }
            // With no BOM, the encoding byte picks the byte order.
            return String(body, start, len, if (encoding == 2) Charsets.UTF_16BE else Charsets.UTF_16LE)
        }
        else -> return decodeId3Utf8(body.copyOfRange(start, start + len))
    }
}

/**
 * Each byte contributes 7 bits, so 00 00 02 01 decodes to 2*128 + 1 = 257. The largest possible
 * value is 268435455.
 */
private fun decodeSynchsafeInt(bytes: ByteArray, i: Int): Int =
    ((bytes[i].toInt() and 0x7F) shl 21) or
    ((bytes[i + 1].toInt() and 0x7F) shl 14) or
    ((bytes[i + 2].toInt() and 0x7F) shl 7) or
    (bytes[i + 3].toInt() and 0x7F)

private fun readUInt32BE(bytes: ByteArray, i: Int): Long =
    ((bytes[i].toLong() and 0xFF) shl 24) or
    ((bytes[i + 1].toLong() and 0xFF) shl 16) or
    ((bytes[i + 2].toLong() and 0xFF) shl 8) or
    (bytes[i + 3].toLong() and 0xFF)

/**
 * Clamping keeps a size above Int.MAX_VALUE from turning negative, so it fails the bounds check in
 * the frame loop.
 */
private fun readClampedInt(bytes: ByteArray, i: Int): Int =
    readUInt32BE(bytes, i).let { if (it > Int.MAX_VALUE) Int.MAX_VALUE else it.toInt() }
