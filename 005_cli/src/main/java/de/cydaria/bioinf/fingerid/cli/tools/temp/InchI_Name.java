package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;

class InchI_Name {

    //only for storing an InChI and its corresponding name


    private InChI inchi;
    private String name;

    /**
     * There are no setters, so the pair stays fixed after construction.
     */
    public InchI_Name(InChI inchi, String name){
        this.inchi=inchi;
        this.name=name;
    }

    public String getName(){
        return this.name;
    }

    public InChI getInchi(){
        return this.inchi;
    }
}
