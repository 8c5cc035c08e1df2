/*
 * Exception types that the SDK throws or passes to start listeners, plus an enum of QoS error
 * kinds. Every exception here carries a message except QoSBaseError.
 */
package ai.numbereight.sdk.common.exceptions

class ConsentException(message: String) : Exception(message)

class AuthException(message: String) : Exception(message)

class ChannelClosed(message: String) : Exception(message)

class RequirementNotFound(message: String) : Exception(message)

class InvalidQoSLevelAdjust(message: String) : Exception(message)

open class QoSBaseError : Exception()

enum class QoSErrorType {
    UNSUPPORTED,
    OUT_OF_LIMITS
}
