/*
 * Remembers, per file name, an Adler-32 checksum and a modification time, so a tool can skip
 * inputs that have not changed. It saves this record as JSON together with the tool name and its
 * configuration. readOrCreate loads a stored cache or starts an empty one; callers ask needRefresh
 * before processing a file, call refresh afterwards to record its current state, and save
 * everything with writeToFile. The ordered list and the name map share the same FileInfo objects,
 * so timestamps advanced during checks are saved too.
 */
package de.cydaria.bioinf.fingerid.cli;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Cache {

    /**
     * Stored state of one file; needRefresh may move modtime forward when only the timestamp
     * changed.
     */
    private static class FileInfo {
        private String filename;
        private String targetName;
        private long checksum;
        private long modtime;

        public FileInfo(String filename, String targetName, long checksum, long modtime) {
            this.filename = filename;
            this.checksum = checksum;
            this.modtime = modtime;
            this.targetName = targetName;
        }

        public FileInfo(String filename, long checksum, long modtime) {
            this(filename, null, checksum, modtime);
        }

        /**
         * A newer timestamp alone does not force a refresh: the checksum is recomputed, and if it
         * matches, modtime is advanced so the next call does not reread the file. Example: with
         * stored modtime 100 and an unchanged file now stamped 200, this returns false and stores
         * 200.
         */
        public boolean needRefresh(File dir) {
            File file = new File(dir, filename);
            if (!file.exists()) return true;
            if (file.lastModified() > modtime) {
                long c = computeChecksum(file);
                if (c != checksum) {
                    return true;
                } else {
                    modtime = file.lastModified();
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Same rule as the single-directory check, but it also asks for a refresh when the target
         * file in targetDir is missing.
         */
        public boolean needRefresh(File sourceDir, File targetDir) {
            File file = new File(sourceDir, filename);
            File file2 = new File(targetDir, targetName);
            if (!file.exists()) return true;
            if (!file2.exists()) return true;
            if (file.lastModified() > modtime) {
                long c = computeChecksum(file);
                if (c != checksum) {
                    return true;
                } else {
                    modtime = file.lastModified();
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    private Configuration config;
    /**
     * Insertion-ordered entries that writeToFile saves; adding a name twice keeps both entries
     * here, while lookup holds only the last.
     */
    private List<FileInfo> affectedFiles;
    private final HashMap<String, FileInfo> lookup;
    private String tool;

    public Cache(Configuration config, String tool) {
        this.config = config;
        this.tool = tool;
        this.lookup = new HashMap<>();
        this.affectedFiles = new ArrayList<>();
    }

    /**
     * Keys by the bare file name, so files with equal names in different directories share one
     * lookup entry.
     */
    public void addFile(File f, long checksum, long timestamp) {
        final FileInfo fi = new FileInfo(f.getName(), checksum, timestamp);
        affectedFiles.add(
                fi
        );
        lookup.put(f.getName(), fi);

    }

    public void refresh(File f) {
        addFile(f, computeChecksum(f), f.lastModified());
    }

    /**
     * Reads the whole file in 8 KiB chunks through the checksum stream; on an I/O error it prints
     * the trace and returns 0 instead of throwing.
     */
    public static long computeChecksum(File f)  {
        try (
            CheckedInputStream cin = new CheckedInputStream(new FileInputStream(f), new Adler32());
        ){
            // read input
            byte[] bytes = new byte[1<<13];
            int r = 0;
            do {
                r = cin.read(bytes);
            } while (r > 0);
            // get checksum
            return cin.getChecksum().getValue();
        } catch (IOException e) {
            e.printStackTrace();
            return 0l;
        }
    }

    /**
     * An unknown name always needs a refresh; a known one is checked in the file's own parent
     * directory.
     */
    public boolean needRefresh(File target) {
        final FileInfo fi = lookup.get(target.getName());
        return fi == null || fi.needRefresh(target.getParentFile());
    }

    public boolean needRefresh(File dir, String name) {
        final FileInfo fi = lookup.get(name);
        return fi == null || fi.needRefresh(dir);
    }

    /**
     * Any read or parse failure is printed and replaced by a fresh empty cache carrying the given
     * tool name.
     */
    public static Cache readOrCreate(Configuration c, String name, File f) {
        if (f.exists()) {
            try {
                return readFromFile(c, f);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return new Cache(c, name);
    }

    public static Cache readFromFile(Configuration c, File f) throws IOException {
        try (
            BufferedReader r = Files.newBufferedReader(f.toPath(), c.getCharset());
        ) {
            final JSONObject obj = new JSONObject(new JSONTokener(r));

            // The tool name comes from the stored file, and the stored configuration is rebuilt
            // against the caller's root directory.
            final Cache loaded = new Cache(new Configuration(obj.getJSONObject("configuration"), c.getRootDirectory()), obj.getString("tool"));
            final JSONArray jary = obj.getJSONArray("files");
            for (int k=0, n=jary.length(); k < n; ++k) {
                final JSONObject o = jary.getJSONObject(k);
                loaded.addFile(
                        new File(c.getRootDirectory(), o.getString("filename")),
                        o.getLong("checksum"),
                        o.getLong("timestamp")
                );
            }
            return loaded;

        } catch (JSONException e) {
            // Wrapping parse errors as IOException lets readOrCreate fall back to an empty cache.
            throw new IOException(e);
        }
    }


    public void writeToFile(File f) throws IOException {
        final JSONObject object = new JSONObject();
        try (
            BufferedWriter bw = Files.newBufferedWriter(f.toPath(), config.getCharset());
        ){

            object.put("tool", tool);
            final JSONArray jary = new JSONArray();
            for (int k=0; k < affectedFiles.size(); ++k) {
                final JSONObject obj = new JSONObject();
                final FileInfo fi = affectedFiles.get(k);
                obj.put("filename", fi.filename);
                // The modtime written here includes any advance made by needRefresh since loading.
                obj.put("timestamp", fi.modtime);
                obj.put("checksum", fi.checksum);
                jary.put(obj);
            }
            object.put("files", jary);
            object.put("configuration", config.getJson());
            bw.write(object.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }

    }

}
