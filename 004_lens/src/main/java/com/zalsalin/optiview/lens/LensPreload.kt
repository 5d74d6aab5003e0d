/*
 * Three preload hints a LensPlayerSource can carry in its preload field.
 */
package com.zalsalin.optiview.lens

/** Preload hint reported with a media source. */
enum class LensPreload {
    NONE,
    METADATA,
    AUTO,
}
