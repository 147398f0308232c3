package errors;

/**
 * Thrown when a start-up component cannot be built.
 */
public final class InitializationException extends RuntimeException {
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
