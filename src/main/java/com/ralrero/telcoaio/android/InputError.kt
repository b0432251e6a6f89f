package com.ralrero.telcoaio.android

// Distinguishes bad user input from a genuine network failure, so validation
// errors are never shown as "network error".
class InputError(val resource: Int) : Exception()
