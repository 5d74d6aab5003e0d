/*
 * Holds an ID3 GEOB frame's MIME type, file name, description and payload.
 */
package com.zalsalin.optiview.ads.core

public data class Id3GeobFrame(
  public val mimeType: String,
  public val fileName: String,
  public val description: String,
  public val data: ByteArray,
)
