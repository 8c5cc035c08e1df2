/*
 * Base for context values wrapped as strings. toString returns serialize(), which by default is
 * the raw value. Each subclass marks the kind of context its value belongs to, and the
 * reachability type also carries an isMetered flag.
 */
package ai.numbereight.sdk.types

abstract class NEType(val value: String) {
    open fun serialize(): String = value

    override fun toString(): String = serialize()
}

class NEActivity(value: String) : NEType(value)

class NEMovement(value: String) : NEType(value)

class NEDevicePosition(value: String) : NEType(value)

class NEIndoorOutdoor(value: String) : NEType(value)

class NELockStatus(value: String) : NEType(value)

class NEPlace(value: String) : NEType(value)

class NEReachability(value: String, val isMetered: Boolean) : NEType(value)

class NESituation(value: String) : NEType(value)

class NETime(value: String) : NEType(value)

class NEWeather(value: String) : NEType(value)
