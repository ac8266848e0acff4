/*
 * Holds a trained fingerprint-prediction model and converts it to and from one binary stream. The
 * model has per-compound training data (names, InChIs, trees, spectra, precursor m/z and sparse
 * fingerprints), kernel centering and normalization data, one predictor per allowed fingerprint
 * position, and an optional IOKR model. dump writes the fields in a fixed order through a
 * DataOutputStream, and loadFromStream reads them back in exactly that order, so the two must
 * change together. The array helpers write a length prefix that the readers check against arrays
 * already sized from the stored counts. Trees travel as one gzip-compressed UTF-8 JSON block, and
 * marker checks catch a reader that has fallen out of step.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.binary.SpectrumBinaryReader;
import de.cydaria.bioinf.babelms.binary.SpectrumBinaryWriter;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.babelms.json.FTJsonWriter;
import de.cydaria.bioinf.fingerid.utils.FingerIDProperties;
import de.cydaria.bioinf.iokr.IOKRModel;
import de.cydaria.bioinf.iokr.IOKRPredict;
import de.cydaria.bioinf.iokr.IOKRScore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Java serialization goes through the same binary format: writeObject delegates to dump and
 * readObject to loadFromStream, with the IOKR part included.
 */
public class TrainedCSIFingerId implements Serializable {

    /**
     * dump writes this first, and loadFromStream rejects any stream whose leading short differs,
     * so a change to the layout needs a new value here.
     */
    public static final short VERSION_ID = 6;

    /**
     * Taken from FingerIDProperties on construction and restored from the stream on load; it is
     * stored with writeUTF.
     */
    protected String version;

    // data
    protected String[] names, inchis;
    /**
     * One tree per training compound. On load it is replaced by the array that readTrees returns,
     * and any entry whose JSON failed to parse stays null.
     */
    protected FTree[] trainingTrees;
    protected SimpleSpectrum[] trainingSpectra;
    /**
     * The allowed indices of the masked fingerprint version; predictors is parallel to it, so
     * predictors[k] serves fingerprint position fingerprintIndizes[k].
     */
    protected int[] fingerprintIndizes;
    /**
     * Rebuilt on load from the stored set-bit positions, once the fingerprint version is known.
     */
    protected ArrayFingerprint[] trainingFingerprints;
    protected KernelMatrix[] kernels;
    /**
     * One entry per training compound, stored after all kernels.
     */
    protected double[] kernelNormalizationVector;

    // models
    protected Predictor[] predictors;
    /**
     * Precursor m/z per training compound, exposed through getPrecursorMz.
     */
    protected double[] precursors;


    /**
     * Allocates every per-compound array with numberOftrainData empty slots and kernels with
     * numberOfKernels slots. predictors gets one slot per allowed index of the given mask, and
     * that index array also becomes fingerprintIndizes. dump reads fields of every kernel,
     * predictor and training fingerprint, so all of them must be filled before it is called.
     */
    public TrainedCSIFingerId(MaskedFingerprintVersion version, int numberOftrainData, int numberOfKernels) {
        names = new String[numberOftrainData];
        inchis = new String[numberOftrainData];
        trainingSpectra = new SimpleSpectrum[numberOftrainData];
        trainingTrees = new FTree[numberOftrainData];
        kernelNormalizationVector = new double[numberOftrainData];
        this.version = FingerIDProperties.fingeridVersion();
        this.maskedFingerprintVersion = version;
        this.fingerprintIndizes = version.allowedIndizes();
        final int numberOfFingerprints = fingerprintIndizes.length;

        predictors = new Predictor[numberOfFingerprints];
        trainingFingerprints = new ArrayFingerprint[numberOftrainData];
        kernels = new KernelMatrix[numberOfKernels];
        precursors = new double[numberOftrainData];
    }

    /**
     * Used by the load methods, which then fill every field through loadFromStream.
     */
    private TrainedCSIFingerId(){
    }

