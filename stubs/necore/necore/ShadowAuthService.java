/*
 * Stands in for the native core's part of class ai.numbereight.sdk.platform.AuthService: the API-key
 * check, sent through the registered AndroidHTTPService to the backend. The licence check stays in
 * force: no answer counts as success.
 */
package necore;

import ai.numbereight.sdk.common.ServerDetails;
import ai.numbereight.sdk.common.exceptions.AuthException;
import ai.numbereight.sdk.engine.Engine;
import ai.numbereight.sdk.platform.AndroidHTTPService;
import ai.numbereight.sdk.platform.AuthService;
import ai.numbereight.sdk.platform.ConsentService;
import ai.numbereight.sdk.platform.HTTPRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.Map;

@Implements(AuthService.class)
public class ShadowAuthService {
    private volatile String apiKey = "";

    @Implementation
    protected void register() {
    }

    @Implementation
    protected String getApiKey() {
        return apiKey;
    }

    @Implementation
    protected void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Implementation
    protected void checkApiKeyNative(String apiKey, AuthService.AuthCallback callback) {
        AndroidHTTPService service = ShadowAndroidHTTPService.registered;
        if (service == null) {
            callback.authUpdated(false, new AuthException("API key check failed: no HTTP service registered"));
            return;
        }
        HTTPRequest request = new HTTPRequest();
        ShadowHTTPRequest fields = Shadow.extract(request);
        fields.setMethodNative(HTTPRequest.HttpMethod.GET.ordinal());
        fields.setHost(ServerDetails.INSTANCE.baseUrl());
        fields.setPath("/auth");
        Map<String, String> headers = new HashMap<>();
        headers.put(ServerDetails.AUTHORIZATION_HEADER, ServerDetails.AUTHORIZATION_TYPE + " " + apiKey);
        headers.put(ServerDetails.SDK_VERSION_HEADER, Engine.getVersion());
        headers.put(ServerDetails.CONSENT_OPTIONS_HEADER, ConsentService.INSTANCE.getConsent().serialize());
        fields.setHeaders(headers);
        try {
            service.httpRequest(request, ShadowRequestCallback.of(response -> callback.authUpdated(false,
                    new AuthException("API key not accepted: HTTP " + response.getStatusCode() + " " + response.getData()))));
        } catch (RuntimeException e) {
            callback.authUpdated(false, new AuthException("API key check failed: " + e.getMessage()));
        }
    }
}
