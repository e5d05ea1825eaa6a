/*
 * Checked exception holding a message, for errors meant as recoverable.
 */
package exception;

public class NonFatalException extends Exception {
    public NonFatalException(String msg) {
        super(msg);
    }
}
