/*
 * Wraps a map from 2D InChIKey to Compound for membership tests, lookups and iteration. The map is
 * kept as passed, so later changes to it show through.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubChemCompoundSet implements Iterable<Compound> {

    private final Logger Log = LoggerFactory.getLogger(PubChemCompoundSet.class);
    private final Map<String, Compound> inchikeyToCompound;

    public PubChemCompoundSet(Map<String, Compound> inchikeyToCompound) {
        this.inchikeyToCompound = inchikeyToCompound;
    }

    public boolean containsInChIKey2D(String inchiKey2D){
        return inchikeyToCompound.containsKey(inchiKey2D);
    }

    /**
     * Returns null when the key is absent; otherwise it decodes the compound's compressed SMILES.
     * getInchiFromInChIKey2D works the same way for the InChI.
     */
    public String getSmilesFromInChIKey2D(String inchiKey2D) {
        Compound compound = inchikeyToCompound.get(inchiKey2D);
        if (compound == null){return null;}
        return compound.getSmiles();
    }

    public String getInchiFromInChIKey2D(String inchiKey2D) {
        Compound compound = inchikeyToCompound.get(inchiKey2D);
        if (compound == null){return null;}
        return compound.getInchi();
    }

    public Compound getCompoundFromInChIKey2D(String inchiKey2D) {
        Compound compound = inchikeyToCompound.get(inchiKey2D);
        if (compound == null){return null;}
        return compound;
    }

    /**
     * Iterates the map's values, so the order is whatever the supplied map gives.
     */
    @Override
    @NotNull
    public Iterator<Compound> iterator() {
        return this.inchikeyToCompound.values().iterator();
    }
}
