/*
 * Marker interface that tags a sensor as compound; it adds nothing to ISensor.
 */
package ai.numbereight.sdk.engine.sensor

interface ICompoundSensor : ISensor
