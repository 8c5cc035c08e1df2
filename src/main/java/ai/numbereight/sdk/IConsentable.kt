/*
 * Contract for components to declare the consent properties they need.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.types.ConsentOptionsProperty

interface IConsentable {
    fun getRequiredConsentOptions(): List<ConsentOptionsProperty>
}
