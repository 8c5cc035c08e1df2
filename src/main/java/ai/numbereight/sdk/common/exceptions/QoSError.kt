/*
 * An error describing a QoS request: its type, the requested level, optional limits and a message,
 * all read through native getters. Each of the four constructors forwards to native create() and
 * passes null for an omitted message or limits. finalize() calls destroy().
 */
package ai.numbereight.sdk.common.exceptions

import ai.numbereight.sdk.common.QoSLevel

import androidx.annotation.Keep

class QoSError: QoSBaseError {
  // For internal native use
  @Keep
  private var mNativeHandle: Long = 0L

  val type: QoSErrorType
    external get

  val requested: QoSLevel
    external get

  val limits: QoSLevel
    external get

  /**
   * Overrides the inherited message with a native getter, so the text comes from native code even
   * when no message was passed in.
   */
  override val message: String
    external get

  private external fun create(
          type: QoSErrorType,
          msg: String?,
          requested: QoSLevel,
          limits: QoSLevel?)
  private external fun destroy()

  protected fun finalize() {
    destroy()
  }

  constructor(
          type: QoSErrorType,
          requested: QoSLevel
  ) {
    create(type, null, requested, null)
  }
  constructor(
          type: QoSErrorType,
          requested: QoSLevel,
          limits: QoSLevel
  ) {
    create(type, null, requested, limits)
  }

  constructor(
          type: QoSErrorType,
          what: String,
          requested: QoSLevel
  ) {
    create(type, what, requested, null)
  }
  constructor(
          type: QoSErrorType,
          what: String,
          requested: QoSLevel,
          limits: QoSLevel
  ) {
    create(type, what, requested, limits)
  }
}
