package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * The SPLASH spectral hash of an experiment's spectra, kept as experiment annotation.
 */
public class Splash {
    private final String splash;

    public Splash(String splash) {
        this.splash = splash;
    }

    public String getSplash() {
        return splash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Splash && ((Splash) o).splash.equals(splash);
    }

    @Override
    public int hashCode() {
        return splash.hashCode();
    }

    @Override
    public String toString() {
        return splash;
    }
}
