/*
 * Stateless marker a discovery wait is resumed with when it is cancelled; carries no data.
 */
package com.zalsalin.optiview.ads.sdk.session

internal object DiscoveryWaitCancelled