    /**
     * Maps a position in the full fingerprint to the slot in predictors. This relies on
     * fingerprintIndizes being sorted ascending, as Arrays.binarySearch requires. Example: with
     * indices {3, 7, 12}, realIndex 7 gives k=1 and returns predictors[1]; realIndex 8 gives a
     * negative k and returns null.
     */
    public Predictor getPredictorByRealIndex(int realIndex) {
        int k = Arrays.binarySearch(fingerprintIndizes, realIndex);
        if (k < 0) return null;
        else return predictors[k];
    }

    /**
     * The result follows the order of fingerprintIndizes, and every predictors slot must be
     * non-null.
     */
    public PredictionPerformance[] getPredictionPerformances() {
        final PredictionPerformance[] perf = new PredictionPerformance[numberOfFingerprints()];
        for (int k=0; k < perf.length; ++k)
            perf[k] = predictors[k].getPerformance();
        return perf;
    }

    /**
     * 1 stands for the default CDK fingerprint and 2 for a version named by a stored bitset
     * identifier; loading accepts only these two values.
     */
    protected int fingerprintVersion = 2;
    protected MaskedFingerprintVersion maskedFingerprintVersion;
    protected IOKRModel iokr;

    /**
     * Written after the last tree inside the compressed block; readTrees compares it after reading
     * all trees to confirm that the stored lengths matched the text.
     */
    private static final String CHECK = "end of tree block.";
    /**
     * A fixed marker byte written before and after the IOKR payload; checkMagicNumber throws if
     * the byte read back differs.
     */
    private static final byte MAGIC_NUMBER_CHECK_ALIGNMENT = (byte)'\256';
    protected static final byte IOKR_IS_ENABLED = 0b00000001;


    public IOKRModel getIOKRModel() {
        return iokr;
    }

    public double[] getPrecursorMz() {
        return precursors;
    }

    /**
     * Counted from trainingTrees, which has the same length as the other per-compound arrays after
     * construction or load.
     */
    public int numberOfTrainingData() {
        return trainingTrees.length;
    }

    public int numberOfFingerprints() {
        return fingerprintIndizes.length;
    }

    public String getVersion() {
        return version;
    }

    public int numberOfKernels() {
        return kernels.length;
    }

    public MaskedFingerprintVersion getMaskedFingerprintVersion() {
        return maskedFingerprintVersion;
    }

    public int getFingerprintVersion(){
        return fingerprintVersion;
    }


