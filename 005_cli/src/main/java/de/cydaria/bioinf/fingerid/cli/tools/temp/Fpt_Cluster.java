package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.chemdb.FingerprintCandidate;

import java.util.ArrayList;

/**
 * A group of fingerprint candidates. It becomes inactive once its elements are merged into another
 * cluster.
 */
class Fpt_Cluster{
    private ArrayList<FingerprintCandidate> element_list;
    private boolean active;

    public Fpt_Cluster(FingerprintCandidate cand){
        element_list=new ArrayList<>();
        element_list.add(cand);
        active=true;
    }


    /**
     * The merged row and column hold size-weighted averages. For example, sizes 2 and 3 with
     * distances 0.4 and 0.9 give (2*0.4+3*0.9)/5 = 0.7.
     */
    public void merge_with_cluster(Fpt_Cluster target_cluster,double[][]distances, Fpt_Cluster[] cluster_list,int index1,int index2){
        //merges a second cluster to this cluster and updates the distances matrix to suit this

        int size1=cluster_list[index1].get_size();
        int size2=cluster_list[index2].get_size();
        //merge clusters
        for (int i=0;i<target_cluster.getElement_list().size();i++){
            this.element_list.add(target_cluster.getElement_list().get(i));
            // The target keeps its own element list; only its active flag changes.
            target_cluster.active=false;

        }
        //update distances matrix
        for (int i=0;i<distances.length;i++){
            // Assumes a rectangular matrix with at least one row.
            for (int j=0;j<distances[0].length;j++){
                //update new row and merged cluster[index1] by getting new distances of "fused" cluster
                if (i==index1){
                    distances[i][j]=(size1*distances[index1][j]+
                            size2*distances[index2][j])/
                            (double)(size1+size2);
                }
                //update colum[index1]
                if (j==index1){
                    distances[i][j]=(size1*distances[i][index1]+
                            size2*distances[i][index2])/
                            (double)(size1+size2);
                }
                //the distance between the two merged clusters is expected to be 0
                if (i==index1&&j==index2&&distances[i][j]!=0){
                    System.out.println("Distance calculation messed up!");
                }
            }
        }

    }


    /**
     * Returns the live list, so changes by the caller alter the cluster.
     */
    public ArrayList<FingerprintCandidate> getElement_list(){
        return this.element_list;
    }

    public int get_size(){
        return this.element_list.size();
    }

    public boolean active(){
        return this.active;
    }
}
