package de.cydaria.bioinf.sirius.domainobjects.ms2;

import org.proteomecommons.io.GenericPeak;

/**
 * Container for a peak list entry including the collision energy and total ion current. 
 */
public class ProtCommMS2Peak extends GenericPeak {

	private int collisionenergy;

	private double totalioncurrent;

	/**
	 * Constructor to create a ProtCommMS2Peak with default settings.
	 */
	public ProtCommMS2Peak() {
		// Sets explicit zeros, the same values the MS2Peak no-argument constructor leaves.
		this.collisionenergy = 0;
		this.totalioncurrent = 0D;
	}

	/**
	 * Constructor to create a new ProtCommMS2Peak with data.
	 */
	public ProtCommMS2Peak(double mz, double intens, int collisionenergy,
			double totalioncurrent) {
		// m/z and intensity are held by GenericPeak and set through its setters; only the two MS2
		// values are fields here.
		this.setMassOverCharge(mz);
		this.setIntensity(intens);
		this.collisionenergy = collisionenergy;
		this.totalioncurrent = totalioncurrent;
	}

	/**
	 * @return the collisionEnergy
	 */
	public int getCollisionEnergy() {
		return collisionenergy;
	}

	/**
	 * @param collisionenergy
	 *            the collisionEnergy to set
	 */
	public void setCollisionEnergy(int collisionenergy) {
		this.collisionenergy = collisionenergy;
	}

	/**
	 * Gets total ion current data.
	 */
	public double getTotalIonCurrent() {
		return totalioncurrent;
	}

	/**
	 * Sets total ion current data.
	 */
	public void setTotalIonCurrent(double totalioncurrent) {
		this.totalioncurrent = totalioncurrent;
	}

}
