/*
 * Pins the two wire encodings of report maps. CmcdEncoder.encode turns each map into one CMCD line
 * and joins the lines with a newline, while encodeBody turns a list of maps into a JSON array and
 * returns its content type. The expected strings fix key order, vendor prefixing, quoting,
 * escaping, number forms and truncation, so a change to any of them makes an assertion here fail.
 */
package com.zalsalin.optiview.lens

import org.junit.Assert.assertEquals
import org.junit.Test

class CmcdEncoderTest {

    @Test
    fun `CMCD lines are sorted by wire key with each kind of value in its wire form`() {
        // The map is built in a scrambled order, so the expected text shows that the encoder sorts
        // keys itself. bs is false here, yet it is absent from the output, while the custom key
        // flag keeps its =false.
        val report = linkedMapOf<String, Any?>(
            "ts" to 1_700_000_000_000L, "sid" to "a\"b\\c\nd", "e" to "ps", "sta" to "p",
            "su" to true, "bs" to false, "br" to listOf(InnerItem(5000, "v"), InnerItem(3000)),
            "ec" to listOf("E42"), "pr" to 1.5, "mtp" to 1.0e10, "small" to 1.0e-7,
            "flag" to false, "tok" to LensToken("ab"), "n" to 30000, "dc" to "tv", "u" to "id-1",
            "long" to "a" + "\uD83D\uDE00".repeat(40),
        )
        // Custom keys sort by their prefixed name, which places them between br and e. Custom
        // numbers are quoted and standard ones are not, and a newline inside a string becomes a
        // space. In the long value, "a" plus 31 pairs is 63 units, and a 32nd pair would make 65.
        val expected = listOf(
            "br=(5000;v 3000)",
            "com.zalsalin.optiview-dc=tv",
            "com.zalsalin.optiview-flag=false",
            // Cut to 64 UTF-16 units without splitting the last surrogate pair.
            "com.zalsalin.optiview-long=\"a" + "\uD83D\uDE00".repeat(31) + "\"",
            "com.zalsalin.optiview-n=\"30000\"",
            "com.zalsalin.optiview-small=\"0.0000001\"",
            "com.zalsalin.optiview-tok=ab",
            "com.zalsalin.optiview-u=\"id-1\"",
            "e=ps",
            "ec=(\"E42\")",
            "mtp=10000000000",
            "pr=1.5",
            "sid=\"a\\\"b\\\\c d\"",
            "sta=p",
            "su",
            "ts=1700000000000",
        ).joinToString(",")
        // Each map becomes one line, so two reports give two lines and the text has no trailing
        // newline.
        assertEquals("$expected\ne=t", CmcdEncoder.encode(listOf(report, mapOf("e" to "t"))))
    }

    @Test
    fun `a JSON body is an array of report objects with typed values`() {
        val (body, contentType) = encodeBody(
            LensFormat.JSON,
            listOf(
                linkedMapOf("e" to "ce", "sn" to 0L, "pr" to 2.0, "su" to true, "tok" to LensToken("x"), "s" to "q\"\n"),
                linkedMapOf("br" to listOf(InnerItem(5000, "v"), InnerItem(7))),
            ),
        )
        assertEquals("application/json", contentType)
        assertEquals(
            "[{\"e\":\"ce\",\"sn\":0,\"pr\":2,\"su\":true,\"tok\":\"x\",\"s\":\"q\\\"\\u000a\"}," +
                "{\"br\":[{\"value\":5000,\"ot\":\"v\"},{\"value\":7}]}]",
            body,
        )
    }
}
