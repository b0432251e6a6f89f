package com.ralrero.telcoaio.android

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

internal fun diagnosticTlsFactory(record: (Array<X509Certificate>) -> Unit): SSLSocketFactory {
    // Without exactly one extended X509 trust manager in the default store, the default factory is
    // returned and no certificates are recorded.
    val delegate = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509ExtendedTrustManager>().singleOrNull() ?: return SSLSocketFactory.getDefault() as SSLSocketFactory
    val context = SSLContext.getInstance("TLS")
    context.init(null, arrayOf<TrustManager>(RecordingTrustManager(delegate, record)), null)
    return context.socketFactory
}
