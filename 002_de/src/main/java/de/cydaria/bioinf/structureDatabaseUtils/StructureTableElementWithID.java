/*
 * A structure record like StructureTableElement, but with an id that is either an int or a String.
 * The id is held as a tagged IntStringBool, so the typed getters can check which kind was given.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;

public class StructureTableElementWithID {
    final IntStringBool id;
    final InChI inChI;
    final MolecularFormula formula;
    final Smiles smiles;
    final String name;

    /**
     * Private, so every id goes through a public constructor, which sets the IntStringBool tag
     * from the argument's type.
     */
    private StructureTableElementWithID(IntStringBool id,InChI inChI, MolecularFormula formula, Smiles smiles, String name) {
        this.id = id;
        this.inChI = inChI;
        this.formula = formula;
        this.smiles = smiles;
        this.name = name;
    }

    public StructureTableElementWithID(String id, InChI inChI, MolecularFormula formula, Smiles smiles, String name) {
        this(new IntStringBool(id), inChI, formula, smiles,name);
    }

    public StructureTableElementWithID(int id, InChI inChI, MolecularFormula formula, Smiles smiles, String name) {
        this(new IntStringBool(id), inChI, formula, smiles,name);
    }

    public IntStringBool getId() {
        return id;
    }

    /**
     * Checks the tag before casting: an element built with id 42 returns 42, while one built with
     * a String id throws IllegalStateException. getIdAsString mirrors this.
     */
    public int getIdAsInt() {
        if (id.type != DataType.Int) throw new IllegalStateException("This id is not of type Integer");
        return (Integer) id.value;
    }

    public String getIdAsString() {
        if (id.type != DataType.String) throw new IllegalStateException("This id is not of type String");
        return (String) id.value;
    }

    public InChI getInChI() {
        return inChI;
    }

    public MolecularFormula getFormula() {
        return formula;
    }

    public Smiles getSmiles() {
        return smiles;
    }

    public String getName() {
        return name;
    }
}
