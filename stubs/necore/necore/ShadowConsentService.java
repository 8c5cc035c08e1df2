/* Stands in for the native core's part of class ai.numbereight.sdk.platform.ConsentService: the stored consent. */
package necore;

import ai.numbereight.sdk.ConsentOptions;
import ai.numbereight.sdk.platform.ConsentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConsentService.class)
public class ShadowConsentService {
    private ConsentOptions stored;

    @Implementation
    protected void register() {
    }

    @Implementation
    protected void setNative(ConsentOptions consentOptions) {
        ConsentOptions copy = consentOptions.clone();
        synchronized (this) {
            stored = copy;
        }
        ConsentService.onConsentChange(copy.clone());
    }

    @Implementation
    protected synchronized ConsentOptions getNative() {
        return stored == null ? new ConsentOptions() : stored.clone();
    }
}
