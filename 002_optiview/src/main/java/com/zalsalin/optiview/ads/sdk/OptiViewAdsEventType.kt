/*
 * Names every SDK event type; the wire value is the lowercase name, used in DA-EVENT diagnostics
 * and as the Lens custom event name.
 */
package com.zalsalin.optiview.ads.sdk

public enum class OptiViewAdsEventType(public val value: String) {
    ADBEGIN("adbegin"),
    ADBREAKBEGIN("adbreakbegin"),
    ADBREAKEND("adbreakend"),
    ADBREAKSKIPPED("adbreakskipped"),
    ADBREAKSTATUS("adbreakstatus"),
    ADCHANNELCHANGE("adchannelchange"),
    ADCLICK("adclick"),
    ADEND("adend"),
    ADERROR("aderror"),
    ADFIRSTQUARTILE("adfirstquartile"),
    ADMIDPOINT("admidpoint"),
    ADTHIRDQUARTILE("adthirdquartile"),
    ADTIMEUPDATE("adtimeupdate"),
    EXTERNALVENDORCONFIGURATIONCHANGE("externalvendorconfigurationchange"),
    PLAYING("playing"),
    SCHEDULEDBREAKSCHANGE("scheduledbreakschange"),
    VOLUMECHANGE("volumechange"),
    WAITING("waiting"),
}
