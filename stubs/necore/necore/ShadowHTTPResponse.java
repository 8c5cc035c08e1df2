/* Stands in for the native core's part of class ai.numbereight.sdk.platform.HTTPResponse: the response's fields. */
package necore;

import ai.numbereight.sdk.platform.HTTPRequest;
import ai.numbereight.sdk.platform.HTTPResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(HTTPResponse.class)
public class ShadowHTTPResponse {
    private HTTPRequest request;
    private int statusCode;
    private String data = "";
    private Map<String, String> headers = new HashMap<>();

    @Implementation
    protected void create() {
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected void setRequest(HTTPRequest request) {
        this.request = request;
    }

    @Implementation
    protected HTTPRequest getRequest() {
        return request;
    }

    @Implementation
    protected int getStatusCode() {
        return statusCode;
    }

    @Implementation
    protected void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Implementation
    protected String getData() {
        return data;
    }

    @Implementation
    protected void setData(String data) {
        this.data = data;
    }

    @Implementation
    protected Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }

    @Implementation
    protected void setHeaders(Map<String, String> headers) {
        this.headers = new HashMap<>(headers);
    }
}
