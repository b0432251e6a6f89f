/*
 * Renders an about screen that shows the app version, opens system and browser pages, and lets the
 * user write, save and send feedback. Every edit to the message or email goes through updateDraft,
 * which saves the text to the "feedback" preferences with a new id and a device-context JSON. The
 * send button reads that id and context back, builds the payload and calls submitFeedback in a
 * coroutine. Sending counts as done only when the server echoes the id. The reset dialog clears
 * several preference files and then calls the caller's reset callback.
 */
package com.ralrero.telcoaio.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Redirects are not followed and failed connections are not retried, so each post goes only to the
 * given URL and at most once. The whole call, including reading the body, is limited to ten
 * seconds.
 */
val feedbackClient = OkHttpClient.Builder()
    .followRedirects(false)
    .retryOnConnectionFailure(false)
    .callTimeout(10, TimeUnit.SECONDS)
    .build()

/**
 * Returns true only for a 202 whose JSON body has an "id" equal to the payload's id. Any other
 * status, or a missing or different id, gives false. Network and JSON parse errors are not caught
 * here and reach the caller.
 */
suspend fun submitFeedback(payload: JSONObject, url: String = System.getProperty("telcoaio.feedback") ?: "https://feedback.example/v1/feedback"): Boolean {
    // execute() blocks, so the request runs on the IO dispatcher and not on the caller's thread.
    return withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
            .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        // peekBody reads at most 4096 bytes, so a longer body is cut short before parsing, and use
        // closes the response on every path.
        feedbackClient.newCall(request).execute().use { response ->
            response.code == 202 && JSONObject(response.peekBody(4096).string()).optString("id") == payload.getString("id")
        }
    }
}

@Composable
fun AboutScreen(reset: () -> Unit) {
    val context = LocalContext.current
    val languageTag = LocalConfiguration.current.locales.get(0).toLanguageTag()
    // remember makes the preferences and package info load once, not on every recomposition.
    val preferences = remember { context.getSharedPreferences("feedback", Context.MODE_PRIVATE) }
    val packageInfo = remember { context.packageManager.getPackageInfo(context.packageName, 0) }

    val scope = rememberCoroutineScope()
    // The fields start from the last saved draft, so text survives leaving the screen; a missing
    // key gives an empty string.
    var message by remember { mutableStateOf(preferences.getString("message", "") ?: "") }
    var email by remember { mutableStateOf(preferences.getString("email", "") ?: "") }
    var sending by remember { mutableStateOf(false) }
    // Holds a string resource id for the status line, where 0 means no status is shown.
    var statusText by remember { mutableIntStateOf(0) }
    var confirmingReset by remember { mutableStateOf(false) }
    // Stores the draft with a fresh id and the device context sent along with it
    fun updateDraft(newMessage: String, newEmail: String) { message = newMessage; email = newEmail; statusText = 0
        // This is rebuilt on every keystroke, so the saved context matches the app version, OS and
        // locale at the last edit.
        val draftContext = JSONObject().put("source", "about").put("appVersion", packageInfo.versionName)
            .put("build", packageInfo.versionCode.toString()).put("osVersion", "Android " + Build.VERSION.RELEASE)
            .put("locale", languageTag)
        preferences.edit().putString("message", newMessage).putString("email", newEmail).putString("context", draftContext.toString())
        .putString("id", UUID.randomUUID().toString()).apply() }
    // Confirming clears five preference files, including the draft, blanks the fields and status,
    // then calls reset.
    if (confirmingReset) AlertDialog(
        onDismissRequest = { confirmingReset = false },
        confirmButton = { TextButton({ confirmingReset = false; listOf("tool_favorites","services","lan_tools","feedback","ip_widget").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().apply() }; message = ""; email = ""; statusText = 0; reset() }) { Text(stringResource(R.string.reset_saved)) } },
        dismissButton = { TextButton({ confirmingReset = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.reset_saved)) },
        text = { Text(stringResource(R.string.reset_details)) }
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("TelcoAIO ${packageInfo.versionName}", style = MaterialTheme.typography.titleLarge)
        TextButton({ open(context, Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }) { Text(stringResource(R.string.permissions)) }
        TextButton({ open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app-privacy.html"))) }) { Text(stringResource(R.string.privacy)) }
        // An edit that would go past 4,000 characters is dropped whole, so the field keeps its
        // previous text.
        OutlinedTextField(message, { if (it.length <= 4_000) updateDraft(it, email) }, Modifier.fillMaxWidth(), enabled = !sending,
            label = { Text(stringResource(R.string.feedback_message)) }, minLines = 3)
        // The email is cut to its first 254 characters rather than rejected.
        OutlinedTextField(email, { updateDraft(message, it.take(254)) }, Modifier.fillMaxWidth(), enabled = !sending,
            label = { Text(stringResource(R.string.feedback_email)) }, singleLine = true)
        Text(stringResource(R.string.feedback_meta), style = MaterialTheme.typography.bodySmall)
        val clean = message.trim()
        // Length is counted in code points after trimming, so six emoji (12 chars, 6 code points)
        // fail the 10 minimum. A NUL anywhere also fails. The email must be blank or, once
        // trimmed, match the platform pattern.
        val valid = clean.codePointCount(0, clean.length) in 10..2_000 && '\u0000' !in clean &&
            (email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
        Button({
            // Id and context come from preferences, not from state. If either is missing, the
            // click sends nothing.
            val id = preferences.getString("id", null)
            val contextText = preferences.getString("context", null)
            if (id != null && contextText != null) {
                val replyEmail = email.trim()
                // A blank email is sent as JSON null, and the stored context string is parsed back
                // into an object.
                val payload = JSONObject().put("id", id).put("category", "feature").put("message", clean).put(
                    "replyEmail",
                    if (replyEmail.isEmpty()) JSONObject.NULL else replyEmail
                ).put("context", JSONObject(contextText))
                // Setting sending before the launch disables the fields and button at once, and
                // finally clears it on every outcome.
                sending = true; scope.launch {
                    // CancellationException is rethrown so leaving the screen cancels the send
                    // instead of showing a failure. Any other exception shows the failed status.
                    try {
                        val sent = submitFeedback(payload)
                        // The draft is cleared only if no edit replaced the id during the request.
                        // Otherwise the newer draft is kept, though the status still says sent.
                        if (sent && preferences.getString("id", null) == id) {
                            preferences.edit().clear().apply(); message = ""; email = ""
                        }
                        statusText = if (sent) R.string.feedback_sent else R.string.feedback_failed
                    } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { statusText = R.string.feedback_failed } finally { sending = false }
                }
            }
        }, enabled = valid && !sending) { Text(stringResource(R.string.give_feedback)) }
        if (statusText != 0) Text(stringResource(statusText))
        // The mail body is the current untrimmed message, URI-encoded.
        TextButton({ open(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example?subject=TelcoAIO%20Android&body=${Uri.encode(message)}"))) }) { Text(stringResource(R.string.feedback_via_mail)) }
        TextButton({ confirmingReset = true }, enabled = !sending) { Text(stringResource(R.string.reset_saved)) }
    }
}

/**
 * A missing handler shows a short toast instead of throwing, while any other exception from
 * startActivity still propagates.
 */
internal fun open(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.unavailable_browser, Toast.LENGTH_SHORT).show()
    }
}
