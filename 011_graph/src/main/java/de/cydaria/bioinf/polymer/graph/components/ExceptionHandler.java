package de.cydaria.bioinf.polymer.graph.components;

/**
 * Receives failures of work done later on the event thread, e.g. Graph.snapShot.
 */
public interface ExceptionHandler {

	void handle(Throwable e);
}
