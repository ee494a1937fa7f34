package beldetia.marvin.util;

/**
 * Receives the progress of a long task and tells it whether to go on.
 */
public interface MProgressMonitor {
    /**
     * Starts a task whose progress runs from min to max.
     */
    public void initProgressMonitor(String message, int min, int max);

    /**
     * Reports the progress reached; returns false when the task must stop.
     */
    public boolean setProgressValue(int value);

    public int getMaximum();

    /**
     * Returns true when the task must stop.
     */
    public boolean isCanceled();
}
