/*
 * Holds a diagnostics screen's state as Compose state: the current query, its result or error
 * text, a running flag, and a history loaded from the store at construction. run sends the current
 * query to the engine in viewModelScope with an 18-second limit, shows the output and records it;
 * each caught failure becomes a localized error string. Changing or restoring a query first
 * cancels any job without a message.
 */
package com.ralrero.telcoaio.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONException

class ToolboxModel(app: Application) : AndroidViewModel(app) {
    private val engine = Diagnostics(app)
    private val store = History(app)
    private var job: Job? = null

    var history by mutableStateOf(store.load())
        private set
    var query by mutableStateOf<Query?>(null)
        private set
    var result by mutableStateOf("")
        private set
    var error by mutableStateOf("")
        private set
    var running by mutableStateOf(false)
        private set

    fun open(tool: Tool) {
        // Reopening the tool already shown keeps its input and result instead of resetting them.
        if (query?.tool == tool) return
        change(Query(tool, ""))
    }

    fun change(next: Query) {
        stop(false)
        query = next
        error = ""
        result = ""
    }

    fun restore(saved: SavedResult) {
        change(saved.query)
        // Set after change, because change clears the result.
        result = saved.result
    }

    fun stop(showMessage: Boolean = true) {
        job?.cancel()
        job = null
        running = false
        if (showMessage) error = getApplication<Application>().getString(R.string.cancelled)
    }

    fun run() {
        val current = query ?: return
        // A second run while one is in flight is ignored, so at most one job is started here.
        if (running) return
        val app = getApplication<Application>()
        running = true
        result = ""
        error = ""
        job = viewModelScope.launch {
            try {
                val output = withTimeout(18_000) { engine.run(current) }
                // Longer output is cut to 16,380 characters plus "\n…", so 20,000 characters
                // become 16,382.
                val shown = if (output.length > 16_384) output.take(16_380) + "\n…" else output
                result = shown
                record(current, shown)
            } catch (failure: TimeoutCancellationException) {
                error = app.getString(R.string.timeout)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: InputError) {
                error = app.getString(failure.resource)
            } catch (failure: InterruptedIOException) {
                error = app.getString(R.string.timeout)
            } catch (failure: SSLException) {
                error = app.getString(R.string.tls_error, failure.localizedMessage.orEmpty())
            } catch (failure: JSONException) {
                error = app.getString(R.string.invalid_response)
            } catch (failure: Exception) {
                error = app.getString(R.string.network_error, failure.localizedMessage ?: failure.javaClass.simpleName)
            }
            running = false
        }
    }

    fun record(request: Query, text: String) {
        if (text.isBlank()) return
        val saved = SavedResult(UUID.randomUUID().toString(), System.currentTimeMillis(), request, text.take(16_384))
        // The new entry goes first, and only the 30 newest entries are kept and saved.
        history = (listOf(saved) + history).take(30)
        store.save(history)
    }

    fun clearHistory() {
        history = emptyList()
        store.save(history)
    }
}
