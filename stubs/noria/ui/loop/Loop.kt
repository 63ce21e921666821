// Stand-in for noria's render loop: a headless loop that composes the renderer on every frame and draws nothing.
package noria.ui.loop

import fleet.kernel.Transactor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import noria.NoriaContext

/** What the render loop composes each frame. */
interface Renderer {
  context(_: NoriaContext)
  operator fun invoke()
}

class RenderLoop internal constructor(private val job: Job) : AbstractCoroutineContextElement(RenderLoop) {
  companion object Key : CoroutineContext.Key<RenderLoop>

  suspend fun stopAndJoin() = job.cancelAndJoin()
}

/**
 * Composes [rendererProvider] at start and on each frame request — every change of the kernel on the context —
 * while [body] runs with the [RenderLoop] on its context; the loop stops when [body] ends.
 */
suspend fun withRenderLoopAndFrameClock(rendererProvider: Renderer, body: suspend CoroutineScope.() -> Unit) = coroutineScope {
  val frames = coroutineContext[Transactor]?.db?.version ?: MutableStateFlow(0L)
  val loop = RenderLoop(launch { frames.collect { with(NoriaContext()) { rendererProvider() } } })
  try {
    withContext(loop, body)
  }
  finally {
    loop.stopAndJoin()
  }
}
