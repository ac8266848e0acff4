/*
 * Pairs a hardness value with an int index; the constructor takes hardness first.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

class Hardness_Index_Tupel{
    int index;
    double hardness;

    public Hardness_Index_Tupel(double hardness,int index){
        this.index=index;
        this.hardness=hardness;
    }
}
