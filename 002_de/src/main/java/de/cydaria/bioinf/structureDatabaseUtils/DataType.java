/*
 * Type tag of an IntStringBool, naming which boxed type its value field holds.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

public enum DataType {
    Int, Boolean, String
}
