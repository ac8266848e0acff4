/*
 * Turns each alphabet mass into an integer weight by dividing it by the precision and truncating,
 * and records the most negative and most positive relative rounding error over the alphabet. The
 * constructors and both setters recompute the weights first and then the errors, so the stored
 * values always match the current masses and precision.
 */
package de.cydaria.bioinf.sirius.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintain a weights of elements and weight of the given precision that will be
 * used for determining element composition of formula according to its mass
 * (mass error)
 */
public class DecompositionWeights
{
	private double				precision	= 1.0;
	private List<Double>		alphabetMasses;
	private List<Long>			weights;
	private double				minRoundingError;
	private double				maxRoundingError;

	public DecompositionWeights(double precision)
	{
		this(precision, null);
	}

	public DecompositionWeights(double precision, List<Double> alphabetMasses)
	{
		this.precision = precision;
		this.alphabetMasses = alphabetMasses;
		// The rounding errors read the weights list, so the weights must be rebuilt first.
		this.updateWeights();
		this.updateRoundingErrors();
	}

	public void setAlphabetMasses(List<Double> alphabetMasses)
	{
		this.alphabetMasses = alphabetMasses;
		this.updateWeights();
		this.updateRoundingErrors();
	}

	public List<Double> getAlphabetMasses()
	{
		return this.alphabetMasses;
	}

	public List<Long> getWeights()
	{
		return this.weights;
	}

	public double getPrecision()
	{
		return this.precision;
	}

	public void setPrecision(double precision)
	{
		this.precision = precision;
		this.updateWeights();
		this.updateRoundingErrors();
	}

	public Long getWeight(int i)
	{
		return this.weights.get(i);
	}

	public Double getAlphabetMass(int i)
	{
		return this.alphabetMasses.get(i);
	}

	public double getMaxRoundingError()
	{
		return this.maxRoundingError;
	}

	public double getMinRoundingError()
	{
		return this.minRoundingError;
	}

	public int size()
	{
		return this.weights != null ? this.weights.size() : 0;
	}

	private void updateWeights()
	{
		this.weights = new ArrayList<Long>();
		if (this.alphabetMasses != null)
		{
			for (int i = 0; i < this.alphabetMasses.size(); i++)
			{
				// The longValue call truncates toward zero: for example, 1.007825 / 0.005 =
				// 201.565 gives weight 201.
				long weight = new Double(this.alphabetMasses.get(i) / this.precision).longValue();
				this.weights.add(new Long(weight));
			}
		}
	}

	private void updateRoundingErrors()
	{
		this.minRoundingError = 0d;
		this.maxRoundingError = 0d;
		// With null masses the weights list is empty, the loop is skipped and both errors stay 0.
		for (int i = 0; i < this.weights.size(); i++)
		{
			// Relative error of the weight against its mass: (0.005 * 201 - 1.007825) / 1.007825 ≈
			// -0.0028.
			double error = (this.precision * this.getWeight(i) - this.getAlphabetMass(i)) / this.getAlphabetMass(i);
			// Both bounds start at 0, so the range from min to max always contains 0.
			if (error < 0 && error < this.minRoundingError)
			{
				this.minRoundingError = error;
			}
			else if (error > 0 && error > this.maxRoundingError)
			{
				this.maxRoundingError = error;
			}
		}
	}
}
