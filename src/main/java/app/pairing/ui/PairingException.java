/*
 * A checked exception type with no fields or constructors of its own.
 */
package app.pairing.ui;

public final class PairingException extends Exception {
}
