/* Stands in for the native core's part of class ai.numbereight.sdk.common.exceptions.QoSError: its fields. */
package necore;

import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.QoSError;
import ai.numbereight.sdk.common.exceptions.QoSErrorType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QoSError.class)
public class ShadowQoSError {
    private QoSErrorType type;
    private String message;
    private QoSLevel requested;
    private QoSLevel limits;

    @Implementation
    protected void create(QoSErrorType type, String msg, QoSLevel requested, QoSLevel limits) {
        this.type = type;
        this.message = msg != null ? msg : "QoS error " + type + " for " + requested.getMinFrequency() + "-" + requested.getMaxFrequency() + " Hz";
        this.requested = requested;
        this.limits = limits != null ? limits : new QoSLevel();
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected QoSErrorType getType() {
        return type;
    }

    @Implementation
    protected QoSLevel getRequested() {
        return requested;
    }

    @Implementation
    protected QoSLevel getLimits() {
        return limits;
    }

    @Implementation
    protected String getMessage() {
        return message;
    }
}
