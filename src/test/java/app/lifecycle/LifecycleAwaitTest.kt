package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Lifecycling
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The least of a LifecycleRegistry: observers get ON_START when the owner starts, or at once when added to a started one. */
class Owner : Lifecycle(), LifecycleOwner {
    val observers = mutableListOf<LifecycleObserver>()
    override var currentState = State.CREATED
    override val lifecycle get() = this

    override fun addObserver(observer: LifecycleObserver) {
        observers += observer
        if (currentState.isAtLeast(State.STARTED)) deliver(observer)
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers -= observer
    }

    fun start() {
        currentState = State.STARTED
        observers.toList().forEach { deliver(it) }
    }

    private fun deliver(o: LifecycleObserver) = Lifecycling.lifecycleEventObserver(o).onStateChanged(this, Event.ON_START)
}

class LifecycleAwaitTest {
    @Test
    fun resumesOnStartAndAlwaysRemovesItsObserver() = runBlocking {
        val steps = mutableListOf<String>()
        val owner = Owner()
        val waiting = launch(start = CoroutineStart.UNDISPATCHED) { owner.awaitStarted(); steps += "started" }
        val cancelled = launch(start = CoroutineStart.UNDISPATCHED) { owner.awaitStarted(); steps += "not cancelled" }
        assertEquals(2, owner.observers.size)
        cancelled.cancelAndJoin()
        assertEquals(1, owner.observers.size)
        owner.start()
        waiting.join()
        owner.awaitStarted()
        assertEquals(listOf("started"), steps)
        assertEquals(0, owner.observers.size)
    }
}
