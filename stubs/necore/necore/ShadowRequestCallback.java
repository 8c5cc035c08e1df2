/* Stands in for the native core's part of class ai.numbereight.sdk.platform.AndroidHTTPService.RequestCallback: the response's way back. */
package necore;

import ai.numbereight.sdk.platform.AndroidHTTPService;
import ai.numbereight.sdk.platform.HTTPResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

@Implements(className = "ai.numbereight.sdk.platform.AndroidHTTPService$RequestCallback")
public class ShadowRequestCallback {
    private Consumer<HTTPResponse> handler;

    static AndroidHTTPService.RequestCallback of(Consumer<HTTPResponse> handler) {
        AndroidHTTPService.RequestCallback callback = ReflectionHelpers.callConstructor(AndroidHTTPService.RequestCallback.class);
        ((ShadowRequestCallback) Shadow.extract(callback)).handler = handler;
        return callback;
    }

    @Implementation
    protected void call(HTTPResponse response) {
        handler.accept(response);
    }
}
