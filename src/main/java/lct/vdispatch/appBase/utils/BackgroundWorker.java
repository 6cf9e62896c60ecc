/*
 * Runs a task on AsyncTask's shared pool and reports back on the main thread through a Handler;
 * the subclass reads the outcome with getResult from onPostExecute.
 */
package lct.vdispatch.appBase.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a pool thread, then onPostExecute on the main thread. getResult gives the
 * result, or rethrows what doInBackground threw.
 */
public abstract class BackgroundWorker<Params, Progress, Result> {
    /**
     * Written last on the worker thread, after mResult or mError, so a thread that sees it true
     * also sees them.
     */
    private volatile boolean mCompleted;
    private Result mResult;
    private Throwable mError;

    protected abstract Result doInBackground(Params... params) throws Throwable;

    protected abstract void onPostExecute();

    @SafeVarargs
    public final void execute(final Params... params) {
        // Made here on the calling thread but bound to the main looper, so execute may be called
        // from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mResult = doInBackground(params);
                } catch (Throwable t) {
                    mError = t;
                }
                mCompleted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        });
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public Result getResult() throws Throwable {
        if (mError != null) {
            // Whatever doInBackground threw comes back to the caller unchanged, including
            // unchecked exceptions and errors.
            throw mError;
        }
        return mResult;
    }
}
