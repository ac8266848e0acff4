package de.cydaria.bioinf.sirius.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Finds the program's files: on the class path first (the files shipped with the program), then
 * relative to the working directory.
 */
public final class Utils {

    private Utils() {
    }

    /** The URL of the named file, or null if there is none. */
    public static URL getFileUrl(String name) {
        if (name == null) {
            return null;
        }
        String path = name.startsWith("/") ? name.substring(1) : name;
        URL url = Utils.class.getClassLoader().getResource(path);
        if (url != null) {
            return url;
        }
        File file = new File(name);
        if (file.exists()) {
            try {
                return file.toURI().toURL();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** The URL of a resource (e.g. an icon path from the configuration); fails if it is missing. */
    public static URL getResourceUrl(String path) throws IOException {
        URL url = getFileUrl(path);
        if (url == null) {
            throw new IOException("Couldn't find resource " + path);
        }
        return url;
    }
}
