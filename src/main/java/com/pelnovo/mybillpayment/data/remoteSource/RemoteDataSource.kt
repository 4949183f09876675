/*
 * Posts key-value maps to the server as multipart form requests and hands back the raw response
 * text on the main thread. Each public method moves to the network executor, turns every map entry
 * into one form part, posts it to its endpoint through the shared client and enqueues the call.
 * The OkHttp callback then forwards the result to the main executor. Callers get onSuccess with
 * the body for any response that arrives, whatever its status code, and get onFail only when the
 * call fails with an IOException.
 */
package com.pelnovo.mybillpayment.data.remoteSource

import com.pelnovo.mybillpayment.AppExecutors
import com.pelnovo.mybillpayment.data.repository.ApiCallbacks
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RemoteDataSource {

    /**
     * One value is used for the connect, write and read timeouts, so each phase can separately
     * take up to thirty seconds.
     */
    private val timeoutSeconds: Long = 30
    /**
     * Both request methods share this client, so they reuse one connection pool and dispatcher.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .build()

    /**
     * The system property mybillpayment.server points the app at another server, such as the
     * stand-in server on this machine (http://127.0.0.1:8765).
     */
    private val server get() = System.getProperty("mybillpayment.server", "https://service.example")

    /**
     * These custom getters rebuild the URL on every access, so a changed server property takes
     * effect on the next request.
     */
    private val baseUrl get() = "$server/mobile/mobileapp.php"

    private val tokenUrl get() = "$server/mobile/mobiletoken.php"


    fun makeApiCall(map: HashMap<String, String>, apiCallbacks: ApiCallbacks) {

        AppExecutors.networkIO().execute {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

            // The map must hold at least one entry, because OkHttp refuses to build a multipart
            // body with no parts.
            map.entries.forEach {
                builder.addFormDataPart(it.key, it.value)
            }

            val multiPartBody = builder.build()

            val request = Request.Builder().url(baseUrl).post(multiPartBody).build()

            client.newCall(request).enqueue(object : Callback {

                override fun onResponse(call: Call, response: Response) {

                    val responseString = response.body()?.string()

                    // OkHttp runs this callback on its own thread, so the result is posted to the
                    // main executor.
                    AppExecutors.mainThread().execute { apiCallbacks.onSuccess(responseString!!) }
                }

                override fun onFailure(call: Call, e: IOException) {
                    AppExecutors.mainThread().execute { apiCallbacks.onFail("") }
                }
            })
        }
    }


    /**
     * Follows the same flow as makeApiCall but posts to the token endpoint instead.
     */
    fun makeTokenApiCall(map: HashMap<String, String>, apiCallbacks: ApiCallbacks) {

        AppExecutors.networkIO().execute {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

            map.entries.forEach {
                builder.addFormDataPart(it.key, it.value)
            }

            val multiPartBody = builder.build()

            val request = Request.Builder().url(tokenUrl).post(multiPartBody).build()

            client.newCall(request).enqueue(object : Callback {

                override fun onResponse(call: Call, response: Response) {

                    val responseString = response.body()?.string()

                    AppExecutors.mainThread().execute { apiCallbacks.onSuccess(responseString!!) }
                }

                override fun onFailure(call: Call, e: IOException) {
                    AppExecutors.mainThread().execute { apiCallbacks.onFail("") }
                }
            })
        }
    }

}
