/*
 * getBitFingerprint writes the structure as SMILES, runObabel feeds it to the program and returns
 * its standard output, and parseHex turns that text into a BitSet of SIZE bits. The program runs
 * once per structure, with its output and error streams drained on separate threads and a time
 * limit on the wait. Failures are reported as CDKException, from start-up and timeouts to non-zero
 * exit codes and unexpected output. Count and raw fingerprints are not offered.
 */
package de.cydaria.bioinf.fingerid.fingerprints;

import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.AbstractFingerprinter;
import org.openscience.cdk.fingerprint.BitSetFingerprint;
import org.openscience.cdk.fingerprint.IBitFingerprint;
import org.openscience.cdk.fingerprint.ICountFingerprint;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * OpenBabel's FP3 fingerprint (55 SMARTS patterns of OpenBabel's patterns.txt), computed by the
 * OpenBabel program: the structure is passed as SMILES to {@code obabel -ismi -ofpt -xfFP3 -xh}
 * and the printed hex words are read back. The program is taken from the system property
 * "openbabel.obabel", else "obabel" on the PATH.
 */
public class OpenBabelFingerprinter extends AbstractFingerprinter implements IFingerprinter {

    /**
     * parseHex rejects any set bit at or beyond this size.
     */
    private static final int SIZE = CdkFingerprintVersion.USED_FINGERPRINTS.OPENBABEL.length;
    /**
     * Upper bound on one obabel run; the process is killed after it.
     */
    private static final long TIMEOUT_SECONDS = 60;

    private final String obabel;

    public OpenBabelFingerprinter() {
        this(System.getProperty("openbabel.obabel", "obabel"));
    }

    public OpenBabelFingerprinter(String obabel) {
        this.obabel = obabel;
    }

    @Override
    public IBitFingerprint getBitFingerprint(IAtomContainer container) throws CDKException {
        // A structure CDK cannot write as SMILES fails here with a CDKException, before obabel
        // runs.
        final String smiles = new SmilesGenerator(SmiFlavor.Default).create(container);
        return new BitSetFingerprint(parseHex(runObabel(smiles)));
    }

    /**
     * the output of fpt format with -xh: a title line, then 32-bit hex words, the word of the
     * highest bits first
     */
    static BitSet parseHex(String output) throws CDKException {
        final List<String> words = new ArrayList<>();
        // Words are only taken after the first title line starting with '>'; anything before it is
        // ignored.
        boolean title = false;
        for (String line : output.split("\n")) {
            line = line.trim();
            if (line.startsWith(">")) {
                title = true;
                continue;
            }
            if (!title || line.isEmpty()) continue;
            for (String w : line.split("\\s+")) {
                // Each token must be one to eight hex digits, so it fits in 32 bits; anything else
                // aborts with the full output.
                if (!w.matches("[0-9a-fA-F]{1,8}")) throw new CDKException("unexpected OpenBabel output: " + output);
                words.add(w);
            }
        }
        if (!title || words.isEmpty()) throw new CDKException("OpenBabel computed no fingerprint: " + output.trim());
        final BitSet bits = new BitSet(SIZE);
        for (int w = 0; w < words.size(); ++w) {
            // Words are read from the last one back, so word w holds bits 32w to 32w+31. For the
            // words "00000001 00000005", the last word gives bits 0 and 2 and the first gives bit
            // 32. parseLong keeps eight-digit words above the int range positive.
            final long value = Long.parseLong(words.get(words.size() - 1 - w), 16);
            for (int b = 0; b < 32; ++b)
                if ((value & (1L << b)) != 0) {
                    final int index = w * 32 + b;
                    if (index >= SIZE) throw new CDKException("OpenBabel set bit " + index + " of a " + SIZE + " bit fingerprint");
                    bits.set(index);
                }
        }
        return bits;
    }

    private String runObabel(String smiles) throws CDKException {
        final ProcessBuilder pb = new ProcessBuilder(obabel, "-ismi", "-ofpt", "-xfFP3", "-xh");
        try {
            final Process p = pb.start();
            // Both streams are drained on their own threads, started before the SMILES is written,
            // so obabel cannot stall on a full pipe while this thread writes or waits.
            final FutureTask<String> outTask = new FutureTask<>(() -> readAll(p.getInputStream()));
            final FutureTask<String> errTask = new FutureTask<>(() -> readAll(p.getErrorStream()));
            startReader(outTask);
            startReader(errTask);
            // Closing stdin ends the input, so obabel can finish after the single structure.
            try (OutputStream in = p.getOutputStream()) {
                in.write((smiles + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // The reader threads are daemons, so they cannot keep the JVM alive after the
                // kill.
                p.destroyForcibly();
                throw new CDKException("OpenBabel did not finish within " + TIMEOUT_SECONDS + " s");
            }
            // The process has exited, so its streams reach their end and these gets return.
            final String out = outTask.get();
            final String err = errTask.get();
            // The exit code is checked after both streams are read, so stderr can go into the
            // message.
            if (p.exitValue() != 0) throw new CDKException("OpenBabel failed (exit code " + p.exitValue() + "): " + err.trim());
            // a structure OpenBabel cannot read gives no output but exit code 0
            if (out.trim().isEmpty()) throw new CDKException("OpenBabel computed no fingerprint for '" + smiles + "': " + err.trim());
            return out;
        } catch (IOException e) {
            throw new CDKException("cannot run OpenBabel ('" + obabel + "'): " + e.getMessage(), e);
        } catch (ExecutionException e) {
            // A failure inside readAll arrives wrapped; its cause is rethrown.
            throw new CDKException("cannot read OpenBabel output: " + e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers before reporting.
            Thread.currentThread().interrupt();
            throw new CDKException("interrupted while waiting for OpenBabel", e);
        }
    }

    private static void startReader(FutureTask<String> task) {
        final Thread t = new Thread(task, "obabel-reader");
        t.setDaemon(true);
        t.start();
    }

    private static String readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads to the end of the stream and decodes the bytes as UTF-8.
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Override
    public ICountFingerprint getCountFingerprint(IAtomContainer container) throws CDKException {
        throw new UnsupportedOperationException("OpenBabel FP3 is a binary fingerprint");
    }

    @Override
    public Map<String, Integer> getRawFingerprint(IAtomContainer container) throws CDKException {
        throw new UnsupportedOperationException("OpenBabel FP3 is a binary fingerprint");
    }

    @Override
    public int getSize() {
        return SIZE;
    }
}
