/*
 * Gives Insights an ext property that always returns the AudiencesExtension object.
 */
package ai.numbereight.insights

internal val Insights.ext: AudiencesExtension
    get() = AudiencesExtension
