/*
 * A function object that returns the IAB vendor id held by ConsentService.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.platform.ConsentService

internal object IabVendorIdProvider : () -> Int {
    override fun invoke(): Int = ConsentService.IABVendorId
}
