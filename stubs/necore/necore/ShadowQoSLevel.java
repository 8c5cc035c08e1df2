/*
 * Stands in for the native core's part of class ai.numbereight.sdk.common.QoSLevel: the frequency
 * bounds (0 leaves a bound unset), kept in the Kotlin fields minFreq and maxFreq that hashCode reads.
 */
package necore;

import ai.numbereight.sdk.common.QoSLevel;
import ai.numbereight.sdk.common.exceptions.InvalidQoSLevelAdjust;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(QoSLevel.class)
public class ShadowQoSLevel {
    @RealObject
    private QoSLevel realLevel;

    @Implementation
    protected void create() {
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected double getMinFrequency() {
        return ReflectionHelpers.getField(realLevel, "minFreq");
    }

    @Implementation
    protected double getMaxFrequency() {
        return ReflectionHelpers.getField(realLevel, "maxFreq");
    }

    @Implementation
    protected void setMinFrequency(double value) throws InvalidQoSLevelAdjust {
        double max = getMaxFrequency();
        if (!(value >= 0) || (max > 0 && value > max)) {
            throw new InvalidQoSLevelAdjust("Invalid minimum frequency " + value + " (maximum " + max + ")");
        }
        ReflectionHelpers.setField(realLevel, "minFreq", value);
    }

    @Implementation
    protected void setMaxFrequency(double value) throws InvalidQoSLevelAdjust {
        double min = getMinFrequency();
        if (!(value >= 0) || (value > 0 && value < min)) {
            throw new InvalidQoSLevelAdjust("Invalid maximum frequency " + value + " (minimum " + min + ")");
        }
        ReflectionHelpers.setField(realLevel, "maxFreq", value);
    }

    @Implementation
    protected boolean isDefault() {
        return getMinFrequency() == 0 && getMaxFrequency() == 0;
    }

    @Implementation
    public boolean equals(Object other) {
        return other instanceof QoSLevel && getMinFrequency() == ((QoSLevel) other).getMinFrequency()
                && getMaxFrequency() == ((QoSLevel) other).getMaxFrequency();
    }
}
