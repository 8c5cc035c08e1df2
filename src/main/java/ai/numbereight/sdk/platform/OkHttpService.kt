/*
 * Runs the SDK's HTTP requests asynchronously through OkHttp. It converts an HTTPRequest into an
 * OkHttp request with the request's headers and a User-Agent, and adds a body for every method
 * except GET and HEAD. The result reaches the caller's callback on OkHttp's callback thread as an
 * HTTPResponse. On a network failure the response has status 0 and the exception message as its
 * data.
 */
package ai.numbereight.sdk.platform

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

internal class OkHttpService(private val client: OkHttpClient = OkHttpClient()) : AndroidHTTPService() {

    override fun httpRequest(request: HTTPRequest, callback: RequestCallback) {
        val method = request.getMethod()
        // OkHttp rejects a request body for GET and HEAD, so these two methods are built with
        // null.
        val body = when (method) {
            HTTPRequest.HttpMethod.GET, HTTPRequest.HttpMethod.HEAD -> null
            else -> request.getData().toRequestBody()
        }
        val call = Request.Builder()
            .url(request.getUrl())
            .headers(request.getHeaders().toHeaders())
            .header("User-Agent", getUserAgent())
            .method(method.name, body)
            .build()
        client.newCall(call).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val result = HTTPResponse()
                // use closes the response even if reading the body throws. A missing body is
                // stored as an empty string.
                response.use {
                    result.setRequest(request)
                    result.setStatusCode(it.code)
                    result.setHeaders(it.headers.toMap())
                    result.setData(it.body?.string() ?: "")
                }
                callback.call(result)
            }

            override fun onFailure(call: Call, e: IOException) {
                val result = HTTPResponse()
                result.setRequest(request)
                result.setStatusCode(0)
                result.setData(e.message ?: "")
                callback.call(result)
            }
        })
    }
}
