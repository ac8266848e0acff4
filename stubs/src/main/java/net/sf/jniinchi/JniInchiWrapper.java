/*
 * Stand-in for net.sf.jniinchi.JniInchiWrapper of the JNI-InChI library. It delegates to JNA-InChI
 * (io.github.dan2097:jna-inchi, the InChI binding CDK 2.12 uses), whose natives cover x86-64 and
 * aarch64.
 */
package net.sf.jniinchi;

import io.github.dan2097.jnainchi.InchiKeyOutput;
import io.github.dan2097.jnainchi.JnaInchi;

public class JniInchiWrapper {

    private JniInchiWrapper() {
    }

    /**
     * computes the InChIKey of the given InChI
     */
    public static JniInchiOutputKey getInchiKey(String inchi) throws JniInchiException {
        final InchiKeyOutput out;
        try {
            out = JnaInchi.inchiToInchiKey(inchi);
        } catch (LinkageError | RuntimeException e) {
            throw new JniInchiException("InChI library failed: " + e.getMessage(), e);
        }
        final INCHI_KEY status = INCHI_KEY.valueOf(out.getStatus().name());
        return new JniInchiOutputKey(status, status == INCHI_KEY.OK ? out.getInchiKey() : null);
    }
}
