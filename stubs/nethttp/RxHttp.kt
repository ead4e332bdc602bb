// Stand-in for the class that RxHttp's annotation processor generates (RxHttp is not served here):
// builds an OkHttp request; rxhttp's extensions run it.
package nethttp

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RxHttp private constructor(val request: Request.Builder) {

    fun setBody(body: Any) = apply {
        request.post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
    }

    companion object {
        val client = OkHttpClient()

        fun get(url: String) = RxHttp(Request.Builder().url(url))

        fun postBody(url: String) = get(url)
    }
}
