/*
 * The two format choices, CMCD and JSON, as plain enum constants.
 */
package com.zalsalin.optiview.lens

enum class LensFormat { CMCD, JSON }
