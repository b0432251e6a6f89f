/*
 * A stored result: id, timestamp, the query that produced it and its text.
 */
package com.ralrero.telcoaio.android

data class SavedResult(val id: String, val time: Long, val query: Query, val result: String)
