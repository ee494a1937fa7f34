package beldetia.marvin.util;

/**
 * Shows an error to the user. The library's caller hands it in.
 */
public interface ErrorDisplay {
    public void error(String message, Throwable t);
}
