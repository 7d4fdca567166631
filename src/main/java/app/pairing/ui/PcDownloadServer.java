/*
 * Runs a small HTTP/1.1 server on one Wi-Fi IPv4 address and a system-chosen port until its
 * deadline. The constructor checks the address and the file, draws a random six-digit code, binds
 * the socket and starts a daemon thread running ConnectionCloseTask for this server.
 * handleConnection serves one socket: it answers '/' with a code form, and it streams the zip only
 * for '/download?code=' followed by the right code, counting wrong codes toward a lockout. It sets
 * PcTransferService.statusMessage so that StatusUpdater can show progress.
 */
package app.pairing.ui;

import app.pairing.transfer.ConnectionCloseTask;

import com.belbetix.pairing.PcTransferService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/** Serves the PC program zip on a Wi-Fi address once the six-digit connection code is entered. */
public final class PcDownloadServer implements AutoCloseable {
    public final File file;
    public final ServerCallback callback;
    public final String code;
    /**
     * Bound to port 0 so the system picks a free port; getUrl reads the actual port back.
     */
    public final ServerSocket serverSocket;
    public final long deadline;
    /**
     * Volatile because close() may run on a different thread from the copy loop in
     * handleConnection, which checks this flag between chunks.
     */
    public volatile boolean closed;
    /**
     * close() closes whatever socket is stored here, which ends a transfer that is blocked in a
     * read or a write.
     */
    public volatile Socket activeSocket;
    /**
     * Lockout state for wrong codes, kept in System.nanoTime units and read and written only in
     * handleConnection.
     */
    public long blockedUntil;
    public int failedAttempts;
    public PcDownloadServer(
            InetAddress address,
            File file,
            ServerCallback callback
    ) throws IOException {
        // Only a specific, non-loopback IPv4 address passes, so getUrl always produces a dotted
        // address rather than a wildcard or IPv6 form.
        if (
                address.isAnyLocalAddress()
                        || address.isLoopbackAddress()
                        || !(address instanceof Inet4Address)
        ) {
            throw new IOException(
                    "A Wi-Fi IPv4 address is required"
            );
        }

        if (!file.isFile()) {
            throw new FileNotFoundException(
                    file.toString()
            );
        }

        this.file = file;
        this.callback = callback;

        // Zero-padded, so a draw of 4271 becomes "004271" and every code has six digits.
        code = String.format(
                Locale.ROOT,
                "%06d",
                new SecureRandom().nextInt(1_000_000)
        );

        serverSocket = new ServerSocket();

        serverSocket.bind(
                new InetSocketAddress(address, 0)
        );

        // A blocking accept returns at least once a second.
        serverSocket.setSoTimeout(1_000);

        // 주소는 10분 동안 유효하다.
        deadline =
                System.nanoTime()
                        + 600_000_000_000L;

        // A daemon thread, so it does not keep the process alive.
        Thread acceptor = new Thread(
                new ConnectionCloseTask(this, 3),
                "pc-program-download"
        );

        acceptor.setDaemon(true);
        acceptor.start();
    }
    public String getUrl() {
        return "http://"
                + serverSocket.getInetAddress()
                .getHostAddress()
                + ":"
                + serverSocket.getLocalPort()
                + "/";
    }

