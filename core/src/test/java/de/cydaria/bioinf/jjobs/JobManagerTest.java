/*
 * Checks that JobManager runs submitted jobs on a pool no larger than its constructor argument.
 * Each test submits jobs and blocks on takeResult, so a wrong result, a lost exception or a
 * deadlock shows up as an assertion failure or a hanging test. The square helper builds a CPU job
 * that records which thread ran it. The last two tests use a single-thread manager to check that a
 * SCHEDULER job can wait for its sub-jobs without starving them, including while shutdown is in
 * progress.
 */
package de.cydaria.bioinf.jjobs;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.*;

class JobManagerTest {

    /**
     * Each job adds its thread's name to the shared concurrent set and sleeps 20 ms, so jobs
     * overlap and the set shows how many pool threads took part; for i = 4 the result is 16.
     */
    private static BasicJJob<Integer> square(int i, Set<String> threads) {
        return new BasicJJob<Integer>() {
            @Override
            protected Integer compute() throws Exception {
                threads.add(Thread.currentThread().getName());
                Thread.sleep(20);
                return i * i;
            }
        };
    }

    @Test
    void runsJobsInParallelAndReturnsTheirResults() throws InterruptedException {
        final JobManager manager = new JobManager(3);
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        final List<BasicJJob<Integer>> jobs = new ArrayList<>();
        for (int i = 0; i < 12; ++i) jobs.add(manager.submitJob(square(i, threads)));
        // takeResult blocks until each job ends, so results are checked in submission order: the
        // job at index 5 must give 25.
        for (int i = 0; i < 12; ++i) assertEquals(i * i, jobs.get(i).takeResult());
        // The upper bound of 3 is the pool size given to the manager, and more than one name shows
        // the jobs really ran in parallel; on failure the message lists the thread names.
        assertTrue(threads.size() > 1 && threads.size() <= 3, threads.toString());
        assertEquals(JJob.JobState.DONE, jobs.get(0).getState());
        manager.shutdown();
        assertTrue(manager.isShutDown());
    }

    @Test
    void failureIsRethrownByTakeResult() throws InterruptedException {
        final JobManager manager = new JobManager(1);
        final BasicJJob<String> failing = manager.submitJob(new BasicJJob<String>(JJob.JobType.IO) {
            @Override
            protected String compute() throws Exception {
                throw new java.io.IOException("disk gone");
            }
        });
        // The checked IOException thrown in compute comes back from takeResult wrapped in a
        // RuntimeException, with the original as its cause.
        final RuntimeException e = assertThrows(RuntimeException.class, failing::takeResult);
        assertEquals("disk gone", e.getCause().getMessage());
        assertEquals(JJob.JobState.FAILED, failing.getState());
        // A failed job keeps no result, so result() gives null rather than throwing.
        assertNull(failing.result());
        manager.shutdown();
    }

    @Test
    void schedulerJobWaitingForSubJobsDoesNotBlockTheOnlyCpuThread() throws InterruptedException {
        final JobManager manager = new JobManager(1);
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        // With one CPU thread, the scheduler blocks in takeResult on four sub-jobs; the test only
        // finishes if that wait does not hold the only thread the squares need, and the sum is 1 +
        // 4 + 9 + 16 = 30.
        final BasicJJob<Integer> scheduler = manager.submitJob(new BasicJJob<Integer>(JJob.JobType.SCHEDULER) {
            @Override
            protected Integer compute() {
                final List<BasicJJob<Integer>> subJobs = new ArrayList<>();
                for (int i = 1; i <= 4; ++i) subJobs.add(manager.submitJob(square(i, threads)));
                int sum = 0;
                for (BasicJJob<Integer> j : subJobs) sum += j.takeResult();
                return sum;
            }
        });
        assertEquals(30, scheduler.takeResult());
        manager.shutdown();
    }

    @Test
    void shutdownWaitsForARunningSchedulerJobToSubmitItsSubJobs() throws InterruptedException {
        final JobManager manager = new JobManager(1);
        final CountDownLatch shuttingDown = new CountDownLatch(1);
        final BasicJJob<Integer> scheduler = manager.submitJob(new BasicJJob<Integer>(JJob.JobType.SCHEDULER) {
            @Override
            protected Integer compute() throws Exception {
                // The job holds back its sub-job until the shutdown thread has been running for
                // about 200 ms, so the submission happens while shutdown is already under way.
                shuttingDown.await();
                return manager.submitJob(square(3, ConcurrentHashMap.newKeySet())).takeResult();
            }
        });
        final Thread shutdown = new Thread(() -> {
            try {
                manager.shutdown();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        shutdown.start();
        // The sleep gives the shutdown thread time to enter shutdown before the latch is released.
        Thread.sleep(200);
        shuttingDown.countDown();
        shutdown.join();
        // 3 * 3 = 9 shows the sub-job submitted during shutdown still ran and shutdown returned
        // only afterwards.
        assertEquals(9, scheduler.takeResult());
    }
}