    /**
     * Writes, in order: the format id, version, counts, names, InChIs, trees, precursors, spectra,
     * fingerprint indices, sparse training fingerprints, normalization type, kernels,
     * normalization vector, predictors, fingerprint version and IOKR. loadFromStream reads the
     * same sequence, and moving any step breaks every later read.
     */
    public void dump(OutputStream outputStream) throws IOException {
        final DataOutputStream out = new DataOutputStream(outputStream);
        out.writeShort(VERSION_ID);
        // General info
        out.writeUTF(version);

        // record counts
        out.writeInt(trainingTrees.length);
        // loadFromStream sizes its arrays from these counts before reading any content, and
        // readers such as readDoubleArray throw when a later prefix disagrees with them.
        out.writeInt(fingerprintIndizes.length);
        out.writeInt(kernels.length);

        // data: names, inchis, training trees, spectra, fingerprint indizes, training fingerprints
        writeStringArray(out, names);
        writeStringArray(out, inchis);
        writeTrees(out, trainingTrees);
        writeDoubleArray(out, precursors);
        SpectrumBinaryWriter.writeSpectra(out, trainingSpectra);
        writeIntArray(out, fingerprintIndizes);
        // Each training fingerprint is stored sparsely as the positions of its set bits: a count,
        // then that many shorts. For example, bits {5, 40} become int 2, short 5, short 40.
        for (int i=0; i < trainingFingerprints.length; ++i) {
            short[] indizes = trainingFingerprints[i].toIndizesArray();
            out.writeInt(indizes.length);
            writeShortArray(out, indizes);
        }

        // data: normalization, kernel matrices, normalization vector
        // normalization
        out.writeUTF(NormalizationType.ENABLED_NORMALIZATION_TYPE.name());
        // kernels

        for (int i=0; i < kernels.length; ++i) {
            out.writeUTF(kernels[i].kernelName);
            out.writeDouble(kernels[i].weight);
            // Normalizations are written only when normalizing before centering, and the diagonal
            // only when normalizing after. The reader checks the same two flags, so both sides
            // stay in step.
            if (NormalizationType.ENABLED_NORMALIZATION_TYPE.isNormalizingBeforeCentering()) writeDoubleArray(out, kernels[i].getNormalizations());

            out.writeDouble(kernels[i].kernelCentering.average);
            writeDoubleArray(out, kernels[i].kernelCentering.averages);
            if (NormalizationType.ENABLED_NORMALIZATION_TYPE.isNormalizingAfterCentering()) writeDoubleArray(out, kernels[i].kernelCentering.diagonal);
        }


        // data normalization vector
        writeDoubleArray(out, kernelNormalizationVector);

        //predictors.length should be equal to out.numberOfFingerprint
        for (int i=0; i < predictors.length; ++i) {
            final Predictor predictor = predictors[i];
            out.writeInt(predictor.realIndex);
            out.writeDouble(predictor.rho);
            out.writeDouble(predictor.probA);
            out.writeDouble(predictor.probB);
            // This explicit count comes before writeDoubleArray's own length prefix. The reader
            // uses it to size both coefficients and supportVectors, so supportVectors must be
            // exactly as long as coefficients.
            out.writeInt(predictor.coefficients.length);
            writeDoubleArray(out, predictor.coefficients);
            writeIntArray(out, predictor.supportVectors);
            // write performance statistics
            out.writeDouble(predictor.tp);
            out.writeDouble(predictor.fp);
            out.writeDouble(predictor.tn);
            out.writeDouble(predictor.fn);
        }
        out.writeInt(fingerprintVersion);
        // For any version other than 1, the mask's underlying version is cast to
        // CdkFingerprintVersion and its bitset identifier is stored. loadFromStream reads that
        // identifier only when the version is 2.
        if (fingerprintVersion != 1)
            out.writeLong(((CdkFingerprintVersion)maskedFingerprintVersion.getMaskedFingerprintVersion()).getBitsetIdentifier());

        // IOKR comes last, so loading can stop before it when loadIOKR is false.
        writeIOKR(out);

    }

    /**
     * A leading int 0 marks that no model is present. Otherwise the layout is: compatibility
     * version, marker, allowed indices, predictor model, kernel weights, gamma, row means, marker.
     */
    private void writeIOKR(DataOutputStream out) throws IOException {
        if (iokr == null) {
            out.writeInt(0);
        } else {
            out.writeInt(iokr.getBinaryCompatibilityVersion());
            // protection
            writeMagicNumber(out);
            int[] indizes = iokr.getFingerprintVersion().allowedIndizes();
            out.writeInt(indizes.length);
            writeIntArray(out,indizes);


            writeDoubleArray(out, iokr.getPredictor().getModel());
            writeDoubleArray(out, iokr.getPredictor().getMklWeights());
            out.writeDouble(iokr.getScorer().getGamma());
            writeDoubleArray(out, iokr.getScorer().getRowMean());

            writeMagicNumber(out);
        }
    }

    /**
     * 0 yields null, 1 is parsed, and any other version throws an IOException.
     */
    private IOKRModel readIOKR(DataInputStream in) throws IOException {
        final int iokrVersion = in.readInt();
        if (iokrVersion == 0) return null;
        else if (iokrVersion == 1) {
            return parseStandardIOKRVersion(in);
        } else throw new IOException("Unknown IOKR version " + iokrVersion);
    }

