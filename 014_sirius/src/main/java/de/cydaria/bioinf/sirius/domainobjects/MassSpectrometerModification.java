package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 *	The <code>MassSpectrometerModification</code> interface contains the information an adduct.
 *  An example for such a modification object is [M-H]- which is an intrinsic adduct in negative
 *  mode ESI ionization. 
 */
public interface MassSpectrometerModification extends Comparable 
{	
	public static final String ADDUCT_TYPE_STRING = "adduct";
	
	public static final String FRAGMENT_TYPE_STRING = "fragment";
	
	/**
	 * These int codes are what getType and setType use. The strings above are the matching names.
	 */
	public static final int ADDUCT_TYPE = 0; 
	
	public static final int FRAGMENT_TYPE = 1;
	
	public static final String CATION_SYMBOL = "+";
	
	public static final String ANION_SYMBOL = "-";
	
	public static final String POSITIVE_MODE_STRING = "positive";
	
	public static final String NEGATIVE_MODE_STRING = "negative";
	
	/**
	 * The interface extends raw Comparable, so compareTo accepts any Object.
	 */
	public int getIntrinsic();
	
	public void setIntrinsic(int intrinsic);
	
	public List<MultipleElement> getIons();
	
	public void setIons(List ions);
	
	public int getNumberMolecules();
	
	public void setNumberMolecules(int numberMolecules);
	
	public int getType();
	
	public void setType(int type);
	
	public double getMass();
	
	public int getCharge();
	
	public void setCharge(int charge);
	
	public boolean isIonModePositive();
	
	public void setIonModePositive(boolean ionModePositive);
	
	public IsotopeDistribution getIsotopeDistribution();
	
	/**
	 * clone returns Object, so callers must cast the result.
	 */
	public Object clone();
	
	public double getRemovedIonsMass();

}
