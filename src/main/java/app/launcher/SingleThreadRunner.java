package app.launcher;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Runs submitted tasks one at a time on a single background thread.
public class SingleThreadRunner {
    public final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * With one core thread and an unbounded queue, tasks wait in FIFO order and are never
     * rejected until the pool is shut down.
     */
    public final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, taskQueue);

    public void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }
}
