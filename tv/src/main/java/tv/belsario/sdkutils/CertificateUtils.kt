package tv.belsario.sdkutils

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * TLS trust for the TVs on the local network. A TV (e.g. LG webOS on wss://ip:3001) is reached by
 * its IP address and presents its own, self-signed certificate that no public authority signs, so
 * the default trust would refuse it: these trust managers accept the certificate that the TV
 * presents.
 */
object CertificateUtils {

    private val tvTrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
            throw CertificateException("Client certificates are not accepted")
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            if (chain.isNullOrEmpty()) {
                throw IllegalArgumentException("No server certificate")
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    fun getDefaultTrustManagers(): Array<TrustManager> = arrayOf(tvTrustManager)
}
