/* Stands in for the native core's part of class ai.numbereight.sdk.platform.AndroidHTTPService: the registered HTTP service. */
package necore;

import ai.numbereight.sdk.platform.AndroidHTTPService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AndroidHTTPService.class)
public class ShadowAndroidHTTPService {
    static volatile AndroidHTTPService registered;

    @RealObject
    private AndroidHTTPService realService;

    @Implementation
    protected void register() {
        registered = realService;
    }
}
