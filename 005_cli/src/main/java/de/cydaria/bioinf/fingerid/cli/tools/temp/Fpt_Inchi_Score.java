/*
 * Holds one fingerprint with an InChIKey and a score. The fields are package-private and set only
 * by the three-argument constructor; the empty constructor leaves them null and 0.0.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.fp.AbstractFingerprint;

class Fpt_Inchi_Score {
    //saves one fingerprint along with corresponding inchikey and score
    AbstractFingerprint fpt;
    String inchikey;
    double score;

    public Fpt_Inchi_Score(AbstractFingerprint fpt,String inchikey,double score){
        this.fpt=fpt;
        this.inchikey=inchikey;
        this.score=score;
    }

    public Fpt_Inchi_Score(){

    }

    public AbstractFingerprint getFpt(){
        return this.fpt;
    }

    public String getInchikey(){
        return this.inchikey;
    }

    public double getScore(){
        return this.score;
    }

}
