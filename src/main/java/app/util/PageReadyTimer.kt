/*
 * Runs page-ready timeouts as coroutines on the main thread, under a SupervisorJob that is a child
 * of the given scope's Job. Each startTimer launches a child that waits and then calls the
 * listener. cancelTimers cancels those children, and the job itself stays usable for later timers.
 */
package app.util

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class PageReadyTimer(
    scope: CoroutineScope,
    parentJob: Job? = scope.coroutineContext[Job],
    private val job: Job = SupervisorJob(parentJob)
) : CoroutineScope,
    EventController {
    private var timerActive = false

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Built from the private job, not from the constructor scope, so cancelling the timers leaves
     * the caller's other work running.
     */
    private val scope: CoroutineScope = CoroutineScope(job + Dispatchers.Main + CoroutineName("PageReadyTimer"))

    override fun startTimer(timeout: Long, pageReadyTimeoutListener: PageReadyTimeoutListener) {
        launch {
            timerActive = true
            delay(timeout)
            if (isActive) {
                pageReadyTimeoutListener.onTimeout()
            }
            timerActive = false
        }
    }

    override fun cancelTimers() {
        job.cancelChildren()
    }

}
