/*
 * Collects catalogue download jobs with preSync and runs them all at once with sync, which reports
 * one combined status. Each job downloads a category or a station feed and passes it to the
 * matching CRUD insert-or-update, whose returned string is compared with "DONE". The queue lives
 * in a lazily made singleton and is guarded by its monitor, so jobs can be queued from several
 * threads while a sync works on its own snapshot.
 */
package allradio;

import allradio.utility.database.crud.CategoryCRUD;
import allradio.utility.database.crud.StationCRUD;
import allradio.utility.HTTP.NetworkUtility;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads the queued catalogue feeds in parallel and stores each in the database.
 */
public class ParallelSyncExecutor {
    private static ParallelSyncExecutor instance;
    private final List<Callable<String>> queue = new ArrayList<>();

    public static synchronized ParallelSyncExecutor getInstance() {
        if (instance == null) instance = new ParallelSyncExecutor();
        return instance;
    }

    /**
     * Queues one feed: a category feed when isCategory, else a station feed.
     */
    public synchronized void preSync(final Context context, final String url, final boolean isCategory) {
        // Nothing is downloaded here; the job runs only when sync is called.
        queue.add(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return isCategory
                        ? CategoryCRUD.insertElseUpdateRadio(context, NetworkUtility.loadXmlFromNetworkForCategory(context, url))
                        : StationCRUD.insertElseUpdate(context, NetworkUtility.loadXmlFromNetworkForFullStationListing(context, url));
            }
        });
    }

    /**
     * Runs and empties the queue; "DONE" when every feed was downloaded and stored, else "FAILED".
     */
    public String sync() throws InterruptedException, ExecutionException {
        List<Callable<String>> jobs;
        synchronized (this) {
            // Copying and clearing under the lock lets new jobs queue for the next sync while this
            // one runs.
            jobs = new ArrayList<>(queue);
            queue.clear();
        }
        // An empty queue counts as a failure.
        if (jobs.isEmpty()) return "FAILED";
        // One thread per job, so all feeds download at once, e.g. three queued feeds use three
        // threads.
        ExecutorService executor = Executors.newFixedThreadPool(jobs.size());
        try {
            String status = "DONE";
            // invokeAll returns only when every job has finished, so a failing feed does not stop
            // the others.
            for (Future<String> result : executor.invokeAll(jobs)) {
                try {
                    // Any result other than DONE, or a job that threw, makes the whole sync
                    // FAILED, and the loop still checks the remaining results.
                    if (!"DONE".equals(result.get())) status = "FAILED";
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    status = "FAILED";
                }
            }
            return status;
        } finally {
            // The pool is shut down even when waiting is interrupted.
            executor.shutdown();
        }
    }
}
