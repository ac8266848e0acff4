package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * Experiment annotation: the instrument type the spectra were measured on.
 */
public interface MsInstrumentation {

    /**
     * True if the name (case-insensitive) is this instrument's name, description or profile, e.g.
     * "qtof" or "orbitrap".
     */
    boolean isInstrument(String name);

    String description();

    enum Instrument implements MsInstrumentation {
        UNSPECIFIED("Unknown (LCMS)", "default"),
        QTOF("Q-ToF (LCMS)", "qtof"),
        BRUKER_MAXIS("Bruker maXis Q-ToF (LCMS)", "qtof"),
        ORBITRAP("Orbitrap (LCMS)", "orbitrap"),
        FTICR("FTICR (LCMS)", "fticr");

        private final String description;
        private final String profile;

        Instrument(String description, String profile) {
            this.description = description;
            this.profile = profile;
        }

        @Override
        public boolean isInstrument(String name) {
            return name != null && (name.equalsIgnoreCase(name()) || name.equalsIgnoreCase(description) || name.equalsIgnoreCase(profile));
        }

        @Override
        public String description() {
            return description;
        }

        /**
         * The instrument a file names ("qtof", "Orbitrap", "BRUKER_MAXIS", ...); UNSPECIFIED if
         * none matches. Names that fit several instruments give the first of them.
         */
        public static Instrument fromName(String name) {
            for (Instrument i : values()) if (i.isInstrument(name.trim())) return i;
            return UNSPECIFIED;
        }
    }
}
