/* Stands in for the native core's part of class ai.numbereight.sdk.platform.HTTPRequest: the request's fields. */
package necore;

import ai.numbereight.sdk.platform.HTTPRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(HTTPRequest.class)
public class ShadowHTTPRequest {
    private int method;
    private String host = "";
    private String path = "";
    private String data = "";
    private Map<String, String> headers = new HashMap<>();

    @Implementation
    protected void create() {
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected void setMethodNative(int method) {
        this.method = method;
    }

    @Implementation
    protected int getMethodNative() {
        return method;
    }

    @Implementation
    protected String getMethodStr() {
        return HTTPRequest.HttpMethod.values()[method].name();
    }

    @Implementation
    protected String getPath() {
        return path;
    }

    @Implementation
    protected void setPath(String path) {
        this.path = path;
    }

    @Implementation
    protected String getData() {
        return data;
    }

    @Implementation
    protected void setData(String data) {
        this.data = data;
    }

    /** The host holds scheme://host:port. */
    @Implementation
    protected String getUrl() {
        return host + path;
    }

    @Implementation
    protected Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }

    @Implementation
    protected void setHeaders(Map<String, String> headers) {
        this.headers = new HashMap<>(headers);
    }

    @Implementation
    protected void setHost(String host) {
        this.host = host;
    }

    @Implementation
    protected String getHost() {
        return host;
    }
}
