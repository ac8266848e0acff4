/*
 * Turns one MGF ion block into a MutableMs2Experiment. parse first scans for BEGIN IONS, then
 * reads lines into local variables and one MutableMs2Spectrum until END IONS, and only after the
 * block is closed builds the experiment, choosing the ion type and whether the peaks form an MS1
 * or an MS/MS spectrum. parseCharge turns the CHARGE notation into a signed integer.
 */
package de.cydaria.bioinf.babelms.mgf;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.ChemistryBase.ms.CollisionEnergy;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Splash;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads Mascot generic format (.mgf): one "BEGIN IONS" ... "END IONS" block per call, null at the
 * end of the input. Fields: PEPMASS (ion mass), CHARGE ("1+", "2-"; with CHARGE=0 the sign of
 * IONMODE), ION (ion type, e.g. [M+H]+), NAME (or TITLE), INCHI, INCHIKEY, SMILES, SPLASH,
 * MSLEVEL (1 or 2, default 2); "N/A" or an empty value counts as missing. All other fields
 * (SPECTRUMID, FILENAME, ...) go into a Map annotation under their name as written. Peak lines
 * are "mass intensity". A malformed block throws an IOException after it was read to its
 * END IONS, so the next call reads the next block.
 */
public class MgfParser implements Parser<MutableMs2Experiment> {

    @Override
    public MutableMs2Experiment parse(BufferedReader reader, URL source) throws IOException {
        String line;
        // skip to the next block
        while ((line = reader.readLine()) != null) {
            if (line.trim().equalsIgnoreCase("BEGIN IONS")) break;
        }
        // No further BEGIN IONS before the end of the input: this is the Parser's end signal.
        if (line == null) return null;
        final MutableMs2Spectrum spectrum = new MutableMs2Spectrum();
        spectrum.setCollisionEnergy(CollisionEnergy.none());
        final Map<String, String> fields = new LinkedHashMap<>();
        String name = null, title = null, inchi = null, inchiKey = null, smiles = null, splash = null, ion = null, ionMode = null;
        double ionMass = 0d;
        int charge = 0, msLevel = 2;
        String error = null;
        while (true) {
            line = reader.readLine();
            if (line == null) {
                // End of input inside a block is an error too, unless an earlier one is already
                // stored.
                if (error == null) error = "missing END IONS";
                break;
            }
            line = line.trim();
            if (line.equalsIgnoreCase("END IONS")) break;
            // Once an error is stored, remaining lines are only scanned for END IONS; comment
            // lines starting with # or ; are ignored.
            if (line.isEmpty() || error != null || line.startsWith("#") || line.startsWith(";")) continue;
            try {
                final int eq = line.indexOf('=');
                // A line is a field only if it has '=' after its first character and does not
                // start with a digit; e.g. "PEPMASS=181.07" is a field, while "85.03 12.5" or
                // "1=2" goes to the peak branch.
                if (eq > 0 && !Character.isDigit(line.charAt(0))) {
                    final String key = line.substring(0, eq).trim();
                    final String value = line.substring(eq + 1).trim();
                    final boolean missing = value.isEmpty() || value.equalsIgnoreCase("N/A");
                    switch (key.toUpperCase(Locale.ROOT)) {
                        case "PEPMASS":
                            // Only the first token counts; a PEPMASS such as "181.07 2300" yields
                            // 181.07.
                            if (!missing) ionMass = Double.parseDouble(value.split("\\s+")[0]);
                            break;
                        case "CHARGE":
                            if (!missing) charge = parseCharge(value.split("\\s+")[0]);
                            break;
                        case "ION":
                            if (!missing) ion = value;
                            break;
                        case "IONMODE":
                            // IONMODE is stored even when missing; a value like N/A later matches
                            // neither pos nor neg and changes nothing.
                            ionMode = value;
                            break;
                        case "NAME":
                            if (!missing) name = value;
                            break;
                        case "TITLE":
                            if (!missing) title = value;
                            break;
                        case "INCHI":
                            if (!missing) inchi = value;
                            break;
                        case "INCHIKEY":
                            if (!missing) inchiKey = value;
                            break;
                        case "SMILES":
                            if (!missing) smiles = value;
                            break;
                        case "SPLASH":
                            if (!missing) splash = value;
                            break;
                        case "MSLEVEL":
                            if (!missing) msLevel = Integer.parseInt(value);
                            break;
                        default:
                            fields.put(key, value);
                    }
                } else {
                    final String[] parts = line.split("\\s+");
                    if (parts.length < 2) throw new IllegalArgumentException("expected 'mass intensity'");
                    spectrum.addPeak(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                }
            } catch (RuntimeException e) {
                error = "malformed line '" + line + "': " + e.getMessage();
            }
        }
        final String compound = name != null ? name : title;
        if (error != null)
            throw new IOException("Cannot parse MGF block " + (compound == null ? "" : compound + " ") + (source == null ? "" : "of " + source + " ") + "(" + error + ")");

        final MutableMs2Experiment exp = new MutableMs2Experiment();
        exp.setSource(source);
        exp.setName(compound);
        exp.setIonMass(ionMass);
        // IONMODE only fills in a sign when CHARGE is absent or 0; e.g. CHARGE missing with
        // IONMODE=Positive gives +1, while CHARGE=2- keeps -2.
        if (charge == 0 && ionMode != null) {
            if (ionMode.toLowerCase(Locale.ROOT).startsWith("pos")) charge = 1;
            else if (ionMode.toLowerCase(Locale.ROOT).startsWith("neg")) charge = -1;
        }
        final PrecursorIonType ionType;
        // An explicit ION field takes precedence; without it a nonzero charge gives an unknown ion
        // type of that charge, and with neither the type stays null.
        if (ion != null) ionType = PrecursorIonType.getPrecursorIonType(ion);
        else ionType = charge != 0 ? PrecursorIonType.unknown(charge) : null;
        exp.setPrecursorIonType(ionType);
        // With MSLEVEL=1 the peaks go in as an MS1 copy and the MS/MS-only settings below are
        // skipped.
        if (msLevel == 1) {
            exp.getMs1Spectra().add(new SimpleSpectrum(spectrum));
        } else {
            spectrum.setMsLevel(msLevel);
            // The MS/MS spectrum takes PEPMASS as its precursor m/z and, when known, the
            // ionization of the ion type.
            spectrum.setPrecursorMz(ionMass);
            if (ionType != null) spectrum.setIonization(ionType.getIonization());
            exp.getMs2Spectra().add(spectrum);
        }
        if (inchi != null || inchiKey != null) exp.setAnnotation(InChI.class, new InChI(inchiKey, inchi));
        if (smiles != null) exp.setAnnotation(Smiles.class, new Smiles(smiles));
        if (splash != null) exp.setAnnotation(Splash.class, new Splash(splash));
        if (!fields.isEmpty()) exp.setAnnotation(Map.class, fields);
        return exp;
    }

    /**
     * "1+", "2-", "+1", "-1" or "1"
     */
    private static int parseCharge(String value) {
        final String v = value.trim();
        // A trailing sign wins over a leading one: "2-" gives -2 and "+1" gives 1, while a bare
        // number such as "3" is read as positive 3.
        if (v.endsWith("+")) return Integer.parseInt(v.substring(0, v.length() - 1));
        if (v.endsWith("-")) return -Integer.parseInt(v.substring(0, v.length() - 1));
        return Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
    }
}
