// Stand-in for RxLife-Coroutine's rxLifeScope (not served here), on androidx's lifecycleScope.
package androidx.lifecycle

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

val LifecycleOwner.rxLifeScope get() = RxLifeScope(lifecycleScope)

class RxLifeScope(private val scope: CoroutineScope) {

    fun launch(block: suspend CoroutineScope.() -> Unit, onError: (Throwable) -> Unit, onStart: () -> Unit) = scope.launch {
        onStart()
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }
}
