/*
 * Stand-in for net.sf.jniinchi.JniInchiOutputKey of the JNI-InChI library: the InChIKey computed
 * from an InChI together with the return status.
 */
package net.sf.jniinchi;

public class JniInchiOutputKey {

    private final INCHI_KEY retStatus;
    private final String key;

    public JniInchiOutputKey(INCHI_KEY retStatus, String key) {
        this.retStatus = retStatus;
        this.key = key;
    }

    public INCHI_KEY getReturnStatus() {
        return retStatus;
    }

    /**
     * the 27-character InChIKey, or null if the status is not OK
     */
    public String getKey() {
        return key;
    }
}
