/*
 * Pins a TLS server to the SHA-256 hash of its single certificate: checkServerTrusted accepts
 * exactly one certificate that is within its validity dates and whose DER encoding hashes to the
 * hex fingerprint given at construction. Every client check fails.
 */
package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trusts only a single server certificate whose SHA-256 fingerprint matches the one from the QR code. */
public final class FingerprintTrustManager implements X509TrustManager {
    public final String expectedFingerprint;
    public FingerprintTrustManager(String expectedFingerprint) {
        this.expectedFingerprint = expectedFingerprint;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Server only");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A chain of any length other than one, including one that carries an intermediate CA, is
        // refused before any hashing.
        if (chain == null || chain.length != 1) throw new CertificateException("Unexpected chain");
        chain[0].checkValidity();
        try {
            byte[] actual = MainActivity.hexToBytes(expectedFingerprint);
            byte[] received = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            if (!MessageDigest.isEqual(actual, received)) throw new CertificateException("QR fingerprint mismatch");
        } catch (CertificateException error) {
            throw error;
        } catch (Exception error) {
            throw new CertificateException(error);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
