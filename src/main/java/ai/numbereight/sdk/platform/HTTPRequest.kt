/*
 * Wraps an HTTP request whose fields are stored in native memory. The constructor calls create to
 * set up the native side, and finalize frees it through destroy. Every getter and setter except
 * getMethod is an external call.
 */
package ai.numbereight.sdk.platform

import androidx.annotation.Keep

class HTTPRequest {

    @Keep
    private var mNativeHandle: Long = 0

    enum class HttpMethod {
        GET,
        HEAD,
        POST,
        DELETE,
        PUT,
        CONNECT,
        OPTIONS,
        TRACE,
        PATCH
    }

    @Keep
    constructor() {
        create()
    }

    private external fun create()
    private external fun destroy()
    private external fun setMethodNative(method: Int)
    private external fun getMethodNative(): Int

    external fun getMethodStr(): String
    external fun getPath(): String
    external fun setPath(path: String)
    external fun getData(): String
    external fun setData(data: String)
    external fun getUrl(): String
    external fun getHeaders(): Map<String, String>
    external fun setHeaders(headers: Map<String, String>)
    external fun setHost(host: String)
    external fun getHost(): String

    fun getMethod(): HttpMethod {
        val method = getMethodNative()
        // Maps the native ordinal onto HttpMethod by declaration order, so reordering the enum
        // changes results. For example, 2 gives POST, while any value outside 0..8, such as -1 or
        // 9, falls back to GET.
        return if(method in HttpMethod.values().indices) HttpMethod.values()[method] else HttpMethod.GET
    }

    companion object {
        external fun newNERequest(): HTTPRequest
        private external fun isMutatingNative(method: Int): Boolean
        private external fun methodStrNative(method: Int): String
    }

    protected fun finalize() {
        destroy()
    }

}
