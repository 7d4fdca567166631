/*
 * Has no fields or methods; PcDownloadServer stores an instance in its callback field.
 */
package app.pairing.ui;

public final class ServerCallback {
}
