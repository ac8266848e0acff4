package de.cydaria.bioinf.polymer;

/**
 * Composition matrix of a copolymer: entry [a][b] holds the value (e.g. the probability from
 * MSFunctions.simMS1) of a chain with a units of building block A and b units of B. The two
 * building blocks may be null; their toString() names the axes of a plot.
 */
public class Matrix {

	private double[][] matrix;
	private Object a;
	private Object b;

	public Matrix(double[][] matrix, Object a, Object b) {
		this.matrix = matrix;
		this.a = a;
		this.b = b;
	}

	public double[][] getMatrix() {
		return matrix;
	}

	public Object getA() {
		return a;
	}

	public Object getB() {
		return b;
	}
}
