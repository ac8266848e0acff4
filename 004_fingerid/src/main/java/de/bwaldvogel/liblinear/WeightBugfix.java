package de.bwaldvogel.liblinear;

/**
 * Not part of liblinear: a project helper placed in liblinear's package (next to the served
 * liblinear 2.44 jar, on the class path) because it reads a package-private field of Parameter.
 */
public final class WeightBugfix {

    private WeightBugfix() {
    }

    /**
     * whether no class weights are set on the parameter (checked without copying them)
     */
    public static boolean weightsAreNull(Parameter param) {
        return param.weight == null;
    }
}
