/*
 * Declares the subscription methods of a NumberEight instance. For each context type (activity,
 * device movement, device position, indoor/outdoor, lock status, place, reachability, situation,
 * time and weather) there is a pair of on...Updated methods taking a SubscriptionCallback typed to
 * that type's NE class, plus a matching unsubscribeFrom... method. The two methods in each pair
 * differ only in an optional Parameters argument, whose filter string shapes the updates the
 * callback receives. Every subscribe method returns a NumberEight, so registrations can be written
 * as one chain of calls.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.NumberEight.SubscriptionCallback
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEDevicePosition
import ai.numbereight.sdk.types.NEIndoorOutdoor
import ai.numbereight.sdk.types.NELockStatus
import ai.numbereight.sdk.types.NEMovement
import ai.numbereight.sdk.types.NEPlace
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.NESituation
import ai.numbereight.sdk.types.NETime
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.NEWeather

interface INumberEight {

    /**
     * The one-argument form passes no Parameters. The two-argument form takes one such as
     * Parameters.CHANGES_ONLY.and(Parameters.SENSITIVITY_SMOOTH), whose filter is "unique" + "|" +
     * "average:20s,3s", giving "unique|average:20s,3s".
     */
    fun onActivityUpdated(callback: SubscriptionCallback<NEActivity>): NumberEight
    fun onActivityUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NEActivity>): NumberEight

    fun onDeviceMovementUpdated(callback: SubscriptionCallback<NEMovement>): NumberEight
    fun onDeviceMovementUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NEMovement>): NumberEight

    fun onDevicePositionUpdated(callback: SubscriptionCallback<NEDevicePosition>): NumberEight
    fun onDevicePositionUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NEDevicePosition>): NumberEight

    fun onIndoorOutdoorUpdated(callback: SubscriptionCallback<NEIndoorOutdoor>): NumberEight
    fun onIndoorOutdoorUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NEIndoorOutdoor>): NumberEight

    fun onLockStatusUpdated(callback: SubscriptionCallback<NELockStatus>): NumberEight
    fun onLockStatusUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NELockStatus>): NumberEight

    fun onPlaceUpdated(callback: SubscriptionCallback<NEPlace>): NumberEight
    fun onPlaceUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NEPlace>): NumberEight

    fun onReachabilityUpdated(callback: SubscriptionCallback<NEReachability>): NumberEight
    fun onReachabilityUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NEReachability>): NumberEight

    fun onSituationUpdated(callback: SubscriptionCallback<NESituation>): NumberEight
    fun onSituationUpdated(
            parameters: Parameters,
            callback: SubscriptionCallback<NESituation>): NumberEight

    fun onTimeUpdated(callback: SubscriptionCallback<NETime>): NumberEight
    fun onTimeUpdated(parameters: Parameters, callback: SubscriptionCallback<NETime>): NumberEight

    fun onWeatherUpdated(callback: SubscriptionCallback<NEWeather>): NumberEight
    fun onWeatherUpdated(parameters: Parameters,
                         callback: SubscriptionCallback<NEWeather>): NumberEight

    /**
     * This is the generic form for any topic string. The signature does not tie the topic to T, so
     * the compiler cannot check that the callback's NEType matches what the topic delivers.
     */
    fun <T : NEType> subscribeTo(topic: String, callback: SubscriptionCallback<T>): NumberEight
    fun <T : NEType> subscribeTo(
            topic: String,
            parameters: Parameters,
            callback: SubscriptionCallback<T>): NumberEight

    /**
     * This takes the same topic string given to subscribeTo. The named methods below cover the
     * fixed topics one by one, and unsubscribeFromAll is declared for all of them at once.
     */
    fun unsubscribeFrom(topic: String)
    fun unsubscribeFromActivity()
    fun unsubscribeFromAll()
    fun unsubscribeFromDeviceMovement()
    fun unsubscribeFromDevicePosition()
    fun unsubscribeFromIndoorOutdoor()
    fun unsubscribeFromLockStatus()
    fun unsubscribeFromPlace()
    fun unsubscribeFromReachability()
    fun unsubscribeFromSituation()
    fun unsubscribeFromTime()
    fun unsubscribeFromWeather()
}
