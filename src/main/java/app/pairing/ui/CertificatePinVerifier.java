/*
 * Decides whether a TLS connection may be accepted by checking the peer certificate against a
 * fixed host and a hex SHA-256 pin. The connection is accepted only if three things hold: the
 * requested hostname equals expectedHost, the leaf certificate's hash matches the pin, and one of
 * the certificate's subject alternative names is an IP address entry equal to that hostname.
 */
package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class CertificatePinVerifier implements HostnameVerifier {

	public final String expectedHost;
	public final String pin;

	public CertificatePinVerifier(String expectedHost, String pin) {
		this.expectedHost = expectedHost;
		this.pin = pin;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		String pin = this.pin;
		// Rejects on hostname mismatch before doing any certificate work.
		if (!hostname.equals(expectedHost)) return false;
		try {
			// Index 0 of the peer chain is the server's own (leaf) certificate, so the pin covers
			// that certificate alone.
			X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
			// The hash covers the whole DER-encoded certificate, not just its public key, so a
			// reissued certificate no longer matches.
			byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getEncoded());
			// isEqual compares the two byte arrays without an early exit; a pin of the wrong
			// length simply fails.
			if (!MessageDigest.isEqual(MainActivity.hexToBytes(pin), digest)) return false;
			Collection names = certificate.getSubjectAlternativeNames();
			if (names != null) {
				for (Object name : names) {
					List pair = (List) name;
					// type 7 is an IP address entry
					if (pair.size() >= 2 && Integer.valueOf(7).equals(pair.get(0)) &&
							hostname.equals(pair.get(1))) return true;
				}
			}
			// A pinned certificate without a matching IP entry is still rejected.
			return false;
		} catch (Exception ignored) {
			// Any failure is treated as a rejection: a missing chain, a failed cast, a malformed
			// pin or a bad name entry.
			return false;
		}
	}

}
