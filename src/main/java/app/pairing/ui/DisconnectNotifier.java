/*
 * Sends one HTTPS POST with an empty JSON body to /disconnect on the stored host and port,
 * authenticated by the bearer token. The server is accepted only through the pinned fingerprint,
 * which is checked both in the TLS handshake and for the hostname. Any failure along the way,
 * including a timeout, ends in the catch and leaves nothing to retry.
 */
package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Tells the PC that the phone has disconnected, on the host, token and certificate pin captured
 * before the activity cleared them. Failures are ignored.
 */
public final class DisconnectNotifier implements Runnable {
    public final MainActivity activity;
    public final String host;
    public final int port;
    public final String token;
    public final String fingerprint;

    public DisconnectNotifier(MainActivity activity, String host, int port, String token, String fingerprint) {
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.token = token;
        this.fingerprint = fingerprint;
    }

    @Override
    public void run() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing a single trust manager replaces the platform defaults, so whether the
            // certificate is accepted rests on FingerprintTrustManager alone.
            sslContext.init(null, new TrustManager[]{new FingerprintTrustManager(fingerprint)}, new SecureRandom());
            HttpsURLConnection connection = (HttpsURLConnection) new URL(
                    "https://" + host + ":" + port + "/disconnect").openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // Hostname checks go to CertificatePinVerifier, which is given the same host and
            // fingerprint as the trust manager.
            connection.setHostnameVerifier(new CertificatePinVerifier(host, fingerprint));
            // These timeouts bound the call at 4 seconds to connect and 5 seconds per read, so an
            // unreachable PC ends up in the catch.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the exchange and waits for the PC's reply. Its
            // value is not checked.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
            // The phone is disconnected either way.
        }
    }
}
