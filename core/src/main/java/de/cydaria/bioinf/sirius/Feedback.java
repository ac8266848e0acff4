package de.cydaria.bioinf.sirius;

/**
 * Handed to {@link Progress#update}: lets the one who follows a computation stop it.
 */
public class Feedback {
    private volatile boolean stopped;

    public void stopComputation() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
