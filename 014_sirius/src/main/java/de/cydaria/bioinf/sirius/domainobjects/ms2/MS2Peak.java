/*
 * A peak that carries DefaultPeak's mass and abundance plus a collision energy and a total ion
 * current, each read and written through its own accessor pair.
 */
package de.cydaria.bioinf.sirius.domainobjects.ms2;

import de.cydaria.bioinf.sirius.domainobjects.DefaultPeak;

/**
 * MS2Peaks contain mass and abundancy as the DefaultPeaks but also collisionenergy and total ion current.
 *
 */
public class MS2Peak extends DefaultPeak {
	
	private int collisionenergy;
	private double totalioncurrent;
	
	public MS2Peak() {
		
	}
	
	/**
	 * Mass and abundance go to DefaultPeak's constructor; the no-argument constructor leaves both
	 * extra fields at 0.
	 */
	public MS2Peak(double mass, double abundance, int collisionenergy, double totalioncurrent) {
		super(mass, abundance);
		this.collisionenergy = collisionenergy;
		this.totalioncurrent = totalioncurrent;
	}
	
	public void setCollisionenergy(int collisionenergy) {
		this.collisionenergy = collisionenergy;
	}
	
	public int getCollisionenergy() {
		return this.collisionenergy;
	}
	
	public void setTotalioncurrent(double totalioncurrent) {
		this.totalioncurrent = totalioncurrent;
	}
	public double getTotalioncurrent() {
		return this.totalioncurrent;
	}
}
