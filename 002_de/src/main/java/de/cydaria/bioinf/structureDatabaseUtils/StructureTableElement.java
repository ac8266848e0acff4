/*
 * Holds one structure's InChI, molecular formula, SMILES and name in package-private final fields
 * with no accessors, so code in this package reads the fields directly.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;

public class StructureTableElement{
    final InChI inChI;
    final MolecularFormula formula;
    final Smiles smiles;
    final String name;

    public StructureTableElement(InChI inChI, MolecularFormula formula, Smiles smiles, String name) {
        this.inChI = inChI;
        this.formula = formula;
        this.smiles = smiles;
        this.name = name;
    }

}
