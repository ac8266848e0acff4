/*
 * Contract for listing, or counting exactly or roughly, the elemental decompositions of a real
 * mass within a mass error.
 */
package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.domainobjects.Decomposition;

import java.util.List;

public interface RealMassDecomposer {
	public List<Decomposition> getAllDecompositions(double mass, double massError);
	public long getNumberIntegerDecompositions(double mass, double massError);
	public long getApproximateNumberDecompositions(double mass, double massError);
}
