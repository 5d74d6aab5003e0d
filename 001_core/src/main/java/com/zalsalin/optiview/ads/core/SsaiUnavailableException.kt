package com.zalsalin.optiview.ads.core

/**
 * Thrown when server-side ad insertion is unavailable.
 */
public class SsaiUnavailableException(message: String) : Exception(message)
