/*
 * Plays a calls file against DartSide line by line, printing the output of each line to stdout and
 * then clearing it. A line is a method name with optional JSON arguments, or !grant or !deny to
 * answer the permission dialog; blank lines are skipped. Log messages also go to stdout.
 */
package com.belvotia;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The start (see README): plays the calls file named by -Dcalls and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        DartSide dart = new DartSide();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The line is split at the first run of whitespace, so the JSON arguments may
            // themselves contain spaces.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("!grant") || words[0].equals("!deny")) {
                dart.answerDialog(words[0].equals("!grant"));
            } else {
                dart.call(words[0], words.length > 1 ? new JSONObject(words[1]) : null);
            }
            dart.output.forEach(System.out::println);
            dart.output.clear();
        }
        // Tearing down the activity at the end runs its onDestroy as on exit.
        dart.controller.pause().stop().destroy();
    }
}
