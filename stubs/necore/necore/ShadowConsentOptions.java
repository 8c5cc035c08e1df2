/* Stands in for the native core's part of class ai.numbereight.sdk.ConsentOptions: one consent flag per property ordinal. */
package necore;

import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.types.ConsentOptionsProperty;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.BitSet;

@Implements(ConsentOptions.class)
public class ShadowConsentOptions {
    private final BitSet flags = new BitSet();

    private static ConsentOptions withAll(boolean value) {
        ConsentOptions options = new ConsentOptions();
        ((ShadowConsentOptions) Shadow.extract(options)).flags.set(0, ConsentOptionsProperty.values().length, value);
        return options;
    }

    @Implementation
    protected void create(String consentString) {
        for (int i = 0; consentString != null && i < consentString.length(); i++) {
            flags.set(i, consentString.charAt(i) == '1');
        }
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected boolean getNative(int key) {
        return flags.get(key);
    }

    @Implementation
    protected void setNative(int key, boolean value) {
        flags.set(key, value);
    }

    @Implementation
    protected String serialize() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ConsentOptionsProperty.values().length; i++) {
            text.append(flags.get(i) ? '1' : '0');
        }
        return text.toString();
    }

    @Implementation
    public ConsentOptions clone() {
        ConsentOptions copy = new ConsentOptions();
        ((ShadowConsentOptions) Shadow.extract(copy)).flags.or(flags);
        return copy;
    }

    @Implementation
    public boolean equals(Object other) {
        return other instanceof ConsentOptions && flags.equals(((ShadowConsentOptions) Shadow.extract(other)).flags);
    }

    @Implementation
    public int hashCode() {
        return flags.hashCode();
    }

    @Implementation
    protected static ConsentOptions withConsentToAll() {
        return withAll(true);
    }

    @Implementation
    protected static ConsentOptions withConsentToNone() {
        return withAll(false);
    }
}
