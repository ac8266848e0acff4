package de.cydaria.bioinf.polymer;

/**
 * Copolymer synthesis model: pA[n] is the probability that step n adds building block A, gap the
 * probability that a step adds nothing; B is added with 1 - gap - pA[n] (as in MSFunctions).
 */
public class SynthesisModel {

	private double[] pA;
	private double gap;

	public SynthesisModel(double[] pA, double gap) {
		this.pA = pA;
		this.gap = gap;
	}

	public double[] getpA() {
		return pA;
	}

	public double getGap() {
		return gap;
	}
}
