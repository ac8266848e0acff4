package de.cydaria.bioinf.chemdb;

/**
 * The databases the structure database is built from. Each has one bit of the flags of
 * structures and formulas; a structure's flags are the union of the bits of the databases that
 * contain it.
 */
public class DatasourceService {

    public enum Sources {
        PUBCHEM("PubChem", 2), MESH("MeSH", 4), HMDB("HMDB", 8), KNAPSACK("KNApSAcK", 16), CHEBI("CHEBI", 32),
        HSDB("HSDB", 64), BIO("Biological", 128), METACYC("Biocyc", 256), PLANTCYC("Plantcyc", 512), UNDP("UNPD", 1024),
        KEGG("KEGG", 2048), MACONDA("Maconda", 4096), ZINCBIO("ZINC bio", 8192), KEGGMINE("KEGG Mine", 16384),
        YMDB("YMDB", 32768), ECOCYCMINE("EcoCyc Mine", 65536), YMDBMINE("YMDB Mine", 131072);

        public final String realName;
        public final long flag;

        Sources(String realName, long flag) {
            this.realName = realName;
            this.flag = flag;
        }
    }

    /**
     * the bits of the biological databases (metabolite, natural product and pathway databases; not
     * PubChem, MeSH, the drug-heavy ChEBI or HSDB): a structure with any of them is biological
     */
    public static final long BIOFLAG = Sources.HMDB.flag | Sources.KNAPSACK.flag | Sources.BIO.flag
            | Sources.METACYC.flag | Sources.PLANTCYC.flag | Sources.UNDP.flag | Sources.KEGG.flag | Sources.MACONDA.flag
            | Sources.ZINCBIO.flag | Sources.KEGGMINE.flag | Sources.YMDB.flag | Sources.ECOCYCMINE.flag | Sources.YMDBMINE.flag;
}
