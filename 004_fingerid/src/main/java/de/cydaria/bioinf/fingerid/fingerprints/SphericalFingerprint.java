package de.cydaria.bioinf.fingerid.fingerprints;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.AbstractFingerprinter;
import org.openscience.cdk.fingerprint.BitSetFingerprint;
import org.openscience.cdk.fingerprint.IBitFingerprint;
import org.openscience.cdk.fingerprint.ICountFingerprint;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One bit per sphere: a sphere is the substructure of all atoms at most r bonds away from some
 * atom (with the bonds between them), written as canonical aromatic SMILES. A structure has the
 * bit of a sphere if one of its atoms has exactly that sphere.
 */
public class SphericalFingerprint extends AbstractFingerprinter implements IFingerprinter {

    /**
     * file the sphere selection of the training tool is written to; read by the no-argument
     * constructor
     */
    public static final String SPHERES_FILE = "spheres.txt";

    public static class Sphere {
        private final int radius;
        private final String smiles;

        public Sphere(int radius, String smiles) {
            this.radius = radius;
            this.smiles = smiles;
        }

        /**
         * parses the form of {@link #toString()}: radius, a colon and the SMILES, e.g. "1:C(C)=O"
         */
        public static Sphere fromString(String s) {
            final int colon = s.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("not a sphere: '" + s + "'");
            return new Sphere(Integer.parseInt(s.substring(0, colon).trim()), s.substring(colon + 1).trim());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Sphere && ((Sphere) o).radius == radius && ((Sphere) o).smiles.equals(smiles);
        }

        @Override
        public int hashCode() {
            return 31 * radius + smiles.hashCode();
        }

        @Override
        public String toString() {
            return radius + ":" + smiles;
        }
    }

    private final Sphere[] spheres;

    /**
     * the spheres listed in {@link #SPHERES_FILE} of the working directory (one per line)
     */
    public SphericalFingerprint() {
        this(readSpheres(new File(SPHERES_FILE)));
    }

    public SphericalFingerprint(Sphere[] spheres) {
        this.spheres = spheres.clone();
    }

    private static Sphere[] readSpheres(File file) {
        try {
            final List<Sphere> list = new ArrayList<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                if (!line.trim().isEmpty()) list.add(Sphere.fromString(line.split("\t")[0]));
            return list.toArray(new Sphere[list.size()]);
        } catch (IOException e) {
            throw new RuntimeException("cannot read spheres from " + file.getAbsolutePath(), e);
        }
    }

    /**
     * the sphere of every atom of the structure with the given radius (one per atom, so spheres
     * may repeat)
     */
    public static List<Sphere> generateAllSpheresFrom(IAtomContainer molecule, int radius) throws CDKException {
        final IAtomContainer mol = Structures.prepare(molecule);
        final SmilesGenerator gen = new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols);
        final List<Sphere> result = new ArrayList<>(mol.getAtomCount());
        for (IAtom center : mol.atoms()) {
            final Set<IAtom> atoms = new HashSet<>();
            atoms.add(center);
            Set<IAtom> layer = atoms;
            for (int r = 0; r < radius; ++r) {
                final Set<IAtom> next = new HashSet<>();
                for (IAtom a : layer)
                    for (IAtom b : mol.getConnectedAtomsList(a))
                        if (!atoms.contains(b)) next.add(b);
                atoms.addAll(next);
                layer = next;
            }
            result.add(new Sphere(radius, gen.create(AtomContainerManipulator.extractSubstructure(mol, atoms))));
        }
        return result;
    }

    public Sphere[] getSpheres() {
        return spheres.clone();
    }

    /**
     * the radii of the spheres, ascending
     */
    public int[] getRadius() {
        final TreeSet<Integer> radii = new TreeSet<>();
        for (Sphere s : spheres) radii.add(s.radius);
        return radii.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public IBitFingerprint getBitFingerprint(IAtomContainer container) throws CDKException {
        final BitSetFingerprint bits = new BitSetFingerprint(spheres.length);
        final Set<Sphere> present = new HashSet<>();
        for (int r : getRadius()) present.addAll(generateAllSpheresFrom(container, r));
        for (int k = 0; k < spheres.length; ++k)
            if (present.contains(spheres[k])) bits.set(k);
        return bits;
    }

    @Override
    public ICountFingerprint getCountFingerprint(IAtomContainer container) throws CDKException {
        throw new UnsupportedOperationException("spherical fingerprints are binary");
    }

    @Override
    public Map<String, Integer> getRawFingerprint(IAtomContainer container) throws CDKException {
        throw new UnsupportedOperationException("spherical fingerprints are binary");
    }

    @Override
    public int getSize() {
        return spheres.length;
    }
}
