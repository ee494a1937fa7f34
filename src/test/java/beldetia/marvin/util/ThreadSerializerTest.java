/*
 * Checks that the serializer runs jobs one after another, in order, and drops a job whose key is
 * already waiting. A first job is held on a latch while others queue behind it. The log then shows
 * which jobs ran and in what order, and a counter records how many ran at once.
 */
package beldetia.marvin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadSerializerTest {
    private List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private AtomicInteger running = new AtomicInteger();
    private AtomicInteger most = new AtomicInteger();

    private Runnable job(final String name, final CountDownLatch started, final CountDownLatch gate) {
        return new Runnable() {
            public void run() {
                // Records the highest number of jobs ever running together. This stays 1 only if
                // no two jobs overlap.
                most.set(Math.max(most.get(), running.incrementAndGet()));
                started.countDown();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                    // The pause widens each job's running time, so an overlapping job would push
                    // the count above 1.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                log.add(name);
                running.decrementAndGet();
            }
        };
    }

    @Test
    public void jobsRunOneAtATimeInOrderAndAWaitingKeyIsNotQueuedTwice() throws Exception {
        ThreadSerializer serializer = new ThreadSerializer();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        // A zero-count latch: await returns at once and countDown does nothing, so these jobs
        // never block.
        CountDownLatch open = new CountDownLatch(0);
        serializer.enqueue(job("a", started, gate), 1, null);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        serializer.enqueue(job("b", open, open), 2, new Runnable() {
            public void run() {
                log.add("b done");
            }
        });
        // Dropped, because b with key 2 is still waiting behind the held job a.
        serializer.enqueue(job("c", open, open), 2, null);
        // Accepted, because key 1 left the waiting set when a started running.
        serializer.enqueue(job("d", open, open), 1, null);
        final CountDownLatch last = new CountDownLatch(1);
        serializer.enqueue(job("e", open, open), 3, new Runnable() {
            public void run() {
                last.countDown();
            }
        });
        gate.countDown();
        assertTrue(last.await(10, TimeUnit.SECONDS));
        assertEquals("[a, b, b done, d, e]", log.toString());
        assertEquals(1, most.get());
    }
}
