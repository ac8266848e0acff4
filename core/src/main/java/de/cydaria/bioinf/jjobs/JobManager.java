package de.cydaria.bioinf.jjobs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs submitted jobs on thread pools: CPU jobs on a fixed number of CPU threads, IO jobs on
 * their own threads, scheduler jobs (jobs that wait for other jobs) on threads of their own as
 * well.
 */
public class JobManager {

    private static final List<JobManager> INSTANCES = new ArrayList<>();
    private static final AtomicInteger POOL_COUNTER = new AtomicInteger();

    private final int cpuThreads;
    private final ExecutorService cpuPool, ioPool, schedulerPool;

    public JobManager(int cpuThreads) {
        this(cpuThreads, Math.max(1, Math.min(cpuThreads, 4)));
    }

    public JobManager(int cpuThreads, int ioThreads) {
        if (cpuThreads < 1) throw new IllegalArgumentException("A job manager needs at least one CPU thread, not " + cpuThreads);
        this.cpuThreads = cpuThreads;
        final int id = POOL_COUNTER.incrementAndGet();
        this.cpuPool = Executors.newFixedThreadPool(cpuThreads, threads("jobs-" + id + "-cpu"));
        this.ioPool = Executors.newFixedThreadPool(ioThreads, threads("jobs-" + id + "-io"));
        this.schedulerPool = Executors.newCachedThreadPool(threads("jobs-" + id + "-scheduler"));
        synchronized (INSTANCES) {
            INSTANCES.add(this);
        }
    }

    private static ThreadFactory threads(String name) {
        final AtomicInteger n = new AtomicInteger();
        return r -> {
            final Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public int getCPUThreads() {
        return cpuThreads;
    }

    /**
     * queues the job on the pool of its type and returns it
     */
    public <J extends JJob<R>, R> J submitJob(J job) {
        if (!(job instanceof BasicJJob)) throw new IllegalArgumentException("Unsupported job class " + job.getClass());
        final BasicJJob<?> basic = (BasicJJob<?>) job;
        basic.setQueued();
        switch (job.getType()) {
            case IO:
                ioPool.execute(basic.asRunnable());
                break;
            case SCHEDULER:
                schedulerPool.execute(basic.asRunnable());
                break;
            default:
                cpuPool.execute(basic.asRunnable());
        }
        return job;
    }

    /**
     * accepts no new jobs and waits until the queued and running ones are finished; the scheduler
     * jobs finish first, as they may still submit CPU and IO jobs
     */
    public void shutdown() throws InterruptedException {
        schedulerPool.shutdown();
        schedulerPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        cpuPool.shutdown();
        ioPool.shutdown();
        cpuPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        ioPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        synchronized (INSTANCES) {
            INSTANCES.remove(this);
        }
    }

    public boolean isShutDown() {
        return cpuPool.isShutdown();
    }

    /**
     * shuts down every job manager created so far
     */
    public static void shutDownAllInstances() throws InterruptedException {
        final List<JobManager> all;
        synchronized (INSTANCES) {
            all = new ArrayList<>(INSTANCES);
        }
        for (JobManager m : all) m.shutdown();
    }
}
