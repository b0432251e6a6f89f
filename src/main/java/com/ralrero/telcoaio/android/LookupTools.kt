/*
 * Renders a resolver picker for a lookup query: a button shows the current resolver's name and
 * opens a dropdown of the known resolvers plus a "custom" entry. A pick reports a copy of the
 * query with that resolver id. While the resolver is "custom", a URI text field edits the custom
 * resolver string. No query state is held here: every change goes out through onChange, so the
 * caller must pass the updated query back in.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun LookupResolverOptions(
    query: Query,
    enabled: Boolean = true,
    onChange: (Query) -> Unit,
) {
    val custom = stringResource(R.string.lookup_custom_dns)
    // Maps resolver id to display name; on a key clash the "custom" entry on the right side of the
    // plus wins.
    val options =
        lookupResolvers.mapValues { it.value.name } + mapOf("custom" to custom)
    // Remembered so the menu's open flag survives recomposition; it is cleared on dismiss and on
    // selection.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.testTag("dns_resolver"),
            enabled = enabled,
        ) {
            // An id missing from options shows an empty name instead of "null".
            Text(stringResource(R.string.lookup_resolver) + " · ${options[query.resolver].orEmpty()} ▾")
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            options.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        expanded = false
                        onChange(query.copy(resolver = id))
                    },
                )
            }
        }
    }
    if (query.resolver == "custom") {
        // The field is controlled: its text comes from query, so edits appear only once the caller
        // applies onChange.
        OutlinedTextField(
            value = query.customResolver,
            onValueChange = { value ->
                // Cap the resolver input at 1024 characters
                onChange(query.copy(customResolver = value.take(1024)))
            },
            modifier = Modifier.fillMaxWidth().testTag("custom_resolver"),
            enabled = enabled,
            label = { Text(stringResource(R.string.lookup_custom_dns)) },
            placeholder = { Text("https://dns.example/dns-query") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
    }
}
