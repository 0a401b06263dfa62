package app.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspende até o [Lifecycle] entregar onStart ao observador registrado aqui.
 * O observador é removido ao sair, inclusive em cancelamento ou erro.
 */
suspend fun Lifecycle.awaitStarted() {
    var observer: LifecycleObserver? = null
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            observer = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    cont.resume(Unit)
                }
            }
            // If the lifecycle is already at STARTED or beyond, adding the observer delivers
            // onStart right away, so resume can happen inside this block.
            addObserver(observer!!)
        }
    } finally {
        // Stays null if the block never ran. Otherwise removal runs after resume, cancellation or
        // error alike.
        observer?.let { removeObserver(it) }
    }
}
