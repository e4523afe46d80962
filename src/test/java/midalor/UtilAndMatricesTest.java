/*
 * Checks Util's column conservation, letter codes, statistics and smoothing, then
 * SimilarityMatrix's normalisations, and finally HmmAlgorithms' printing and length formatting
 * plus ListComparator ordering. Small helpers build the raw lists and integer columns these APIs
 * take. The matrix tests read data/BLOSUM62.txt relative to the working directory. The printing
 * test swaps System.out for a buffer and compares the exact text.
 */
package midalor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Test;

import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

/** Column conservation, Util helpers, substitution matrices, printing helpers. */
public class UtilAndMatricesTest {

    /**
     * Turns each character into its Util.checkLetter code, one entry per sequence, so "W" becomes
     * 17 and "B" becomes 22.
     */
    static int[] column(String residues) {
        int[] res = new int[residues.length()];
        for (int k = 0; k < res.length; k++) res[k] = Util.checkLetter(residues.substring(k, k + 1));
        return res;
    }

    @Test
    public void conservationInertiaRanksColumns() {
        Util util = new Util();
        // The matrix is loaded before the columns are scored.
        util.readSimilarityMatrix("data/BLOSUM62.txt");
        ArrayList columns = new ArrayList();
        for (String c : new String[] {"WWWW", "ILVI", "WGDP", "W-B-"}) columns.add(column(c));
        // An identical column scores 1, and the similar hydrophobic column scores below 1 but
        // above the mixed one.
        double[] cons = util.computeConservationInertia(columns);
        assertEquals(1, cons[0], 1e-12);
        assertTrue(cons[1] < 1 && cons[1] > cons[2]);
        assertEquals(1, cons[3], 0); // one standard residue: no pair to compare
    }

    /**
     * Boxes each value as a Double in a raw ArrayList, the list type the Util statistics and
     * smoothing methods take.
     */
    static ArrayList doubles(double... values) {
        ArrayList res = new ArrayList();
        for (double v : values) res.add(v);
        return res;
    }

