/*
 * Checks that PropertyFileWatcher, run as its own thread, loads a properties file into the given
 * Properties object on start and merges later edits into it. Loading happens on the watcher
 * thread, so the test polls with waitFor instead of reading right away. It stops and joins the
 * thread in finally, so a failed assertion leaves no thread running.
 */
package de.cydaria.bioinf.ChemistryBase.properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class PropertyFileWatcherTest {

    @Test
    void loadsTheFileOnStartAndReloadsItWhenChanged(@TempDir Path dir) throws IOException, InterruptedException {
        final Path file = dir.resolve("worker.properties");
        Files.writeString(file, "threads.local=2\n");
        final Properties props = new Properties();
        // This key is set before start and is absent from the file.
        props.setProperty("home", "/somewhere");
        final PropertyFileWatcher watcher = new PropertyFileWatcher(file, props);
        watcher.start();
        try {
            assertTrue(waitFor(props, "threads.local", "2"));
            Files.writeString(file, "threads.local=8\nnumber.local=3\n");
            assertTrue(waitFor(props, "threads.local", "8"));
            assertEquals("3", props.getProperty("number.local"));
            // keys not in the file keep their values
            assertEquals("/somewhere", props.getProperty("home"));
        } finally {
            watcher.stopThread();
            // Waits up to 5 s for the thread to end before checking that it is no longer alive.
            watcher.join(5000);
        }
        assertFalse(watcher.isAlive());
    }

    private static boolean waitFor(Properties props, String key, String value) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s in all.
        for (int i = 0; i < 200; ++i) {
            if (value.equals(props.getProperty(key))) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
