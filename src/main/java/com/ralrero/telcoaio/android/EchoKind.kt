/*
 * The four outcome kinds a probe reply can report.
 */
package com.ralrero.telcoaio.android

enum class EchoKind { REPLY, HOP, UNREACHABLE, TIMEOUT }
