/*
 * Exception carrying a DNS response code, which also forms its message.
 */
package com.ralrero.telcoaio.android

import java.io.IOException

class DnsStatus(val code: Int) : IOException("DNS RCODE $code")
