package com.zalsalin.optiview.lens

/**
 * A player's product identity, both parts optional. Stamped onto every session its player starts.
 */
class PlayerProduct(
    /** The player's product name; `null` when unknown. */
    val name: String?,
    /** The product's version string, independent of [name]; same nullability contract. */
    val version: String?,
)
