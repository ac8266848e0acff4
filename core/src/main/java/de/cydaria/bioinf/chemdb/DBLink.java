package de.cydaria.bioinf.chemdb;

/**
 * A database in which a structure stands.
 */
public class DBLink {
    public final String name;

    public DBLink(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
