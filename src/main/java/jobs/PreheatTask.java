package jobs;

import com.belvotia.MainActivity;

/**
 * The preheat that the Dart side asks for, run on its own thread.
 */
public final class PreheatTask implements Runnable {
    private final String workDir;
    private final String libraryPath;

    public PreheatTask(String workDir, String libraryPath) {
        this.workDir = workDir;
        this.libraryPath = libraryPath;
    }

    @Override
    public void run() {
        MainActivity.preheatFromFlutter(workDir, libraryPath);
    }
}
