/*
 * Runs compute inside a FutureTask whose body moves the state from WAITING to RUNNING and then to
 * DONE or FAILED. A job manager can mark the job QUEUED and run the task from asRunnable, or call
 * runs it in the current thread. Cancelling sets CANCELED under the same lock as every other state
 * change. Changes after a cancel are skipped, so CANCELED is never overwritten. takeResult blocks
 * and turns the task's exception wrapping back into the original failure.
 */
package de.cydaria.bioinf.jjobs;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A job whose work is {@link #compute()}. Submit it to a {@link JobManager}, or run it in the
 * calling thread with {@link #call()}.
 */
public abstract class BasicJJob<R> implements JJob<R>, Comparable<BasicJJob<?>> {

    private final JobType type;
    private final FutureTask<R> task;
    /**
     * This field is volatile, so getState sees the latest value without taking the lock.
     */
    private volatile JobState state = JobState.WAITING;

    public BasicJJob() {
        this(JobType.CPU);
    }

    public BasicJJob(JobType type) {
        this.type = type;
        this.task = new FutureTask<R>(() -> {
            setStateUnlessCanceled(JobState.RUNNING);
            try {
                final R r = compute();
                setStateUnlessCanceled(JobState.DONE);
                return r;
            } catch (Throwable t) {
                setStateUnlessCanceled(JobState.FAILED);
                throw t;
            }
        });
    }

    protected abstract R compute() throws Exception;

    /**
     * This method shares the lock with cancel, so once a cancel succeeds, a later RUNNING, DONE or
     * FAILED cannot replace CANCELED.
     */
    private synchronized void setStateUnlessCanceled(JobState s) {
        if (!task.isCancelled()) state = s;
    }

    /**
     * runs the job in the calling thread and returns its result
     */
    public R call() {
        // FutureTask.run does nothing if the task has already started or finished, so in that case
        // call only waits for the existing result.
        task.run();
        return takeResult();
    }

    void setQueued() {
        // Only a job that is still WAITING becomes QUEUED; a running or finished job keeps its
        // state.
        if (state == JobState.WAITING) state = JobState.QUEUED;
    }

    Runnable asRunnable() {
        return task;
    }

    @Override
    public JobType getType() {
        return type;
    }

    @Override
    public JobState getState() {
        return state;
    }

    @Override
    public R takeResult() {
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for job " + this, e);
        } catch (CancellationException e) {
            throw e;
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            // Unchecked causes are rethrown as they are; checked ones are wrapped in a
            // RuntimeException.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    @Override
    public R result() {
        // Unfinished, failed and cancelled jobs give null instead of throwing. The isDone check is
        // needed because DONE is set just before the task completes.
        if (!task.isDone() || state != JobState.DONE) return null;
        return takeResult();
    }

    @Override
    public void cancel() {
        synchronized (this) {
            // cancel(true) interrupts a running compute and succeeds only if the task had not
            // completed, so finished jobs keep their state.
            if (task.cancel(true)) state = JobState.CANCELED;
        }
    }

    @Override
    public boolean isFinished() {
        return task.isDone();
    }

    /**
     * jobs are equal in priority unless a subclass says otherwise
     */
    @Override
    public int compareTo(BasicJJob<?> o) {
        // Returning 0 makes every pair of jobs equal in priority.
        return 0;
    }
}