    @Override
    public void close() {
        // The flag is set first so the copy loop stops at its next chunk. Closing the server
        // socket then ends a blocked accept, and closing the active socket ends a blocked
        // transfer; errors on close are ignored.
        closed = true;
        try { serverSocket.close(); } catch (IOException ignored) {}
        Socket socket = activeSocket;
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }
    /**
     * Every status, errors included, is sent with zip headers; error replies use length 0 and have
     * no body. "Connection: close" means each socket carries a single request.
     */
    public static void writeHeader(
            OutputStream output,
            String status,
            long length
    ) throws IOException {
        output.write((
                "HTTP/1.1 "
                        + status
                        + "\r\n"
                        + "Content-Type: application/zip\r\n"
                        + "Content-Length: "
                        + length
                        + "\r\n"
                        + "Content-Disposition: attachment; "
                        + "filename=\"MyBackup_PC.zip\"\r\n"
                        + "Cache-Control: no-store\r\n"
                        + "Connection: close\r\n"
                        + "\r\n"
        ).getBytes(StandardCharsets.US_ASCII));
    }
    public void handleConnection(Socket socket) throws IOException {
        InputStream input = socket.getInputStream();

        ByteArrayOutputStream headerBytes =
                new ByteArrayOutputStream();

        // Counts how much of "\r\n\r\n" has just been seen: states 0 and 2 wait for \r, and states
        // 1 and 3 wait for \n. The input "\r\r\n" goes to 1, stays at 1 on the second \r, then
        // reaches 2, so a stray \r does not lose the match.
        int pendingRequestLineSeparators = 0;

        // 헤더 끝을 뜻하는 \r\n\r\n 이 나오거나 8 KiB 에 이를 때까지 읽는다.
        while (
                headerBytes.size() < 8192
                        && pendingRequestLineSeparators < 4
        ) {
            int value = input.read();

            // If the stream ends before the header does, the connection is dropped with no reply.
            if (value < 0) {
                return;
            }

            headerBytes.write(value);

            int expected =
                    pendingRequestLineSeparators == 0
                            || pendingRequestLineSeparators == 2
                            ? '\r'
                            : '\n';

            if (value == expected) {
                pendingRequestLineSeparators++;
            } else if (value == '\r') {
                pendingRequestLineSeparators = 1;
            } else {
                pendingRequestLineSeparators = 0;
            }
        }

        OutputStream output = socket.getOutputStream();

        // Expiry is checked before anything else, so after the deadline every request, valid or
        // not, gets 410.
        if (System.nanoTime() >= deadline) {
            writeHeader(output, "410 Gone", 0);
            return;
        }

        if (pendingRequestLineSeparators < 4) {
            writeHeader(
                    output,
                    "431 Request Header Fields Too Large",
                    0
            );

            return;
        }

        String request =
                new String(
                        headerBytes.toByteArray(),
                        StandardCharsets.US_ASCII
                ).split("\r\n", 2)[0];

        // A valid line such as "GET /download?code=004271 HTTP/1.1" splits into exactly three
        // parts.
        String[] parts = request.split(" ");

        if (
                parts.length != 3
                        || !parts[0].equals("GET")
        ) {
            writeHeader(output, "403 Forbidden", 0);
            return;
        }

        // The form submits by GET to /download, so the browser's next request carries code as the
        // only query parameter.
        if (parts[1].equals("/")) {
            byte[] page = (
                    "<!doctype html><meta charset=utf-8>"
                            + "<meta name=viewport content='width=device-width,"
                            + "initial-scale=1'><title>내 백업 PC 프로그램</title>"
                            + "<style>body{font:18px sans-serif;background:#fffaf6;"
                            + "color:#352825;max-width:520px;margin:80px auto;"
                            + "padding:24px}input,button{font:22px sans-serif;"
                            + "padding:14px;border-radius:12px;border:1px solid #ddd}"
                            + "button{background:#f07824;color:white}</style>"
                            + "<h1>내 백업 · PC 프로그램</h1>"
                            + "<p>휴대폰 화면에 표시된 6자리 코드를 입력하세요.</p>"
                            + "<form action='/download'>"
                            + "<input name=code maxlength=6 pattern='[0-9]{6}' "
                            + "inputmode=numeric placeholder='6자리 코드' required>"
                            + "<button>다운로드</button></form>"
                            + "<p>받은 ZIP 전체를 압축 해제하고 내 백업.exe를 "
                            + "실행하세요.</p>"
            ).getBytes(StandardCharsets.UTF_8);

            output.write((
                    "HTTP/1.1 200 OK\r\n"
                            + "Content-Type: text/html; charset=utf-8\r\n"
                            + "Content-Length: "
                            + page.length
                            + "\r\n"
                            + "Cache-Control: no-store\r\n"
                            + "Connection: close\r\n\r\n"
            ).getBytes(StandardCharsets.US_ASCII));

            output.write(page);
            output.flush();
            return;
        }

        if (!parts[1].startsWith("/download?")) {
            writeHeader(output, "403 Forbidden", 0);
            return;
        }

        // The lockout is checked before the code is compared, so while blocked even the right code
        // gets 429, and no attempt is counted.
        if (System.nanoTime() < blockedUntil) {
            writeHeader(
                    output,
                    "429 Too Many Requests",
                    0
            );

            return;
        }

        // The whole target must match exactly, so extra parameters are refused.
        if (!parts[1].equals("/download?code=" + code)) {
            failedAttempts++;

            // 8번 틀리면 30초 동안 코드 입력을 막는다.
            if (failedAttempts >= 8) {
                // The counter restarts at zero when a block starts, so each block needs eight
                // fresh misses; a correct code does not reset it.
                blockedUntil =
                        System.nanoTime()
                                + 30_000_000_000L;

                failedAttempts = 0;
            }

            writeHeader(output, "403 Forbidden", 0);
            return;
        }

        writeHeader(
                output,
                "200 OK",
                file.length()
        );

        // statusMessage is a shared static field that StatusUpdater shows in the dialog once a
        // second.
        PcTransferService.statusMessage = "노트북으로 프로그램을 보내고 있습니다.";

        try (
                InputStream zipInput =
                        new FileInputStream(file)
        ) {
            byte[] buffer = new byte[65_536];
            int read;

            // closed is checked before each 64 KiB read, so close() stops the copy early, and the
            // client then receives fewer bytes than Content-Length announced.
            while (
                    !closed
                            && (read = zipInput.read(buffer)) != -1
            ) {
                output.write(buffer, 0, read);
            }
        }

        output.flush();

        // If the server was closed mid-transfer, the completion message is skipped and the sending
        // message stays in place.
        if (!closed) {
            PcTransferService.statusMessage = "전송 완료. 노트북에서 ZIP 전체를 압축 해제하고 내 백업.exe를 실행하세요.";
        }
    }
}
