package de.cydaria.bioinf.ChemistryBase.chem.utils;

import de.cydaria.bioinf.ChemistryBase.chem.Element;

/**
 * Called by {@link de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula#visit} once for each
 * element of a formula with its amount.
 */
public interface FormulaVisitor<T> {

    T visit(Element element, int amount);

}
