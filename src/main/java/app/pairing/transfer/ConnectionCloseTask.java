package app.pairing.transfer;

import app.pairing.ui.PcDownloadServer;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;

/**
 * Mode 2 disconnects an HttpsURLConnection, so a cancel aborts the upload. Mode 3 is
 * PcDownloadServer's acceptor: it serves one client at a time until the server is closed.
 */
public final class ConnectionCloseTask implements Runnable {
    public final Object target;
    public final int mode;

    public ConnectionCloseTask(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 2) {
            ((HttpsURLConnection) target).disconnect();
            return;
        }
        PcDownloadServer server = (PcDownloadServer) target;
        while (!server.closed) {
            try (Socket socket = server.serverSocket.accept()) {
                server.activeSocket = socket;
                server.handleConnection(socket);
            } catch (IOException ignored) {
                // The one-second accept timeout, a failed client or the closed socket: the loop
                // checks closed again.
            } finally {
                server.activeSocket = null;
            }
        }
    }
}
