package de.cydaria.bioinf.sirius.algorithm;

/**
 * The user cancelled a running task.
 */
public class TaskCancelledException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskCancelledException() {
        super("Task cancelled");
    }
}