    /**
     * All array sizes come from this instance, the triangle from the training count and the
     * weights from the kernel count. This must therefore run after the training fingerprints are
     * built, which loadFromStream ensures by reading IOKR last.
     */
    private IOKRModel parseStandardIOKRVersion(DataInputStream in) throws IOException {


        checkMagicNumber(in);// protection
        // fingerprintvsersion
        final int indexCount = in.readInt();
        final int[] indizes = new int[indexCount];
        readIntArray(in, indizes);
        // build mask
        final MaskedFingerprintVersion.Builder builder = MaskedFingerprintVersion.buildMaskFor(getMaskedFingerprintVersion().getMaskedFingerprintVersion());
        builder.disableAll();
        for (int index : indizes)
            builder.enable(index);
        final MaskedFingerprintVersion mfv = builder.toMask();

        final int trainingCount = numberOfTrainingData();
        // Sized for a triangle including the diagonal, n(n+1)/2 values; 4 training compounds give
        // 4·5/2 = 10 doubles. readDoubleArray throws if the stored length differs.
        final int triangularSize = trainingCount * (trainingCount + 1) / 2;
        final double[] triangularMatrix = new double[triangularSize];
        readDoubleArray(in, triangularMatrix);

        // The number of stored weights must equal the number of kernels, or readDoubleArray
        // throws.
        final double[] weights = new double[numberOfKernels()];
        readDoubleArray(in, weights);

        final double gamma = in.readDouble();
        final double[] rowMean = new double[trainingCount];
        readDoubleArray(in, rowMean);

        checkMagicNumber(in); // protection

        // one masked fingerprint per training compound
        final ArrayFingerprint[] fps = new ArrayFingerprint[trainingCount];
        for (int i=0, n = trainingCount; i < n; ++i){
            // Each training fingerprint is reduced to the IOKR positions; the result is cast to
            // ArrayFingerprint for IOKRScore.
            fps[i] = (ArrayFingerprint) mfv.mask(trainingFingerprints[i]);
        }
        return new IOKRModel(mfv, new IOKRPredict(triangularMatrix, weights), new IOKRScore(fps,rowMean,gamma));
    }

    private void checkMagicNumber(DataInputStream in) throws IOException {
        if (in.readByte() != MAGIC_NUMBER_CHECK_ALIGNMENT) {
            throw new IOException("Missalignment happened! Critical error in data serialization of TrainedCSIFingerID!");
        }
    }

    private void writeMagicNumber(DataOutputStream out) throws IOException {
        out.writeByte(MAGIC_NUMBER_CHECK_ALIGNMENT);
    }


    /**
     * Layout: tree count, the char length of each tree's JSON, the compressed byte size, a '*'
     * control byte, then the gzip bytes holding all JSON strings followed by CHECK.
     */
    private void writeTrees(DataOutputStream out, FTree[] trainingTrees) throws IOException {
        // The initial capacity allows 1024 bytes per tree and grows as needed.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024*trainingTrees.length);
        final int[] offsets = new int[trainingTrees.length];
        final FTJsonWriter jsonWriter = new FTJsonWriter();
        final GZIPOutputStream zippedStream = new GZIPOutputStream(outputStream);
        final OutputStreamWriter writer = new OutputStreamWriter(zippedStream, Charset.forName("UTF-8"));
        // write trees to a stream
        for (int k=0; k < trainingTrees.length; ++k) {
            final String jsonString = jsonWriter.treeToJsonString(trainingTrees[k]);
            writer.write(jsonString);
            // Stores the char length of each JSON string, not its byte count, because readTrees
            // reads characters from a decoding reader.
            offsets[k]=jsonString.length();
        }
        // check some stuff
        writer.write(CHECK);
        // Closing the writer flushes it and finishes the gzip stream, so toByteArray below holds
        // the complete compressed block.
        writer.close();
        // get compressed trees
        final byte[] bytes = outputStream.toByteArray();

        // write stuff to output stream
        out.writeInt(trainingTrees.length);
        for (int offset : offsets) out.writeInt(offset);
        out.writeInt(bytes.length);
        // 1 byte for control
        out.writeByte('*');
        out.write(bytes);
    }

