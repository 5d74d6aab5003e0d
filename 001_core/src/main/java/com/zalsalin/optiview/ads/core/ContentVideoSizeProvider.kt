/*
 * Reports the content video size, or null when none is available.
 */
package com.zalsalin.optiview.ads.core

public interface ContentVideoSizeProvider {
    public fun contentVideoSize(): ContentVideoSize?
}
