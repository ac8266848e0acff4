/*
 * Builds the displayed program name and version string from configuration values and caches the
 * version after its first computation.
 */
package de.cydaria.bioinf.sirius;

public class ApplicationHeader
{

    private static String defaultApplicationVersionMajor = "0";
    private static String defaultApplicationVersionMinor = "1";
    private static String defaultApplicationVersionPatch = "0";

    protected static String fullVersion = null;

    public static String getProgramName()
    {
        return "The PLUMS Software " + getFullVersion();
    }

    public static String getFullVersion()
    {
        // Computed once; later calls return the cached string even if the configuration changes
        // afterwards.
        if (fullVersion == null)
        {
            String versionMajor = AbstractComponentManager.getConfiguration().getString("ApplicationVersionMajor");

            // A configured part containing '@' is replaced by its default, so if all three parts
            // contain it the result is 0.1.
            if (versionMajor.contains("@"))
            {
                versionMajor = defaultApplicationVersionMajor;
            }

            String versionMinor = AbstractComponentManager.getConfiguration().getString("ApplicationVersionMinor");

            if (versionMinor.contains("@"))
            {
                versionMinor = defaultApplicationVersionMinor;
            }

            String versionPatch = AbstractComponentManager.getConfiguration().getString("ApplicationVersionPatch");

            if (versionPatch.contains("@"))
            {
                versionPatch = defaultApplicationVersionPatch;
            }

            // The patch part is appended only when it is not "0": major 2, minor 3, patch 0 gives
            // 2.3, while patch 1 gives 2.3.1.
            fullVersion = versionMajor + "." + versionMinor;

            if (!"0".equals(versionPatch))
            {
                fullVersion += "." + versionPatch;
            }
        }

        return fullVersion;
    }

    public static String getWebSite()
    {
        return AbstractComponentManager.getConfiguration().getString("ApplicationWebSite");
    }
}
