/*
 * Keeps a shared Properties object in step with one file. The constructor loads it once. run()
 * then watches the file's directory, loads again to catch edits made before watching began, and
 * polls every 100 ms, reloading when an event names the file or events were lost. stopThread sets
 * a volatile flag, which the loop checks after each poll.
 */
package de.cydaria.bioinf.ChemistryBase.properties;

import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A thread that loads a properties file into a {@link Properties} object when it is made, when it
 * starts and again each time the file is changed, until {@link #stopThread()}. Keys missing from the file keep
 * their values.
 */
public class PropertyFileWatcher extends Thread {

    private final Path file;
    private final Properties properties;
    private volatile boolean stop = false;

    public PropertyFileWatcher(Path file, Properties properties) {
        super("PropertyFileWatcher " + file.getFileName());
        setDaemon(true);
        // The absolute path gives run() a non-null parent directory to watch, even for a bare file
        // name.
        this.file = file.toAbsolutePath();
        this.properties = properties;
        reload();
    }

    public Path getFile() {
        return file;
    }

    @Override
    public void run() {
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            // A WatchService registers directories, not files; ENTRY_CREATE also catches the file
            // being deleted and written anew.
            file.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            reload();
            while (!stop) {
                final WatchKey key = watcher.poll(100, TimeUnit.MILLISECONDS);
                if (key == null) continue;
                boolean changed = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW means events were dropped, so the file may have changed unseen; it
                    // is treated as a change.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW || file.getFileName().equals(event.context())) changed = true;
                }
                // Without reset the key reports no further events and the watcher would go silent.
                key.reset();
                if (changed) reload();
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // stopped
        } catch (IOException e) {
            LoggerFactory.getLogger(PropertyFileWatcher.class).error("Could not watch properties file " + file, e);
        }
    }

    private void reload() {
        // A missing or unreadable file is skipped without a log, and the current values stay.
        if (!Files.isReadable(file)) return;
        final Properties loaded = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            loaded.load(r);
        } catch (IOException e) {
            LoggerFactory.getLogger(PropertyFileWatcher.class).error("Could not reload properties file " + file, e);
            return;
        }
        // Merging only after a complete load keeps a failed or partial read out of the shared
        // properties.
        properties.putAll(loaded);
        LoggerFactory.getLogger(PropertyFileWatcher.class).info("Properties reloaded from " + file);
    }

    public void stopThread() {
        stop = true;
    }
}
