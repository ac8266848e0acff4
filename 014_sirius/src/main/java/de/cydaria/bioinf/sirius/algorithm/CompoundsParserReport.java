package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.domainobjects.Compound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Status of the compound parsing: which compounds were assigned a modification
 */
public class CompoundsParserReport
{
	/** This property indicates whether the user provided the modification pairs */
	private boolean							modificationsKnown			= false;
	/** This property indicates whether the user's provided modification pairs have been used successfully */
	private boolean							knownModificationsAssigned	= false;

	/** Map compound - assignment status (true if status has been assigned, false otherwise) */
	private Map<Compound, Boolean>		compoundsStatusList	= new HashMap<Compound, Boolean>();
	/**
	 * Statuses are keyed by Compound in a HashMap, so lookups rely on Compound's equals and
	 * hashCode. A compound with no entry counts as unassigned everywhere.
	 */
	private List<Compound>				compounds;

	public CompoundsParserReport(List<Compound> compounds)
	{
		this.compounds = compounds;
	}

	/**
	 * Method to set the status of a particular compound
	 * 
	 * @param index
	 *            Index of the compound in the compounds list passed in the constructor
	 * @param assigned
	 *            new status of this compound
	 */
	public void setCompoundStatusAssigned(int index, boolean assigned)
	{
		// index must be valid for the constructor's list, or get throws IndexOutOfBoundsException.
		this.compoundsStatusList.put(compounds.get(index), assigned);
	}

	public void setCompoundStatusAssigned(Compound compound, boolean assigned)
	{
		this.compoundsStatusList.put(compound, assigned);
	}

	public void setCompoundStatusAssigned(boolean assigned)
	{
		// Only compounds that already have an entry are updated. Absent ones stay absent, which
		// still reads as unassigned.
		for (Iterator<Compound> iter = this.compoundsStatusList.keySet().iterator(); iter.hasNext();)
		{
			this.compoundsStatusList.put(iter.next(), assigned);
		}
	}

	/**
	 * Return the compounds indices which have a particular status
	 * 
	 * @param assigned
	 *            Status of the requested compounds
	 * @return the compounds indices
	 */
	public List<Integer> getCompoundsIndices(boolean assigned)
	{
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < this.compounds.size(); i++)
		{
			Compound compound = this.compounds.get(i);
			Boolean value = this.compoundsStatusList.get(compound);

			// No entry is treated as unassigned.
			if (value == null)
			{
				if (!assigned)
				{
					indices.add(new Integer(i));
				}
			}
			else
			{
				if (value.booleanValue() == assigned)
				{
					indices.add(new Integer(i));
				}
			}
		}
		return indices;
	}

	public boolean isCompoundAssigned(Compound compound)
	{
		return this.compoundsStatusList.containsKey(compound) && this.compoundsStatusList.get(compound).booleanValue() == true;
	}

	public int getCompoundCount()
	{
		return this.compounds.size();
	}

	public boolean isModificationsKnown()
	{
		return this.modificationsKnown;
	}

	public void setModificationsKnown(boolean modificationsKnown)
	{
		this.modificationsKnown = modificationsKnown;
	}

	public boolean isKnownModificationsAssigned()
	{
		return this.knownModificationsAssigned;
	}

	public void setKnownModificationsAssigned(boolean knownModificationsAssigned)
	{
		this.knownModificationsAssigned = knownModificationsAssigned;
	}
}
