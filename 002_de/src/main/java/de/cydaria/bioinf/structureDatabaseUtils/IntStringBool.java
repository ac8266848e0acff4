/*
 * Holds one value of int, boolean or String type together with a DataType tag naming which one it
 * is.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

public class IntStringBool {
    public final DataType type;
    /**
     * Boxed Integer, Boolean or String matching type; readers cast according to the tag.
     */
    public final Object value;

    public IntStringBool(int number){
        this.value = new Integer(number);
        this.type = DataType.Int;
    }

    public IntStringBool(boolean number){
        this.value = new Boolean(number);
        this.type = DataType.Boolean;
    }

    public IntStringBool(String number){
        this.value = number;
        this.type = DataType.String;
    }

}