    /**
     * Reads the block that writeTrees produced. It uses the stored char lengths to cut the
     * decompressed text into one JSON string per tree, then checks that CHECK follows.
     */
    private FTree[] readTrees(DataInputStream in) throws IOException {
        final int numberOfTrees = in.readInt();
        final FTree[] trees = new FTree[numberOfTrees];
        final int[] lengths = new int[numberOfTrees];
        //read sizes
        for (int i=0; i < lengths.length; ++i) lengths[i] = in.readInt();
        // read string size
        int byteSize = in.readInt();

        // 1 byte control check
        final int controlByte = in.readByte();
        if (controlByte != '*') throw new IOException("Alignment problem. File seems to be corrupted");
        // read string
        final byte[] bytes =  new byte[byteSize];
        int bytesRead = 0;
        // read may return fewer bytes than requested, so the loop runs until the array is full; -1
        // means the stream ended early.
        do {
            final int n = in.read(bytes, bytesRead, bytes.length-bytesRead);
            if (n < 0) throw new EOFException("Tree block ends too early. File seems to be corrupted");
            bytesRead += n;
        } while (bytesRead < bytes.length);
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        final GZIPInputStream zippedInStream = new GZIPInputStream(inputStream);
        final InputStreamReader reader = new InputStreamReader(zippedInStream, Charset.forName("UTF-8"));
        // initialize buffer (should be large enough)
        int maxSize = 0;
        for (int length : lengths) maxSize = Math.max(maxSize, length);
        // The buffer is sized to the longest tree or CHECK, so every tree and CHECK fit.
        final char[] buffer = new char[Math.max(maxSize, CHECK.length())];
        final FTJsonReader jsonReader = new FTJsonReader();
        for (int k=0; k < lengths.length; ++k) {
            readFully(reader, buffer, lengths[k]);
            final String json = new String(buffer, 0, lengths[k]);
            // On a RuntimeException the stack trace and the JSON are printed and trees[k] stays
            // null. Reading continues with the next tree, since the stored lengths keep the reader
            // aligned.
            try {
                trees[k] = jsonReader.treeFromJsonString(json, null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                System.err.println(json);
            }
        }
        // check some stuff
        readFully(reader, buffer, CHECK.length());
        // A mismatch here means the stored lengths and the text disagree.
        if (!new String(buffer, 0, CHECK.length()).equals(CHECK))
            throw new IOException("Alignment problem. File seems to be corrupted");
        reader.close();
        return trees;
    }

    /**
     * reads length chars, as many reads as that takes; a premature end throws EOFException
     */
    private static void readFully(Reader reader, char[] buffer, int length) throws IOException {
        // Reader.read may deliver fewer chars than asked, so the loop keeps reading until length
        // chars are in the buffer.
        for (int read = 0; read < length; ) {
            final int n = reader.read(buffer, read, length - read);
            if (n < 0) throw new EOFException("Tree block ends too early. File seems to be corrupted");
            read += n;
        }
    }

    /**
     * Uses an int byte-count prefix before the UTF-8 bytes, unlike writeUTF's two-byte prefix.
     */
    private void writeString(DataOutputStream out, String s) throws IOException {
        final byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Reads the int byte count, then that many bytes, decoded as UTF-8.
     */
    private String readString(DataInputStream in) throws IOException {
        final int length = in.readInt();
        final byte[] bytes = new byte[length];
        int bytesRead = 0;
        do {
            bytesRead += in.read(bytes, bytesRead, bytes.length-bytesRead);
        } while (bytesRead < bytes.length);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Each string goes through writeUTF, which throws UTFDataFormatException if its encoded form
     * exceeds 65535 bytes.
     */
    private void writeStringArray(DataOutputStream out, String[] names) throws IOException {
        out.writeInt(names.length);
        for (String name : names) out.writeUTF(name);
    }

    private void readStringArray(DataInputStream in, String[] names) throws IOException {
        final int size = in.readInt();
        // The stored count must equal the preallocated length; names and inchis are sized from the
        // training count.
        if (names.length != size) throw new IndexOutOfBoundsException("Wrong ary length: " + size + " expected but " + names.length + " given");
        for (int k=0; k < names.length; ++k) names[k] = in.readUTF();
    }

    /**
     * Loads without the IOKR model.
     */
    public static TrainedCSIFingerId load(File file) throws IOException {
        return load(file, false);
    }

    public static TrainedCSIFingerId load(File file, boolean loadIOKR) throws IOException {
        // try-with-resources closes the file even when loading throws.
        try (final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))){
            TrainedCSIFingerId instance = new TrainedCSIFingerId();
            instance.loadFromStream(stream, loadIOKR);
            return instance;
        }
    }

    public static TrainedCSIFingerId load(InputStream in) throws IOException {
        return load(in, false);
    }

    /**
     * The caller keeps ownership of in; it is not closed here.
     */
    public static TrainedCSIFingerId load(InputStream in, boolean loadIOKR) throws IOException {
        TrainedCSIFingerId instance = new TrainedCSIFingerId();
        instance.loadFromStream(in, loadIOKR);
        return instance;
    }

    /**
     * Mirrors dump step by step. A wrong format id gives an IOException, and a different
     * normalization type or an unknown fingerprint version gives a RuntimeException.
     */
    private  void loadFromStream(InputStream inputStream, boolean loadIOKR) throws IOException {
        final DataInputStream in =  new DataInputStream(inputStream);
        final short versionId = in.readShort();
        if (versionId != VERSION_ID) throw new IOException("Incompatible version ids. Binary format is in v" + versionId + " but script expects version v" + VERSION_ID);
        this.version = in.readUTF();

        final int trainingCount = in.readInt();
        this.names = new String[trainingCount];
        this.inchis = new String[trainingCount];
        this.trainingSpectra = new SimpleSpectrum[trainingCount];
        this.trainingTrees = new FTree[trainingCount];
        this.precursors = new double[trainingCount];
        // Allocated from the stored counts so that the read helpers can check each length prefix
        // against them.
        this.kernelNormalizationVector = new double[trainingCount];

        final int fingerprintCount = in.readInt();
        this.fingerprintIndizes = new int[fingerprintCount];
        this.predictors = new Predictor[fingerprintCount];
        this.trainingFingerprints = new ArrayFingerprint[trainingCount];

        final int kernelCount = in.readInt();
        this.kernels = new KernelMatrix[kernelCount];

        readStringArray(in, names);
        readStringArray(in, inchis);
        // readTrees uses its own stored count and replaces the array allocated above; readSpectra
        // does the same for trainingSpectra.
        this.trainingTrees = readTrees(in);
        readDoubleArray(in, precursors);
        this.trainingSpectra = SpectrumBinaryReader.readSpectra(in);
        readIntArray(in, fingerprintIndizes);

        // read bitset positions as short array
        final short[][] indizes = new short[trainingCount][];
        // The set-bit positions are held until the fingerprint version is read near the end,
        // because building an ArrayFingerprint needs that version.
        for (int i=0; i < this.trainingFingerprints.length; ++i) {
            final int length = in.readInt();
            indizes[i] = new short[length];
            readShortArray(in, indizes[i]);
        }

        // read normalization type

        final String normType = in.readUTF();
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
        final NormalizationType normalizationType = NormalizationType.valueOf(normType);

        if (normalizationType != NormalizationType.ENABLED_NORMALIZATION_TYPE) {
            throw new RuntimeException("Current version of CSI:FingerID is not compatible with fingerid.data: Normalization Type differs! Current: " + NormalizationType.ENABLED_NORMALIZATION_TYPE.toString() + ", in fingerid.data: " + normalizationType.toString());
        }

        for (int i=0; i < kernels.length; ++i) {
            final String name = in.readUTF();
            final double weight = in.readDouble();
            // When the type does not normalize before centering, normalizations keeps its default
            // values and is passed on as is.
            final double[] normalizations = new double[trainingCount];
            if (normalizationType.isNormalizingBeforeCentering()){
                readDoubleArray(in, normalizations);
            }
            final double average = in.readDouble();
            final double[] averages = new double[trainingCount];
            readDoubleArray(in, averages);
            final double[] diagonal;
            if (normalizationType.isNormalizingAfterCentering()){
                diagonal = new double[trainingCount];
                readDoubleArray(in, diagonal);
            } else diagonal = null;
            kernels[i] = new KernelMatrix(name,new KernelCentering(average, averages, diagonal), normalizations, weight);
        }
        // read kernel normalization vector
        readDoubleArray(in, kernelNormalizationVector);

        for (int i=0; i < predictors.length; ++i) {
            final int index = in.readInt();
            final double rho = in.readDouble();
            final double probA = in.readDouble();
            final double probB = in.readDouble();
            // One count sizes both coeffs and vectors; the prefixes inside the two arrays must
            // agree with it.
            final int coefficientCount = in.readInt();
            final double[] coeffs = new double[coefficientCount];
            final int[] vectors = new int[coefficientCount];
            readDoubleArray(in, coeffs);
            readIntArray(in, vectors);
            final double tp = in.readDouble();
            final double fp = in.readDouble();
            final double tn = in.readDouble();
            final double fn = in.readDouble();
            predictors[i] = new Predictor(index, rho, probA, probB, coeffs, vectors);
            predictors[i].setStatistics(tp,fp,tn,fn);
        }

        // version 1 uses the default CDK fingerprint, version 2 stores a bitset identifier
        fingerprintVersion = in.readInt();
        if (fingerprintVersion == 1){
            final FingerprintVersion fp = CdkFingerprintVersion.getDefault();
            // Every bit is disabled first and then only fingerprintIndizes are enabled, so the
            // mask covers exactly the positions that have predictors.
            final MaskedFingerprintVersion.Builder builder = MaskedFingerprintVersion.buildMaskFor(fp).disableAll();
            for (int index : fingerprintIndizes) builder.enable(index); // enable only used bits
            this.maskedFingerprintVersion=builder.toMask();
        } else if (fingerprintVersion == 2) {
            final long identifier = in.readLong();
            final CdkFingerprintVersion version = CdkFingerprintVersion.getFromBitsetIdentifier(identifier);
            final MaskedFingerprintVersion.Builder builder = MaskedFingerprintVersion.buildMaskFor(version).disableAll();
            for (int index : fingerprintIndizes) builder.enable(index); // enable only used bits
            this.maskedFingerprintVersion=builder.toMask();
        } else throw new RuntimeException("Unknown fingerprint version: " + fingerprintVersion);


        // intitialize training fingerprints
        for (int i=0; i < trainingCount; ++i) {
            this.trainingFingerprints[i] = new ArrayFingerprint(maskedFingerprintVersion.getMaskedFingerprintVersion(), indizes[i]);
            // Each short array is dropped once it has been wrapped, so it can be freed during the
            // loop.
            indizes[i] = null;
        }

        // When false, the IOKR bytes remain unread in the stream.
        if (loadIOKR) {
            this.iokr = readIOKR(in);
        }
    }

    private void readShortArray(DataInputStream in, short[] ary) throws IOException {
        for (int i=0; i < ary.length; ++i) ary[i] = in.readShort();
    }

    private void writeShortArray(DataOutputStream out,short[] ary) throws IOException {
        for (int i=0; i < ary.length; ++i) out.writeShort(ary[i]);
    }

    private void readDoubleArray(DataInputStream in, double[] ary) throws IOException {
        final int size = in.readInt();
        if (ary.length != size) throw new IndexOutOfBoundsException("Wrong ary length: " + size + " expected but " + ary.length + " given");
        for (int i=0; i < ary.length; ++i) ary[i] = in.readDouble();
    }

    /**
     * Bit k of each byte holds element 8j+k, least significant bit first. A trailing byte is
     * always read, even when the length is a multiple of 8, to match writeBooleanArray. Example:
     * length 10 reads one full byte and then a byte that supplies 2 elements.
     */
    private void readBooleanArray(DataInputStream in, boolean[] ary) throws IOException {
        final int size = in.readInt();
        if (ary.length != size) throw new IndexOutOfBoundsException("Wrong ary length: " + size + " expected but " + ary.length + " given");
        final int n = ary.length / 8;
        final byte[] MASKS = new byte[8];
        for (int i=0; i < 8; ++i) MASKS[i] = (byte)(1 << i);
        int position = 0;
        for (int j=0; j < n; ++j) {
            final byte vector = in.readByte();
            for (int k=0; k < 8; ++k) {
                ary[position++] = (MASKS[k] & vector) == MASKS[k];
            }
        }
        // remaining bits
        final int rest = ary.length % 8;
        final byte vector = in.readByte();
        for (int k=0; k < rest; ++k) {
            ary[position++] = (MASKS[k] & vector) == MASKS[k];
        }

    }

    private void readIntArray(DataInputStream in, int[] ary) throws IOException {
        final int size = in.readInt();
        if (ary.length != size) throw new IndexOutOfBoundsException("Wrong ary length: " + size + " expected but " + ary.length + " given");
        for (int i=0; i < ary.length; ++i) ary[i] = in.readInt();
    }

    /**
     * The whole model goes through the ObjectOutputStream in dump's binary format.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        dump(outputStream);
    }

    /**
     * Unlike the public load methods, this always reads the IOKR part.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.loadFromStream(in, true);
    }

    /**
     * Left empty, so a stream without this class's data leaves all fields at their defaults.
     */
    private void readObjectNoData() throws ObjectStreamException {

    }

    private void writeIntArray(DataOutputStream out,int[] ary) throws IOException {
        out.writeInt(ary.length);
        for (int i=0; i < ary.length; ++i) out.writeInt(ary[i]);
    }

    private void writeDoubleArray(DataOutputStream out, double[] ary) throws IOException {
        out.writeInt(ary.length);
        for (int i=0; i < ary.length; ++i) out.writeDouble(ary[i]);
    }

    /**
     * Packs 8 booleans per byte, least significant bit first, and always adds a trailing byte.
     * Example: length 10 writes int 10, one byte for elements 0 to 7, then a byte with elements 8
     * and 9 in bits 0 and 1.
     */
    private void writeBooleanArray(DataOutputStream out, boolean[] ary) throws IOException {
        out.writeInt(ary.length);
        final int n = ary.length / 8;
        int position = 0;
        // write chunks of 8
        for (int j=0; j < n; ++j) {
            byte vec = 0;
            byte mask = 1;
            for (int k=0; k < 8; ++k) {
                if (ary[position++]) vec |= mask;
                mask<<=1;
            }
            out.writeByte(vec);
        }
        // write remaining bits
        byte vec=0;
        byte mask=1;
        final int rest = ary.length % 8;
        for (int i=0; i < rest; ++i) {
            if (ary[position++]) vec |= mask;
            mask<<=1;
        }
        out.write(vec);
    }

    /**
     * The getters return the internal arrays directly, so changes made by callers alter this model
     * and what dump writes.
     */
    public String[] getNames() {
        return names;
    }

    public String[] getInchis() {
        return inchis;
    }

    public FTree[] getTrainingTrees() {
        return trainingTrees;
    }

    public SimpleSpectrum[] getTrainingSpectra() {
        return trainingSpectra;
    }

    public int[] getFingerprintIndizes() {
        return fingerprintIndizes;
    }

    public ArrayFingerprint[] getTrainingFingerprints() {
        return trainingFingerprints;
    }

    public KernelMatrix[] getKernels() {
        return kernels;
    }

    public Predictor[] getPredictors() {
        return predictors;
    }

    public double[] getKernelNormalizationVector() {
        return kernelNormalizationVector;
    }

    public IOKRModel getIokr() {
        return iokr;
    }

    /**
     * The model set here is written by the next dump; null writes the 0 marker.
     */
    public void setIokr(IOKRModel iokr) {
        this.iokr = iokr;
    }
}