    /**
     * Fails if the test runs longer than ten seconds.
     */
    @Test(timeout = 10000)
    public void utilHelpers() {
        assertEquals("HUMAN", Util.determineOrganism("ENSP00000354587"));
        assertEquals("MOUSE", Util.determineOrganism("ENSMUSP00000020128"));
        assertEquals("CHICKEN", Util.determineOrganism("ENSGALP00000012345"));
        assertEquals("TETRAODON", Util.determineOrganism("GSTENP00012345001"));
        assertEquals("UNKNOWN", Util.determineOrganism("YP_003024028"));
        assertEquals(17, Util.checkLetter("W"));
        assertEquals(22, Util.checkLetter("B"));
        assertEquals(2.5, Util.computeAverage(doubles(1, 2, 3, 4)), 1e-12);
        // Mean 2.5 gives squared deviations 2.25, 0.25, 0.25 and 2.25, summing to 5; dividing by 4
        // gives 1.25, and dividing by 3 gives 5/3 below.
        assertEquals(1.25, Util.computeVariance(doubles(1, 2, 3, 4)), 1e-12);
        assertEquals(5.0 / 3, Util.computeUnbiasedVariance(doubles(1, 2, 3, 4)), 1e-12);
        // Rows are divided by 4 and by 2 respectively, and the rows may have different lengths.
        assertTrue(Arrays.deepEquals(new double[][] {{0.5, 1}, {-1, 1, 0.5}}, Util.normaliseMatrix(new double[][] {{2, 4}, {-2, 2, 1}})));
        // The expected value is the normal density with standard deviation 2 taken one standard
        // deviation out, and 3 and 1 differ by exactly 2.
        assertEquals(1 / (Math.sqrt(2 * Math.PI) * 2) * Math.exp(-0.5), Util.gaussianKernel(2, 3, 1), 1e-12);

        // with a narrow kernel the smoothed distribution is the normalised bin counts
        TreeMap smoothed = Util.smooth(doubles(2, 1, 1), 0.01, 3, false);
        // The two 1s fall under key 2 and the 2 under key 3, leaving key 1 empty.
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), new ArrayList(smoothed.keySet()));
        assertEquals(0, (Double) smoothed.get(1.0), 1e-9);
        assertEquals(2.0 / 3, (Double) smoothed.get(2.0), 1e-9);
        assertEquals(1.0 / 3, (Double) smoothed.get(3.0), 1e-9);
        // with norm the bins run from min to max: 0 in the first half, 2, 2.5 and 3 in the second
        smoothed = Util.smooth(doubles(3, 0, 2.5, 2), 0.01, 2, true);
        // One of the four values lands in the first half, giving 0.25, and three land in the
        // second, giving 0.75.
        assertEquals(Arrays.asList(0.5, 1.0), new ArrayList(smoothed.keySet()));
        assertEquals(0.25, (Double) smoothed.get(0.5), 1e-9);
        assertEquals(0.75, (Double) smoothed.get(1.0), 1e-9);
        // equal values have no range: they all fall in the first bin
        assertEquals(1, (Double) Util.smooth(doubles(4, 4, 4), 0.01, 2, true).get(0.5), 1e-9);
    }

    /**
     * Both loops run to m.length, so only square matrices are checked in full.
     */
    static void assertSymmetric(double[][] m) {
        for (int i = 0; i < m.length; i++) for (int j = 0; j < m.length; j++) assertEquals(m[i][j], m[j][i], 1e-12);
    }

    @Test
    public void substitutionMatrixNormalisations() {
        SimilarityMatrix sim = new SimilarityMatrix();
        sim.setSimilarityMatrix(SimilarityMatrix.blosum50);
        sim.completeSubstitutionMatrix();
        double[][] full = sim.getSimilarityMatrix();
        assertSymmetric(full);
        // Entry [0][1] is -2 and W/W is 15.
        assertEquals(-2, full[0][1], 0);
        assertEquals(15, full[17][17], 0);
        // Each row is then rescaled so that its lowest entry becomes 0 and its highest becomes 1.
        sim.normaliseBlosum();
        for (double[] row : sim.getSimilarityMatrix()) {
            assertEquals(0, Arrays.stream(row).min().getAsDouble(), 0);
            assertEquals(1, Arrays.stream(row).max().getAsDouble(), 0);
        }
        // This runs on the already rescaled matrix and leaves it symmetric with a diagonal of 1
        // for the 20 standard residues.
        sim.normaliseBlosum2();
        assertSymmetric(sim.getSimilarityMatrix());
        for (int i = 0; i < 20; i++) assertEquals(1, sim.getSimilarityMatrix()[i][i], 1e-12);

        SimilarityMatrix blosum62 = new SimilarityMatrix();
        blosum62.readMatrixFromFile("data/BLOSUM62.txt");
        assertEquals(11, blosum62.getSimilarityMatrix()[17][17], 0); // W/W, in aminoAcids order
        blosum62.karlinlikeNormalisation();
        double[][] k = blosum62.getSimilarityMatrix();
        assertEquals(1, k[17][17], 1e-12);
        // A/S is 1/sqrt(4*4) before the row's min-max scaling; the row's lowest is A/W, -3/sqrt(4*11)
        double min = -3 / Math.sqrt(4 * 11);
        // With min about -0.452, the expected value is (0.25 + 0.452) / 1.452, about 0.4835.
        assertEquals((0.25 - min) / (1 - min), k[0][15], 1e-12);
    }

    @Test
    public void printingAndOrderingHelpers() {
        HmmAlgorithms hmm = new HmmAlgorithms();
        // The first row is min-max scaled, so 1 becomes (1 + 1) / 4 = 0.5, while the second row
        // comes back unchanged.
        assertTrue(Arrays.deepEquals(new double[][] {{0, 0.5, 1}, {0.5, 0.25}},
                hmm.formatLengthsDist(new double[][] {{-1, 1, 3}, {0.5, 0.25}})));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            HmmAlgorithms.printOut2DArray(new double[][] {{1, 2}});
            HmmAlgorithms.printOut2DMatrix(new DenseDoubleMatrix2D(new double[][] {{3}}));
            HmmAlgorithms.printOut1DMatrix(new DenseDoubleMatrix1D(new double[] {4}));
        } finally {
            // Restored in finally so that a failing print call cannot leave the buffer installed
            // for later tests.
            System.setOut(out);
        }
        String nl = System.lineSeparator();
        // Each print starts with a header line, and each row then prints its index followed by
        // tab-separated index:value pairs.
        assertEquals("Printing 2D array" + nl + "0\t0:1.0\t1:2.0\t" + nl + "Printing 2D matrix" + nl + "0\t0:3.0\t" + nl
                + "Printing 1D matrix" + nl + "0:4.0\t" + nl, buf.toString());

        ArrayList rows = new ArrayList();
        for (double v : new double[] {0.2, 0.9, 0.5}) rows.add(doubles(v * 10, v));
        // Compares rows by their element at index 1, and the expected result is descending: 0.9,
        // then 0.5, then 0.2.
        Collections.sort(rows, new ListComparator(1));
        assertEquals(Arrays.asList(doubles(9, 0.9), doubles(5, 0.5), doubles(2, 0.2)), rows);
    }
}
