/*
 * Contract for a scored sum-formula candidate: its element, scores, an attached object and an
 * isotope peak distribution, plus a shared comparator that orders candidates by getScore().
 */
package de.cydaria.bioinf.sirius.domainobjects;

import java.util.Comparator;
import java.util.List;

public interface ScoredCompoundCandidate {
	static final Comparator<ScoredCompoundCandidate> ScoredCompoundCandidatesComparator = new Comparator<ScoredCompoundCandidate>() {
		@Override
		public int compare(ScoredCompoundCandidate scc1, ScoredCompoundCandidate scc2) {
			double s1 = scc1.getScore();
			double s2 = scc2.getScore();
			
			// Descending order, so a higher score sorts first, e.g. 0.9 before 0.4; a NaN score
			// compares equal to everything.
			if (s1 < s2) {
				return 1;
			} else if (s1 > s2) {
				return -1;
			} 
			return 0;
		}
	};
	
	public Element getElement();
	public void setElement(Element element);
	public List<Double> getScores();
	public double getScore();
	public void setScores(List<Double> scores);
	public Object getObject();
	public void setObject(Object scoreObject);
	public List<Peak> getDistribution();
	public void setDistribution(List<Peak> distribution);
}
