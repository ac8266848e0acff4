/*
 * For each configured compound, computes PubChem and MACCS fingerprints from its 2D InChI, copies
 * them into their own blocks of one complete CDK fingerprint vector, and writes that vector as a
 * .fpt file in the fingerprint directory. Every position outside those two blocks stays false. The
 * molecule is parsed separately for each fingerprint type and prepared differently: only the
 * PubChem copy gets explicit hydrogens and SMARTS preparation with true. After the last compound,
 * a mask over all written vectors goes to fingerprints.mask. A CDKException at any compound ends
 * the run as an IOException.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.smarts.SmartsMatchers;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class FixPubchemFingerprinter implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // The complete version sets the length of every output vector and the offsets of the
        // PubChem and MACCS blocks inside it.
        final CdkFingerprintVersion version = CdkFingerprintVersion.getComplete();
        try {
            // Each fingerprinter is built for one fingerprint type, so the boolean arrays it
            // returns are indexed from 0 within that type's block.
            final Fingerprinter fingerprinter = Fingerprinter.getFor(new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM));
            final Fingerprinter maccsFingerprinter = Fingerprinter.getFor(new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS));
            // Keeps every vector in config order so the mask at the end covers all compounds.
            final List<boolean[]> fingerprints = new ArrayList<>();

            for (Compound c : config.getCompounds()) {
                final boolean[] fp = new boolean[version.size()];
                IAtomContainer molecule = fingerprinter.convertInchi2Mol(c.getInchi().in2D);
                AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule);
                SmartsMatchers.prepare(molecule, true);
                Aromaticity.cdkLegacy().apply(molecule);
                // Explicit hydrogens are added only for the PubChem computation; the MACCS step
                // reparses the InChI and skips this.
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(molecule);
                // PUBCHEM
                boolean[] pubchem = fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(molecule));
                // clear the first 115 PubChem bits
                for (int j=0; j <= 114; ++j) {
                    pubchem[j]=false;
                }
                // MACCS
                molecule = fingerprinter.convertInchi2Mol(c.getInchi().in2D);
                AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule);
                // SMARTS preparation takes false here, unlike the true used for the PubChem
                // molecule.
                SmartsMatchers.prepare(molecule, false);
                Aromaticity.cdkLegacy().apply(molecule);
                boolean[] maccs = maccsFingerprinter.fingerprintsToBooleans(maccsFingerprinter.computeFingerprints(molecule));

                // The file is named from the tree file name passed through CliUtils.removeExtName,
                // with .fpt appended.
                final File target = new File(config.fingerprintDir(), CliUtils.removeExtName(c.getTreeFile()) + ".fpt");
                // Copies pubchem[k] to fp[offset + k] for k from 0 to PUBCHEM.length - 1; with
                // offset 10, fp[10] gets pubchem[0].
                int offset = version.getOffsetFor(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM);
                int n = offset + CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM.length;
                int k = 0;
                while (offset < n) {
                    fp[offset++] = pubchem[k++];
                }

                // Same copy for MACCS; k is reset to 0 below because maccs is indexed from its own
                // start.
                offset = version.getOffsetFor(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);
                n = offset + CdkFingerprintVersion.USED_FINGERPRINTS.MACCS.length;

                k=0;
                while (offset < n) {
                    fp[offset++] = maccs[k++];
                }
                try (BufferedWriter bw = FileUtils.getWriter(target)) {
                    // The whole complete-version vector is written as a one-zero string, including
                    // the false positions of other fingerprint types.
                    bw.write(new BooleanFingerprint(version, fp).toOneZeroString());
                }
                fingerprints.add(fp);
            }

            // Built from every per-compound vector; with no compounds the array is empty.
            final Mask m = Mask.compute(fingerprints.toArray(new boolean[fingerprints.size()][]), 1);
            try (BufferedWriter bw = FileUtils.getWriter(new File(config.fingerprintDir(), "fingerprints.mask"))) {
                bw.write(m.toString());
            }
        } catch (CDKException e) {
            // Earlier .fpt files stay written, but no mask file is produced once a compound fails.
            throw new IOException(e);
        }


    }


    @Override
    public String getName() {
        // Name under which this tool is selected on the command line.
        return "fix-pubchem";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
