// Stand-in for RxHttp's coroutine extensions (not served here): runs the request through OkHttp off the main thread.
package rxhttp

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nethttp.RxHttp
import okhttp3.Response
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext

class Await<T>(private val block: suspend () -> T) {
    suspend fun await() = block()
}

class Progress(val currentSize: Long, val totalSize: Long)

/** Hands [read] the response; a failed status throws. */
suspend fun <T> RxHttp.execute(read: suspend (Response) -> T) = withContext(Dispatchers.IO) {
    RxHttp.client.newCall(request.build()).execute().use {
        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
        read(it)
    }
}

inline fun <reified T> RxHttp.toAwait() = Await { execute { Gson().fromJson(it.body!!.charStream(), T::class.java) } }

/** Streams the body to [destPath], reporting progress on [context]; await() gives the path. */
fun RxHttp.toDownload(destPath: String, context: CoroutineContext, progress: suspend (Progress) -> Unit) = Await {
    execute {
        val total = it.body!!.contentLength()
        val input = it.body!!.byteStream()
        val buffer = ByteArray(8192)
        var current = 0L
        File(destPath).outputStream().use { out ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                current += read
                withContext(context) { progress(Progress(current, total)) }
            }
        }
        destPath
    }
}
