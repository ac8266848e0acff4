/*
 * Stand-in for net.sf.jniinchi.JniInchiException of the JNI-InChI library: thrown when the InChI
 * library cannot be used (here: JNA-InChI fails to load or to run).
 */
package net.sf.jniinchi;

public class JniInchiException extends Exception {

    public JniInchiException(String message) {
        super(message);
    }

    public JniInchiException(String message, Throwable cause) {
        super(message, cause);
    }
}
