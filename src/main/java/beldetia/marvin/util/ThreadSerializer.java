package beldetia.marvin.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the jobs given to it one at a time, in the order given, on one background thread, so that
 * jobs sharing one resource, such as a progress bar, never overlap.
 */
public class ThreadSerializer {
    private Set<Integer> waitingKeys = new HashSet<Integer>();
    private ExecutorService executor = Executors.newSingleThreadExecutor(
        new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ThreadSerializer");
                t.setDaemon(true);
                return t;
            }
        });

    /**
     * Queues a job. While a job with the same key is still waiting, this one is dropped. done,
     * when not null, runs after the job.
     */
    public void enqueue(final Runnable job, final int key, final Runnable done) {
        synchronized (waitingKeys) {
            if (!waitingKeys.add(key)) {
                return;
            }
        }
        executor.execute(new Runnable() {
            public void run() {
                synchronized (waitingKeys) {
                    waitingKeys.remove(key);
                }
                job.run();
                if (done != null) {
                    done.run();
                }
            }
        });
    }
}
