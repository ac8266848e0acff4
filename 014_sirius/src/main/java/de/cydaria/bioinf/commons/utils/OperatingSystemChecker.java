package de.cydaria.bioinf.commons.utils;

import java.util.Locale;

/**
 * Tells the operating system the program runs on, from the os.name property.
 */
public final class OperatingSystemChecker {

    private OperatingSystemChecker() {
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOSX() {
        return osName().startsWith("mac os x");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }
}
