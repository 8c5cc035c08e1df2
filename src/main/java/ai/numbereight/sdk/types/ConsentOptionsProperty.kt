/*
 * The separate consent permissions that consent options can grant or withhold, one flag each.
 */
package ai.numbereight.sdk.types

enum class ConsentOptionsProperty {
    ALLOW_PROCESSING,
    ALLOW_STORAGE,
    ALLOW_SENSOR_ACCESS,
    ALLOW_USE_FOR_SECURITY,
    ALLOW_USE_OF_DEVICE_INFO,
    ALLOW_USE_FOR_AD_PROFILES,
    ALLOW_USE_FOR_REPORTING
}
