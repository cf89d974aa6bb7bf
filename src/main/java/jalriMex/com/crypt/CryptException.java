/*
 * Checked exception for Crypter failures, carrying either a message or a wrapped cause; its
 * constructors are protected.
 */
package jalriMex.com.crypt;

public class CryptException extends Exception {
    //////////////////////////////////// constructor ////////////////////////////////////
    protected CryptException(String message) {
        super(message);
    }

    protected CryptException(Exception exception) {
        super(exception);
    }
}
