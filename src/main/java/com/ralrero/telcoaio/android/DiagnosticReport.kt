/*
 * Shows a diagnostic result in a card with copy, share and save-to-file actions, and turns a
 * label/value pair into TXT, CSV or JSON report text. DiagnosticOutput calls encodeReport for
 * sharing (always TXT) and for saving (the chosen format). Saving first stores the encoded text in
 * pending, then opens the system create-document picker; its callback writes that text on the IO
 * dispatcher and shows a toast with the outcome. LocalRecordDiagnostic is a composition local
 * whose default callback ignores both strings.
 */
package com.ralrero.telcoaio.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The default does nothing, so callers with no provider above them drop their records silently.
 */
internal val LocalRecordDiagnostic: ProvidableCompositionLocal<(String, String) -> Unit> = staticCompositionLocalOf { { _, _ -> } }

/**
 * Any format other than JSON or CSV gives plain text, and blank parts are dropped, so a blank
 * label yields just the value. Example: CSV with label a"b and value 1 gives target,result, CRLF,
 * then "a""b","1", CRLF.
 */
internal fun encodeReport(format: String, label: String, value: String): String = when (format) {
    "JSON" -> JSONObject().put("target", label).put("result", value).toString(2)
    "CSV" -> "target,result\r\n${label.quote()},${value.quote()}\r\n"
    else -> listOf(label, value).filter { it.isNotBlank() }.joinToString("\n\n")
}

/**
 * Doubling inner quotes and wrapping the field keeps commas, quotes and line breaks inside one CSV
 * field.
 */
private fun String.quote(): String = "\"${replace("\"", "\"\"")}\""

@Composable
internal fun DiagnosticOutput(label: String, value: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var format by rememberSaveable { mutableStateOf("TXT") }
    // Being saveable, the encoded text survives a configuration change while the picker activity
    // is in front.
    var pending by rememberSaveable { mutableStateOf("") }
    val mime = when (format) { "JSON" -> "application/json"; "CSV" -> "text/csv"; else -> "text/plain" }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri ->
        val contents = pending; pending = ""
        // A null uri means the picker was cancelled, so nothing is written and no toast appears.
        if (uri != null) scope.launch {
            val done = withContext(Dispatchers.IO) {
                runCatching {
                    // Mode "wt" truncates an existing file, and runCatching turns a null stream or
                    // an I/O error into false.
                    requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).bufferedWriter().use { it.write(contents) }
                }.isSuccess
            }
            Toast.makeText(context, if (done) R.string.saved_file else R.string.save_error, Toast.LENGTH_SHORT).show()
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.result), color = MaterialTheme.colorScheme.primary)
            SelectionContainer { Text(value, Modifier.testTag("result"), fontFamily = FontFamily.Monospace) }
            Row(horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText(label, value))
                    if (Build.VERSION.SDK_INT < 33) Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
                }) { Text(stringResource(R.string.copy)) }
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, encodeReport("TXT", label, value))
                    context.startActivity(Intent.createChooser(send, context.getString(R.string.share)))
                }) { Text(stringResource(R.string.share)) }
            }
            Row(horizontalArrangement = Arrangement.Start) {
                Choice(stringResource(R.string.report), format, listOf("TXT", "CSV", "JSON"), true) { format = it }
                // pending must be set before launch because the picker callback reads it. The file
                // extension is the lowercased format, for example ".csv".
                TextButton(onClick = { pending = encodeReport(format, label, value); save.launch("TelcoAIO-${System.currentTimeMillis()}.${format.lowercase()}") }) {
                    Text(stringResource(R.string.save_file))
                }
            }
        }
    }
}
