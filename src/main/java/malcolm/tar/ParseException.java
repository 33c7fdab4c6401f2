/*
 * Checked exception thrown when a tar header is malformed or fails its checksum test.
 */
package malcolm.tar;

public class ParseException extends Exception {
    public ParseException() {
    }
    
    public ParseException(String message) {
        super(message);
    }
}
