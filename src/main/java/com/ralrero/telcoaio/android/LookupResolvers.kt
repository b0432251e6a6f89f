/*
 * Supplies the DNS resolvers and the validated names used by lookups. lookupResolvers lists the
 * built-in choices by id, and a system property can override each address. dnsName converts a
 * domain to ASCII and checks its syntax. customResolver turns user text into a Resolver.
 */
package com.ralrero.telcoaio.android

import java.net.IDN
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * linkedMapOf keeps insertion order, so the built-ins are listed in this order.
 */
internal val lookupResolvers = linkedMapOf(
    "default" to Resolver("Google", System.getProperty("telcoaio.google") ?: "https://dns.google/resolve", true),
    "cloudflare" to Resolver("Cloudflare", System.getProperty("telcoaio.cloudflare") ?: "https://cloudflare-dns.com/dns-query", true),
    "quad9" to Resolver("Quad9", System.getProperty("telcoaio.quad9") ?: "https://dns.quad9.net/dns-query"),
    "alidns" to Resolver("AliDNS", System.getProperty("telcoaio.alidns") ?: "223.5.5.5"),
    "114dns" to Resolver("114DNS", System.getProperty("telcoaio.114dns") ?: "114.114.114.114")
)

internal fun dnsName(input: String): String {
    // A single trailing dot is dropped before IDN.toASCII converts Unicode labels; its
    // IllegalArgumentException becomes InputError.
    val host = try { IDN.toASCII(input.removeSuffix(".")) } catch (e: IllegalArgumentException) { throw InputError(R.string.invalid_domain) }
    // A label is 1 to 63 letters, digits, underscores or hyphens, and does not start or end with a
    // hyphen.
    val pattern = Regex("[A-Za-z0-9_](?:[A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?")
    // An empty label, such as the one between two consecutive dots, fails the pattern.
    if (host.length !in 1..253 || host.split('.').any { !pattern.matches(it) }) throw InputError(R.string.invalid_domain)
    return host
}

internal fun customResolver(raw: String): Resolver {
    val text = raw.trim()
    val https = text.toHttpUrlOrNull()
    // An HTTPS URL without credentials or fragment is accepted and named by its host.
    if (https?.isHttps == true && https.username.isEmpty() && https.password.isEmpty() && https.fragment == null)
        return Resolver(https.host, https.toString())
    val literal = Addressing.literal(text)
    // A bare IP literal is accepted as is.
    if (literal != null) return Resolver(text, Addressing.display(literal))
    val uri = runCatching { URI(text) }.getOrNull()
    // Only a udp URI with an IP literal host and optional port is accepted; the brackets around an
    // IPv6 host are removed before parsing.
    if (uri?.scheme == "udp" && uri.userInfo == null && uri.rawPath.isNullOrEmpty() && uri.query == null && uri.fragment == null) {
        val host = uri.host?.removeSurrounding("[", "]")
        val address = host?.let { Addressing.literal(it) }
        // URI reports -1 when no port is given, so 53 is used then.
        val port = if (uri.port == -1) 53 else uri.port
        if (address != null && port in 1..65535) return Resolver(text, Addressing.display(address), false, port)
    }
    throw InputError(R.string.lookup_invalid_resolver)
}
