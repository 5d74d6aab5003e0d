/*
 * Narrows a destination by namespace and event-name lists, either of which may be left null.
 */
package com.zalsalin.optiview.lens

data class LensDestinationFilter(
    val namespaces: List<String>? = null,
    val events: List<String>? = null,
)
