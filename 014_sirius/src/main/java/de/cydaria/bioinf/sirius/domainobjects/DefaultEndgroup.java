/*
 * Summarises one endgroup's peak series from a mass spectrum. From the peak masses it derives the
 * repeat distance between neighbouring peaks (the monomer mass). It also groups nearby peaks into
 * clusters, each represented by its most abundant peak, and from these computes the series offset
 * and the endgroup mass. Most statistics start from neighbour mass differences in list order, so
 * the differences are positive only when peaks are sorted by ascending mass. getPeakDistance feeds
 * getSeriesOffset, calculateMass and toString. Nothing is cached, so every call recomputes from
 * the current peak list and peakDistanceApproximation.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@XStreamAlias("DefaultEndgroup")
public class DefaultEndgroup extends AbstractDomainObject implements Endgroup {

  /**
   * Replaced by reference in setPeaks and returned as-is by getPeaks, so callers and this object
   * share one list.
   */
  private List<Peak> peaks = new ArrayList<Peak>();
  /**
   * Candidate decompositions per modification; stays null until setDecompositions is called.
   */
  private Map<MassSpectrometerModification, List<Decomposition>> decompositions;
  /**
   * When set, calculateMass() adds one monomer mass if the averaged remainder lies below this
   * modification's mass.
   */
  private MassSpectrometerModification modification = null;
  private Decomposition selMonomerDecomposition = null;
  private Decomposition selDecomposition = null;

  /**
   * Expected monomer mass. At zero or below it counts as unknown, and distances then come from
   * main-peak clustering instead of being normalised by this value.
   */
  private double peakDistanceApproximation = 0;

  public DefaultEndgroup() {
  }

  public DefaultEndgroup(List<Peak> peakList) {
    setPeaks(peakList);
  }

  public Decomposition getSelectedMonomerDecomposition() {
    return selMonomerDecomposition;
  }

  public void setSelectedMonomerDecomposition(Decomposition dec) {
    selMonomerDecomposition = dec;
  }

  public Decomposition getSelectedDecomposition() {
    return selDecomposition;
  }

  public void setSelectedDecomposition(Decomposition dec) {
    selDecomposition = dec;
  }
  
  public MassSpectrometerModification getModification(){
    return modification; 
  }

  public void setModification(MassSpectrometerModification modification) {
    this.modification = modification;
  }

  public void setPeaks(List<Peak> peaks) {
    this.peaks = peaks;
  }

  public List<Peak> getPeaks() {
    return peaks;
  }

  public void setDecompositions(Map<MassSpectrometerModification, List<Decomposition>> decompositions) {
    this.decompositions = decompositions;
  }

  public Map<MassSpectrometerModification, List<Decomposition>> getDecompositions() {
    return decompositions;
  }
  
  /**
   * First main peak minus one repeat distance: a first main peak at 1044.0 and a distance of 44.0
   * give 1000.0. getMass() returns the same value.
   */
  public double getSeriesOffset() {
      return getMainPeakAt(0).getMass()-getPeakDistance();
  }

  /**
   * With more than three distances, one eighth is trimmed from each end of the sorted
   * averaged-distance list before averaging.
   */
  public double getPeakDistance() {
    return getAveragePeakDistancePercentil(8); 
  }


  public double getAveragePeakDistance() {
    if (peakDistanceApproximation>0) {
        if (peaks.size() < 2) {
          return 0;
        }
        int i = 0;
        Peak p1 = peaks.get(i);
        double diff;
        double diffSum = 0;
        // With approximation 44, a gap of 88.1 rounds to 2 units and contributes 44.05. The result
        // averages over the gaps that round to at least one unit.
        int counted = 0;
        while (i<peaks.size()-1) {
          i++;
          Peak p2 = peaks.get(i);
          diff= p2.getMass() - p1.getMass();
          // normalise gaps spanning several monomer units to a single unit
          long units = Math.round(diff/peakDistanceApproximation);
          if (units > 0) {
            diff = diff / (double)units;
            diffSum+= diff;
            counted++;
          }
          p1 = p2;
        }
        return counted > 0 ? diffSum / counted : 0;
    } else {
        // Without an approximation, falls back to the clustered main-peak distances.
        return getCorrectedMainPeakDistance();    
    }
  }
  
  
  /**
   * Adds the sorted main-peak distances from the smallest upward and stops before the first one
   * exceeding 1.5 times the running sum. For example, 43.5, 44 and 200 give 87.5 / 2 = 43.75,
   * because 200 > 131.25. Returns -1 for fewer than two peaks.
   */
  public double getCorrectedMainPeakDistance(){
    
      if (peaks.size() < 2) return -1;
      List<Double> diffList = getMainPeakDistanceList();
      Collections.sort(diffList);
      double sum = diffList.get(0);
      int count = 1;
      double value;
      for (int i=1; i<diffList.size(); ++i){
          value = diffList.get(i);
          if (value > 1.5*sum) return sum/count;
          sum += value;         
          ++count;
      }
      return sum / count;
  }
  

 public int getPeakCount(){
     return peaks.size();
 }
 
 /**
  * Mass range from the first to the last raw peak, divided by the raw median distance and rounded:
  * 100 to 232 with a median of 44 gives 3. Needs a non-empty peak list.
  */
 public int getRealPeakCount(){
     double median = getPeakDistanceMedian();
     Peak pFirst = peaks.get(0);
     Peak pLast = peaks.get(peaks.size()-1);
     double span = pLast.getMass()-pFirst.getMass();
     return (int)Math.round(span / median);
 }
 
   /**
    * Span between the first and last main peak, divided by the rounded number of corrected-median
    * steps it covers: 100.5 to 232 with a median of 44 gives 131.5 / 3 = 43.83.
    */
   public double getPeakDistanceSpanMean(){
     double median = getCorrectedPeakDistanceMedian();
     Peak pFirst = getMainPeakAt(0);
     Peak pLast = getLastMainPeak();
     double span = pLast.getMass()-pFirst.getMass();
     return span / Math.round(span / median);
 }
  
   
   /**
    * There is always one more cluster than there are distances between clusters, so a single
    * cluster yields 1.
    */
   public int getMainPeakCount(){
       List<Double>l = getMainPeakDistanceList();
       return l.size()+1;
       
   }
   
   
   /**
    * Peaks lying within 20% of the median distance from a cluster start belong to one cluster,
    * represented by its most abundant peak; returns the distances between consecutive cluster peaks.
    */
   public List<Double> getMainPeakDistanceList(){
       // Counts clusters started so far. No distance is recorded until a second cluster begins,
       // since lastMaxPeak is null before then.
       int curPeakIndex=0;
       double median = getCorrectedPeakDistanceMedian();
       double clusterStart = peaks.get(0).getMass();
       Peak maxPeak = peaks.get(0);
       Peak lastMaxPeak = null;
       // The corrected median is still computed, but a positive approximation replaces it as the
       // threshold base.
       if (peakDistanceApproximation>0) median = peakDistanceApproximation;
       List<Double> distanceList= new ArrayList<Double>(peaks.size()-1);
       for (int i=1; i<peaks.size(); ++i){
           // Distance is measured from the first peak of the current cluster, not its most
           // abundant one. With median 44 the threshold is 8.8, so peaks 100 (abundance 5), 100.5
           // (9), 144 and 188 form clusters led by 100.5, 144 and 188, giving distances 43.5 and
           // 44.
           if (peaks.get(i).getMass()-clusterStart > median*0.2 ) {
              if (curPeakIndex>0)  distanceList.add(maxPeak.getMass() - lastMaxPeak.getMass());
             
               curPeakIndex++;
               lastMaxPeak = maxPeak;
               maxPeak = peaks.get(i);
               clusterStart = maxPeak.getMass();
               
           } else {
               // Strict comparison: on equal abundance the earlier peak stays the representative.
               if (peaks.get(i).getAbundance()> maxPeak.getAbundance()){
                   maxPeak = peaks.get(i);
               }
           }
       }
       // Closes the final cluster; with only one cluster the list stays empty.
       if (curPeakIndex>0) distanceList.add(maxPeak.getMass() - lastMaxPeak.getMass());
       return distanceList;
   }
   
   
   /**
    * Repeats the clustering of getMainPeakDistanceList, always using the corrected median as
    * threshold. Returns the most abundant peak of the cluster at position index (counted from 0),
    * or null when there are fewer clusters.
    */
   public Peak getMainPeakAt(int index){
       int curPeakIndex=0;
       double median = getCorrectedPeakDistanceMedian();
       double clusterStart = peaks.get(0).getMass();
       Peak maxPeak = peaks.get(0);
       for (int i=1; i<peaks.size(); ++i){
           if (peaks.get(i).getMass()-clusterStart > median*0.2 ) {
               // A cluster is complete only once the next one starts, so its peak is returned at
               // that point.
               if (curPeakIndex==index){
                   return maxPeak;
               }
               curPeakIndex++;
               
               maxPeak = peaks.get(i);
               clusterStart = maxPeak.getMass();
               
           } else {
               if (peaks.get(i).getAbundance()> maxPeak.getAbundance()){
                  maxPeak = peaks.get(i);
               }
           }
       }
       // The final cluster has no following start, so it is checked after the loop.
       if (curPeakIndex==index) return maxPeak;
       else return null;
       
   }
   
    /**
     * Same clustering as getMainPeakAt, keeping only the representative of the last cluster; with
     * a single peak that peak is returned.
     */
    public Peak getLastMainPeak(){
       int curPeakIndex=0;
       double median = getCorrectedPeakDistanceMedian();
       double clusterStart = peaks.get(0).getMass();
       Peak maxPeak = peaks.get(0);
       for (int i=1; i<peaks.size(); ++i){
           if (peaks.get(i).getMass()-clusterStart > median*0.2 ) {
              
               curPeakIndex++;
              
               maxPeak = peaks.get(i);
               clusterStart = maxPeak.getMass();
               
           } else {
               if (peaks.get(i).getAbundance()> maxPeak.getAbundance()){
                  maxPeak = peaks.get(i);
               }
           }
       }
      
       return maxPeak;
       
   }
   
   
  /**
   * Trimmed mean of the sorted raw distances over indices size/p up to (p-1)*size/p exclusive,
   * using integer division. With p=8 and 16 distances it averages indices 2 to 13. Returns -1 for
   * fewer than two peaks.
   */
  public double getPeakDistancePercentil(int p) {
      if (peaks.size() < 2) {
          return -1;
      }
      List<Double> diffList = getPeakDistanceList();
      Collections.sort(diffList);
      double sum = 0;
      int count = 0;
      for (int i=diffList.size()/p; i<(p-1)*diffList.size()/p; ++i){
          sum+=diffList.get(i);
          ++count;
      }
      return sum / count;
  }
    /**
     * Same trimmed mean, applied to the main-peak distances.
     */
    public double getMainPeakDistancePercentil(int p) {
      if (peaks.size() < 2) {
          return -1;
      }
      List<Double> diffList = getMainPeakDistanceList();
      Collections.sort(diffList);
      double sum = 0;
      int count = 0;
      for (int i=diffList.size()/p; i<(p-1)*diffList.size()/p; ++i){
          sum+=diffList.get(i);
          ++count;
      }
      return sum / count;
  }
  
  /**
   * With n > 3 distances, uses indices floor(n/p) up to ceil((p-1)/p*n) exclusive: n=10 and p=8
   * give indices 1 to 8. A distance above 1.8 times min whose ratio lies more than 0.05 from an
   * integer is dropped entirely. With min 44, a distance of 100 (ratio 2.27) is dropped, while
   * 88.1 (ratio 2.002) adds 88.1 and counts 2.
   */
  public double getAveragePeakDistancePercentil(int p) {
      if (peaks.size() < 2) {
          return -1;
      }
      List<Double> diffList = getAveragePeakDistanceList();
      Collections.sort(diffList);
      if (diffList.size()>3){
          double sum = 0;
          int count = 0;
          // min is the smallest distance left after trimming, not the overall smallest.
          double min = diffList.get((int)Math.floor(diffList.size()/(double)p));
          double diff;
          for (int i=(int)Math.floor(diffList.size()/(double)p); i<(int)Math.ceil((double)(p-1)/p*diffList.size()); ++i){
              diff = diffList.get(i);
              // distances close to a multiple of the smallest one count as that many gaps
              if (diff > 1.8 * min){
                  double skip = diff/min;
                  if (Math.abs(skip-Math.rint(skip)) < 0.05){
                      int rat = (int)Math.rint(skip);
                      sum += diff;
                      count += rat;
                  }
              } else {
                 sum+=diff;
                 ++count;
              }
          }
          return sum / count;
      } else {
          double sum = 0;
          int count = 0;
          double min = diffList.get(0);
          double diff;
          for (int i=0; i<diffList.size(); ++i){
              diff = diffList.get(i);
              if (diff > 1.8 * min){
                  double skip = diff/min;
                  if (Math.abs(skip-Math.rint(skip)) < 0.05){
                      int rat = (int)Math.rint(skip);
                      sum += diff;
                      count += rat;
                  }
              } else {
                 sum+=diff;
                 ++count;
              }
          }
          return sum / count;
      }
  }
  
  /**
   * Median of the raw gaps; an even count averages the two middle values, so 43.5, 44, 44 and 88
   * give 44. Returns -1 for fewer than two peaks.
   */
  public double getPeakDistanceMedian(){
      if (peaks.size() < 2) return -1;
      List<Double> diffList = getPeakDistanceList();
      Collections.sort(diffList);
      if (diffList.size()%2==1) return diffList.get(diffList.size()/2);
      else return 0.5*(diffList.get(diffList.size()/2-1) + diffList.get(diffList.size()/2));
  }
 
   
  /**
   * Median after outlier removal; this value sets the 20% clustering threshold. Returns -1 when
   * there are fewer than two peaks or nothing remains.
   */
  public double getCorrectedPeakDistanceMedian(){
      if (peaks.size() < 2) return -1;
      List<Double> diffList = getCorrectedPeakDistanceList();
      Collections.sort(diffList);
      if (diffList.size() == 0) return -1;
      if (diffList.size()%2==1) return diffList.get(diffList.size()/2);
      else return 0.5*(diffList.get(diffList.size()/2-1) + diffList.get(diffList.size()/2));
  }
  
    /**
     * Returns -1 when all peaks fall into one cluster.
     */
    public double getMainPeakDistanceMedian(){
      if (peaks.size() < 2) return -1;
      List<Double> diffList = getMainPeakDistanceList();
      Collections.sort(diffList);
      if (diffList.size() == 0) return -1;
      if (diffList.size()%2==1) return diffList.get(diffList.size()/2);
      else return 0.5*(diffList.get(diffList.size()/2-1) + diffList.get(diffList.size()/2));
  }
  
  /**
   * Sorted neighbour distances without those below 10% or above 10 times the mean distance.
   */
  List<Double> getCorrectedPeakDistanceList(){
      if (peaks.size() < 2) return null;
      int i=0;
      Peak p1 = peaks.get(i);
      double sum = 0;
      ArrayList<Double> diffList = new ArrayList<Double>(peaks.size());
      while (i<peaks.size()-1) {
          i++;
          Peak p2 = peaks.get(i);
          diffList.add(p2.getMass() - p1.getMass());
          sum+= p2.getMass() - p1.getMass();
          p1 =p2;
      }
      // i now equals the number of gaps, so this is the plain mean gap.
      double mean = sum/i;
      Collections.sort(diffList);
      // Because the list is sorted, lowIdx ends at the last index below 10% of the mean and
      // highIdx at the first above ten times it. Gaps 0.5, 43.5, 44 and 44 have mean 33, so 0.5 <
      // 3.3 is cut and 43.5, 44 and 44 remain.
      int lowIdx=-1, highIdx=diffList.size();
      i=0;
      for (double diff : diffList){
          if (diff<0.1*mean) lowIdx=i;
          if (diff>10*mean) {
              highIdx=i;
              break;
          }
          ++i;
      }
      // The result is a subList view backed by diffList.
      return diffList.subList(lowIdx+1, highIdx);
      
  }
  
  /**
   * Raw neighbour gaps sorted ascending; null for fewer than two peaks.
   */
  List<Double> getPeakDistanceList() {
        if (peaks.size() < 2) {
      return null;
    }
    int i = 0;
    Peak p1 = peaks.get(i);
    ArrayList<Double> diffList = new ArrayList<Double>(peaks.size());
    while (i < peaks.size() - 1) {
      i++;
      Peak p2 = peaks.get(i);
      diffList.add(p2.getMass() - p1.getMass());
      p1 = p2;
    }
    Collections.sort(diffList);
    return diffList;
  }
  
  List<Double> getAveragePeakDistanceList() {
      if (peaks.size() < 2) {
          return null;
      }
      // Each raw gap is divided by its rounded number of approximation units: 88.1 with an
      // approximation of 44 becomes 44.05.
      if (peakDistanceApproximation>0){
          int i = 0;
          Peak p1 = peaks.get(i);
          ArrayList<Double> diffList = new ArrayList<Double>(peaks.size());
          while (i<peaks.size()-1) {
              i++;
              Peak p2 = peaks.get(i);
              double diff = p2.getMass() - p1.getMass();
              diff = diff / (double)Math.round(diff/peakDistanceApproximation);
             diffList.add(diff);
             p1 = p2;
          }
          Collections.sort(diffList);
          return diffList;
      }
       else return getMainPeakDistanceList();
  }

 
  /**
   * The gaps telescope, so this equals (last mass - first mass) / (n - 1): 100 to 232 over five
   * peaks gives 33.
   */
  public double getPeakDistanceMean() {
    if (peaks.size() < 2) {
      return -1;
    }
    double sum =0;
    int i = 0;
    Peak p1 = peaks.get(i);
    while (i<peaks.size()-1) {
      i++;
      Peak p2 = peaks.get(i);
      sum+=p2.getMass() - p1.getMass();
      p1 = p2;
    }
    return sum/(peaks.size()-1);
  }

  public double getMass() {
    return getSeriesOffset();
  }

  /**
   * Averages each peak's remainder after removing whole repeat distances. With distance 44, peaks
   * 1018 and 1062 lie at positions 23 and 24 and both leave 6, so the average is 6. With a
   * modification of mass 23, 6 < 23 adds one monomer, giving 50.
   */
  public double calculateMass() {
    double monomerMass = getPeakDistance();
    double mass;
    double sum = 0;
    for (Peak p:getPeaks()) {
      mass = p.getMass();
      int seriesPosition = (int)Math.floor(mass/monomerMass);
      double endgroupMass = p.getMass()-seriesPosition*monomerMass;
      sum+=endgroupMass;
    }
    sum /= getPeaks().size();
    if (modification!=null) {
      if (sum<modification.getMass()) sum +=monomerMass;
    }
    return sum;
  }

  /**
   * Same as calculateMass(), but uses the given modification and subtracts its mass at the end, so
   * the example above yields 50 - 23 = 27. A null mod returns the plain average.
   */
  public double calculateMass(MassSpectrometerModification mod) {
    double monomerMass = getPeakDistance();
    double mass;
    double sum = 0;
    for (Peak p:getPeaks()) {
      mass = p.getMass();
      int seriesPosition = (int)Math.floor(mass/monomerMass);
      double endgroupMass = p.getMass()-seriesPosition*monomerMass;
      sum+=endgroupMass;
    }
    sum /= getPeaks().size();
    if (mod!=null) {
      if (sum<mod.getMass()) sum +=monomerMass;
    }
    return mod != null ? sum - mod.getMass() : sum;
  }
  

  public void setPeakDistanceApproximation(
          double pD) {
    peakDistanceApproximation = pD;
  }
  
  public double getPeakDistanceApproximation(){
      return peakDistanceApproximation;
  }

    /**
     * Passes the peak list and decomposition map to CloningUtils.cloneCollection with ArrayList
     * and TreeMap as target types and sets the results on the prototype. Modification, selections
     * and peakDistanceApproximation are not set here.
     */
    @Override
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
       ((DefaultEndgroup)clonePrototype).setPeaks((List<Peak>)CloningUtils.cloneCollection(peaks, ArrayList.class));
       ((DefaultEndgroup)clonePrototype).setDecompositions((Map<MassSpectrometerModification, List<Decomposition>>)CloningUtils.cloneCollection(decompositions, TreeMap.class));
    }

    /**
     * Blank instance that receives the cloned collections.
     */
    @Override
    protected Object getClonePrototype() {
        return new DefaultEndgroup();
    }
  
    /**
     * Renders "monomer*n + endgroup", as in "44.03*n + 18.01". Each part is the sequence of a
     * selected DefaultDecomposition, or otherwise getPeakDistance or calculateMass formatted to
     * two decimals in the default locale. An empty endgroup sequence prints as "null".
     */
    @Override
    public String toString(){
        String mono=null;
        String eg=null;
        if (selMonomerDecomposition!=null && selMonomerDecomposition instanceof DefaultDecomposition){
            mono = ((DefaultDecomposition)selMonomerDecomposition).getSequence();
        } else {
            mono = String.format("%.2f",getPeakDistance());
        }
         if (selDecomposition!=null && selDecomposition instanceof DefaultDecomposition){
            eg = ((DefaultDecomposition)selDecomposition).getSequence();
            if (eg.equals("")) eg="null";
        } else {
            eg = String.format("%.2f",calculateMass());
        }
        return mono+"*n + "+eg;
    }
    
    
    
  
}
