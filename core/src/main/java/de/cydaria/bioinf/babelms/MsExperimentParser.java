package de.cydaria.bioinf.babelms;

import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.babelms.mgf.MgfParser;
import de.cydaria.bioinf.babelms.ms.JenaMsParser;

import java.io.File;
import java.util.Locale;

/**
 * Chooses the parser for an experiment file by its extension: ".ms" or ".mgf".
 */
public class MsExperimentParser {

    /**
     * The parser for this file, or null if its extension is not known.
     */
    public GenericParser<Ms2Experiment> getParser(File file) {
        final String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".ms")) return new GenericParser<>(new JenaMsParser());
        if (name.endsWith(".mgf")) return new GenericParser<>(new MgfParser());
        return null;
    }
}
