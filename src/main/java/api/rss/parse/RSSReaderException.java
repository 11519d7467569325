package api.rss.parse;

/**
 * A feed that could not be fetched or parsed.
 */
public class RSSReaderException extends Exception {

    public RSSReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
