/*
 * Lists three element restrictions, each carrying a fixed integer id that serialization writes and
 * reads back through getById.
 */
package de.cydaria.bioinf.fingeriddb;

public enum ElementRestriction {
    CHNOPS(1), HALOGENS(2), ALL(3);

    private final int id;
    ElementRestriction(int id) {
        this.id = id;
    }

    /**
     * Ids outside 1 to 3 return null rather than throwing, so a caller such as readMsInput can
     * store a null restriction.
     */
    public static ElementRestriction getById(int id) {
        switch(id) {
            case 1:
                return CHNOPS;
            case 2:
                return HALOGENS;
            case 3:
                return ALL;
            default:
                return null;
        }
    }

    public int getId() {
        return id;
    }
}
