/*
 * Shares the electron mass, in atomic mass units, as one constant.
 */
package de.cydaria.bioinf.sirius;

public interface BioChemicalConstants
{
    Double ELECTRON_MASS_AMU = new Double(0.00054858);
}
