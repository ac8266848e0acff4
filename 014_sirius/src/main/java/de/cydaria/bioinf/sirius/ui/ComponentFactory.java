/*
 * Contract for creating a UI component from a string id.
 */
package de.cydaria.bioinf.sirius.ui;

import java.awt.Component;

public interface ComponentFactory {
	public Component createComponent(String id);
}
