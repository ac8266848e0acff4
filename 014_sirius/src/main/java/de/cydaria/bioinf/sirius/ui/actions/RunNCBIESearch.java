/*
 * Background task, run under a progress dialog, that searches an NCBI database through NCBIClient
 * for each candidate. It returns a map from each candidate to its non-empty hit list. The type of
 * the first list element picks the branch: ScoredCompoundCandidate items are searched by their
 * element's text, and Decomposition items by the sequence of the DefaultDecomposition they must
 * be. Candidates with no hits are left out of the map, and null is returned if the first element
 * is neither type.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.ui.CustomProgressDialog;
import de.cydaria.bioinf.sirius.utils.webservices.NCBIClient;

import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class RunNCBIESearch implements CustomProgressDialog.NotifiableTask {
	
	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private List candidates;
	private String database;
	@SuppressWarnings("unused")
	private int searchType;
	
	public RunNCBIESearch(List candidates, String database) {
		this.candidates = candidates;
		this.database = database;
	}
	
	@Override
	public Object run(CustomProgressDialog.NotifiableProgressListener listener) throws Exception {
		listener.start();

		int progressCounter = 0;
		
		// Requires a non-empty list, since get(0) is read first; every element must share the
		// first one's type, or the loop's cast fails.
		if(candidates.get(0) instanceof ScoredCompoundCandidate) {
			Map<ScoredCompoundCandidate, List<ESummaryResult>> results = new HashMap<ScoredCompoundCandidate, List<ESummaryResult>>(candidates.size());
			
			log.info("Start NCBI eUtils WebService...");
			// The client is obtained once per run for the chosen database and reused for every
			// candidate.
			NCBIClient client = NCBIClient.getInstance(this.database);
			log.info("Searching in " + this.database + "...");
			
			for (ScoredCompoundCandidate candidate : (List<ScoredCompoundCandidate>)candidates) {
				log.info(" for " + candidate.getElement().toString() + "...");
				List<ESummaryResult> result = client.search(candidate.getElement().toString());
				if(result != null && !result.isEmpty()) {
					results.put(candidate, result);
				}
				
				progressCounter++;
				
				// Progress is set only below the total, e.g. 3 candidates give setValue(1) and
				// setValue(2), then finish() marks completion.
				if(progressCounter < candidates.size()) {
					listener.setValue(progressCounter);
				}
			}
						
			listener.finish();
			
			return results;
		} else if(candidates.get(0) instanceof Decomposition) {
			Map<Decomposition, List<ESummaryResult>> results = new HashMap<Decomposition, List<ESummaryResult>>(candidates.size());
			
			log.info("Start NCBI eUtils WebService...");
			NCBIClient client = NCBIClient.getInstance(this.database);
			log.info("Searching in " + this.database + "...");
			
			for (Decomposition candidate : (List<Decomposition>)candidates) {
				log.info(" for " + ((DefaultDecomposition)candidate).getSequence() + "...");
				List<ESummaryResult> result = client.search(((DefaultDecomposition)candidate).getSequence());
				if(result != null && !result.isEmpty()) {
					results.put(candidate, result);
				}
				
				progressCounter++;
				
				if(progressCounter < candidates.size()) {
					listener.setValue(progressCounter);
				}
			}
			
			listener.finish();
			
			return results;
		}

		return null;
	}

}
