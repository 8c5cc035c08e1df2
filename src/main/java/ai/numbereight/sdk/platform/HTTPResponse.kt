/*
 * Holds an HTTP response in native memory that the constructor creates and finalize releases. Its
 * status code, body, headers and HTTPRequest are read and written only through external calls.
 */
package ai.numbereight.sdk.platform

import androidx.annotation.Keep

class HTTPResponse {

    @Keep
    private var mNativeHandle: Long = 0

    @Keep
    constructor() {
        create()
    }

    private external fun create()
    private external fun destroy()
    external fun setRequest(mRequest: HTTPRequest)
    external fun getRequest(): HTTPRequest
    external fun getStatusCode(): Int
    external fun setStatusCode(statusCode: Int)
    external fun getData(): String
    external fun setData(data: String)
    external fun getHeaders(): Map<String, String>
    external fun setHeaders(headers: Map<String, String>)

    protected fun finalize() {
        destroy()
    }

}
