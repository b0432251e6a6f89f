/*
 * Describes one tool run: its input plus the options the tools read.
 */
package com.ralrero.telcoaio.android

data class Query(val tool: Tool, val input: String, val type: String = "A", val method: String = "GET", val follow: Boolean = true, val resolver: String = "default", val customResolver: String = "")
