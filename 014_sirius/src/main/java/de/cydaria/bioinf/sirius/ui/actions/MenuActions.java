/*
 * Integer constants, numbered zero to four, that identify the top-level menu an action belongs to.
 */
package de.cydaria.bioinf.sirius.ui.actions;

/**
 * Contains identifiers of menu actions
 */
public final class MenuActions {

	public static final int FILE_ACTION = 0;
	public static final int EDIT_ACTION = 1;
	public static final int PROJECT_ACTION = 2;
	public static final int VIEW_ACTION = 3;
	public static final int HELP_ACTION = 4;

}
