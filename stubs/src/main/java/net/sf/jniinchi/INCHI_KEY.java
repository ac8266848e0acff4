/*
 * Stand-in for net.sf.jniinchi.INCHI_KEY of the JNI-InChI library (only x86 natives were ever
 * published). Return codes of the InChIKey computation, mapped from JNA-InChI's InchiKeyStatus.
 */
package net.sf.jniinchi;

public enum INCHI_KEY {
    OK, UNKNOWN_ERROR, EMPTY_INPUT, INVALID_INCHI_PREFIX, NOT_ENOUGH_MEMORY, INVALID_INCHI, INVALID_STD_INCHI
}
