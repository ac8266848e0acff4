/*
 * A checked exception for a desktop layout that cannot be located, opened or read; it carries the
 * underlying cause when there is one.
 */
package de.cydaria.bioinf.sirius.ui.docking;

public class InvalidDesktopConfigurationException extends Exception {
    public InvalidDesktopConfigurationException(String message){
        super(message);
    }

    public InvalidDesktopConfigurationException(String message, Exception e) {
        super(message, e);
    }
}
