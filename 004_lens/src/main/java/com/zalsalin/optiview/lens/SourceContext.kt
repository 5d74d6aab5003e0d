package com.zalsalin.optiview.lens

/** The source-derived context: identity, format, host. */
class SourceContext(val contentId: String?, val streamingFormat: StreamFormat?, val hostname: String?)
