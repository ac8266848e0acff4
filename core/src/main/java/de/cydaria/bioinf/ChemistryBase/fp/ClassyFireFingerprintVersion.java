package de.cydaria.bioinf.ChemistryBase.fp;

import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One bit per compound class of the ChemOnt ontology (ClassyFire), in the order of the class file.
 */
public class ClassyFireFingerprintVersion extends FingerprintVersion {

    private final ClassyfireProperty[] properties;

    public ClassyFireFingerprintVersion(ClassyfireProperty[] properties) {
        this.properties = properties.clone();
    }

    /**
     * Reads a class list (gzipped if the name ends with .gz): one class per line with the
     * tab-separated columns chemont identifier ("CHEMONTID:0000002" or 2), name, parent identifier
     * (empty for the root) and description. A first line that does not start with an identifier
     * is a header and skipped.
     */
    public static ClassyFireFingerprintVersion loadClassyfire(File file) throws IOException {
        final List<ClassyfireProperty> props = new ArrayList<>();
        try (BufferedReader br = FileUtils.getReader(file)) {
            String line;
            boolean first = true;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty()) continue;
                final String[] cols = line.split("\t", -1);
                if (first) {
                    first = false;
                    if (parseId(cols[0]) == null) continue;
                }
                if (cols.length < 3) throw new IOException("expected at least 3 columns in line: " + line);
                final Integer id = parseId(cols[0]);
                final Integer parent = cols[2].isEmpty() ? Integer.valueOf(-1) : parseId(cols[2]);
                if (id == null || parent == null) throw new IOException("malformed chemont identifier in line: " + line);
                props.add(new ClassyfireProperty(id, cols[1], cols.length > 3 ? cols[3] : "", parent));
            }
        }
        return new ClassyFireFingerprintVersion(props.toArray(new ClassyfireProperty[props.size()]));
    }

    private static Integer parseId(String s) {
        s = s.trim();
        if (s.startsWith("CHEMONTID:")) s = s.substring("CHEMONTID:".length());
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int size() {
        return properties.length;
    }

    @Override
    public ClassyfireProperty getMolecularProperty(int index) {
        return properties[index];
    }

    @Override
    public boolean compatible(FingerprintVersion fv) {
        if (fv == this) return true;
        if (!(fv instanceof ClassyFireFingerprintVersion)) return false;
        final ClassyfireProperty[] other = ((ClassyFireFingerprintVersion) fv).properties;
        if (other.length != properties.length) return false;
        for (int k = 0; k < other.length; ++k)
            if (other[k].getChemontIdentifier() != properties[k].getChemontIdentifier()) return false;
        return true;
    }
}
