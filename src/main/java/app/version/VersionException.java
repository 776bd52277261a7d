package app.version;

/**
 * Version exception.
 *
 */
public final class VersionException
        extends RuntimeException {

    /**
     * Creates a new instance of exception.
     */
    public VersionException() {
        // Unchecked, so callers need not declare or catch it.
        super();
    }

    /**
     * Creates a new instance of exception.
     *
     * @param message
     */
    public VersionException(final String message) {
        super(message);
    }
}
