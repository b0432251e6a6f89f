/*
 * Builds an SSL socket factory that keeps the platform's default trust decisions but passes every
 * server certificate chain it checks to a callback. diagnosticTlsFactory wraps the default
 * X509ExtendedTrustManager in RecordingTrustManager and installs it in a new TLS context. If the
 * default factory does not yield exactly one such manager, the plain default socket factory is
 * returned and record is never called.
 */
package com.ralrero.telcoaio.android

import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

internal fun diagnosticTlsFactory(record: (Array<X509Certificate>) -> Unit): SSLSocketFactory {
    // Initializing with a null KeyStore makes the factory use the system's default trust store.
    val delegate = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509ExtendedTrustManager>().singleOrNull() ?: return SSLSocketFactory.getDefault() as SSLSocketFactory
    val context = SSLContext.getInstance("TLS")
    // Null key managers mean no client certificate is offered; a null SecureRandom selects the
    // default source.
    context.init(null, arrayOf<TrustManager>(RecordingTrustManager(delegate, record)), null)
    return context.socketFactory
}

/**
 * Hands every chain it is asked to check to [record] first, then leaves each decision to
 * [delegate], so a chain that fails verification can still be shown.
 */
internal class RecordingTrustManager(
    private val delegate: X509ExtendedTrustManager,
    private val record: (Array<X509Certificate>) -> Unit,
) : X509ExtendedTrustManager() {
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // Recording happens before the delegate runs, so the chain is captured even when
        // verification throws.
        record(chain)
        delegate.checkServerTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) {
        record(chain)
        delegate.checkServerTrusted(chain, authType, socket)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) {
        record(chain)
        delegate.checkServerTrusted(chain, authType, engine)
    }

    /**
     * Client chains are not recorded and go straight to the delegate.
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = delegate.checkClientTrusted(chain, authType)

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) = delegate.checkClientTrusted(chain, authType, socket)

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) = delegate.checkClientTrusted(chain, authType, engine)

    /**
     * Accepted issuers are taken unchanged from the delegate.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
