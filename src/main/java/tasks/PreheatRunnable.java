/*
 * Carries the activity, work folder and library path into a Runnable so
 * MainActivity.runPreheatOnCreate can run on a thread of its own; run passes all three through
 * unchanged.
 */
package tasks;

import com.belvotia.MainActivity;

/**
 * The activity's start-up preheat, run on its own thread.
 */
public final class PreheatRunnable implements Runnable {
    private final MainActivity activity;
    private final String workDir;
    private final String libraryPath;

    public PreheatRunnable(MainActivity activity, String workDir, String libraryPath) {
        this.activity = activity;
        this.workDir = workDir;
        this.libraryPath = libraryPath;
    }

    @Override
    public void run() {
        MainActivity.runPreheatOnCreate(activity, workDir, libraryPath);
    }
}
