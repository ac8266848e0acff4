/*
 * Bundles a compound's name and InChI with its tree, spectra and fingerprint files; the
 * constructor leaves the fingerprint, spectrum, tree and precursor fields unset.
 */
package de.cydaria.bioinf.fingerid.cli;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

import java.io.File;

public class Compound implements Comparable<Compound>{


    protected InChI inchi;
    protected String name;
    protected File treeFile;
    protected File spectraFile;
    protected File fingerprintFile;
    protected boolean[] fingerprint;
    protected SimpleSpectrum spectrum;
    protected FTree tree;
    protected double precursor;

    public Compound(String name, InChI inchi, File treeFile, File spectraFile, File fingerprintFile) {
        this.inchi = inchi;
        this.treeFile = treeFile;
        this.spectraFile = spectraFile;
        this.fingerprintFile = fingerprintFile;
        this.name = name;
    }

    public InChI getInchi() {
        return inchi;
    }

    public File getTreeFile() {
        return treeFile;
    }

    public File getSpectraFile() {
        return spectraFile;
    }

    public String getName() {
        return name;
    }


    /**
     * Orders compounds by name alone, lexicographically, so two compounds with equal names compare
     * as 0 even if their InChIs differ.
     */
    @Override
    public int compareTo(Compound o) {
        return name.compareTo(o.name);
    }
}
