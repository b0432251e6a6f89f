/*
 * Exposes one coroutine's error, output and running flags as Compose state, so any UI reading them
 * recomposes when they change. run() clears both texts and launches the block, which may write
 * output itself. An InputError shows its own string resource, and other exceptions show
 * network_error with the exception's message or class name.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Runs one suspend action at a time and owns its running/error/output state and its
// coroutine. fail() shows an error message without running anything.
class LanAction(private val context: Context, private val scope: CoroutineScope) {
    var error by mutableStateOf("")
        private set
    var output by mutableStateOf("")
    var running by mutableStateOf(false)
        private set
    private var job: Job? = null

    fun fail(message: Int) {
        error = context.getString(message)
        output = ""
    }

    fun run(block: suspend () -> Unit) {
        // A second run while one is active is ignored rather than queued.
        if (running) return
        error = ""
        output = ""
        running = true
        job = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: InputError) {
                error = context.getString(e.resource)
            } catch (e: Exception) {
                error = context.getString(R.string.network_error, e.localizedMessage ?: e.javaClass.simpleName)
            } finally {
                // This resets in every outcome, including cancellation, so run() can start again.
                running = false
            }
        }
    }

    fun stop() {
        job?.cancel()
        // The output is set to the cancelled text even when no job is running.
        output = context.getString(R.string.cancelled)
    }
}
