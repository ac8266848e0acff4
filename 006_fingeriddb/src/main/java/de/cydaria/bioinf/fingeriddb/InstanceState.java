/*
 * Three job stages whose numeric ids match their declaration order.
 */
package de.cydaria.bioinf.fingeriddb;

public enum InstanceState {
    INITIAL(0), COMPUTE_TREE(1), PREDICT_FINGERPRINT(2);

    public final int id;

    /**
     * Indexes values() directly, so it relies on each id equalling its ordinal; an id outside 0 to
     * 2 throws ArrayIndexOutOfBoundsException.
     */
    public static InstanceState withId(int id) {
        return InstanceState.values()[id];
    }

    InstanceState(int id) {
        this.id = id;
    }
}
