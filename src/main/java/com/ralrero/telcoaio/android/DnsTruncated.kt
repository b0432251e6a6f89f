/*
 * Signals a truncated DNS reply; DnsTransport.udp catches it and retries over TCP.
 */
package com.ralrero.telcoaio.android

import java.io.IOException

class DnsTruncated : IOException("Truncated DNS response")
