package midalor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Peptide scoring on a precursor model: signal, propeptides, cleavage sites, peptides. */
public class PeptideTest {

    static final String[] LABELS = {"SIGNAL", "CLEAV3", "PROPEP1", "PROPEP2", "PC1-4", "PC2-4", "PEPTIDE1", "PEPTIDE2", "PROPEP", "PEPTIDE"};
    // signal LLLLLLL, its cleavage A at 7, propeptide EEEE, site K at 12, peptide WFYWFY, site R at 19, propeptide
    static final String PRECURSOR = "LLLLLLLAEEEEKWFYWFYREEEEE";

    static int aa(char c) {
        return Arrays.asList(Model.aminoAcids).indexOf(String.valueOf(c));
    }

    static double[] emits(String residues) {
        double[] b = new double[22];
        Arrays.fill(b, 0.1 / (22 - residues.length()));
        for (char c : residues.toCharArray()) b[aa(c)] = 0.9 / residues.length();
        return b;
    }

    static Model precursorModel() {
        String[] emitted = {"L", "A", "E", "E", "KR", "KR", "WFY", "WFY", "E", "WFY"};
        double[][] b = new double[10][];
        for (int i = 0; i < 10; i++) b[i] = emits(emitted[i]);
        double[][] a = new double[10][10];
        double[][] edges = { // from, to, probability
            {0, 0, 0.8}, {0, 1, 0.2}, {1, 8, 0.5}, {1, 2, 0.5}, {2, 2, 0.8}, {2, 4, 0.2},
            {8, 8, 0.8}, {8, 4, 0.1}, {8, 5, 0.1}, {4, 9, 0.4}, {4, 6, 0.3}, {4, 7, 0.3},
            {5, 8, 0.5}, {5, 3, 0.5}, {9, 9, 0.8}, {9, 5, 0.1}, {9, 4, 0.1},
            {6, 6, 0.8}, {6, 5, 0.2}, {7, 7, 0.8}, {7, 5, 0.2}, {3, 3, 1}};
        for (double[] e : edges) a[(int) e[0]][(int) e[1]] = e[2];
        double[] pi = new double[10];
        pi[0] = 1;
        Model m = DecodingTest.model(LABELS, pi, a, b);
        m.pdfLengths = new double[10][];
        m.pdfLengths[9] = new double[31];
        Arrays.fill(m.pdfLengths[9], 1.0 / 31);
        m.pdfLengths[6] = m.pdfLengths[9];
        return m;
    }

    static HmmAlgorithms scored(String protein) {
        ArrayList seq = new ArrayList();
        for (char c : protein.toCharArray()) seq.add(new int[] {aa(c)});
        HmmAlgorithms hmm = DecodingTest.scored(precursorModel(), seq);
        hmm.forwardBackwardTrellis();
        return hmm;
    }

    @Test
    public void cleavageCountAndExcludedStates() {
        HmmAlgorithms hmm = scored(PRECURSOR);
        assertEquals(2, hmm.forwardAlgoNumCleav(4), 0.05);
        assertEquals(1, scored("LLLLLLLAEEEEKWFYWFYWF").forwardAlgoNumCleav(4), 0.05);
        // excluding no state gives the forward likelihood; excluding states can only lower it
        assertEquals(hmm.getObsSeqProba(), hmm.computeProbaExcludingStates(new ArrayList()), 1e-9);
        double without = hmm.computeProbaExcludingStates(new ArrayList(Arrays.asList("PEPTIDE", "PEPTIDE1")));
        assertTrue(without < hmm.getObsSeqProba() - 0.1);

        // the expected count, saturated at number-1, against every state path; cleavage states may start
        Model m = DecodingTest.model(new String[] {"OTHER", "PC1-4", "PC2-4"}, new double[] {0.5, 0.3, 0.2},
                new double[][] {{0.6, 0.2, 0.2}, {0.3, 0.5, 0.2}, {0.4, 0.1, 0.5}}, new double[][] {{0.7, 0.3}, {0.2, 0.8}, {0.4, 0.6}});
        for (int[] o : new int[][] {{1}, {1, 0, 1, 1, 0}}) {
            double[] p = DecodingTest.pathProbas(m, o);
            double total = 0, expected = 0;
            for (int code = 0; code < p.length; code++) {
                int count = 0;
                for (int q : DecodingTest.path(code, 3, o.length)) if (q > 0) count++;
                total += p[code];
                expected += p[code] * Math.min(count, 1);
            }
            HmmAlgorithms small = DecodingTest.scored(m, DecodingTest.obs(o));
            small.forwardBackwardTrellis();
            assertEquals(expected / total, small.forwardAlgoNumCleav(2), 1e-9);
        }
    }

    @Test
    public void compositionScoreAveragesPropeptideAndPeptideEmissions() {
        HmmAlgorithms hmm = scored("EWK");
        Model m = hmm.lambda;
        double expected = 0;
        for (char c : "EWK".toCharArray()) expected += 0.5 * Math.log(m.b[8][aa(c)]) + 0.5 * Math.log(m.b[9][aa(c)]);
        assertEquals(expected, hmm.computeCompositionScore(), 1e-12);
    }

    @Test
    public void bestPeptideLiesBetweenTheCleavageSites() {
        HmmAlgorithms hmm = scored(PRECURSOR);
        // candidates are scored with logs of posteriors and length probabilities, never above 0:
        // the best one is taken, not the starting value
        double best = hmm.computeBestPeptide(2), best2 = hmm.computeBestPeptide2(2, 3);
        assertTrue(best < 0 && best > -100);
        assertTrue(best2 < 0 && best2 > -100);
        // both sites are taken: the peptide runs from sizei+2 to sizej-1, K at 12 and R at 19
        assertEquals(Arrays.asList(14.0, 18.0), hmm.computeBestPeptide3(2, PRECURSOR).subList(1, 3));
        hmm.lambda.pdfLengths[9] = hmm.lambda.pdfLengths[9].clone();
        hmm.lambda.pdfLengths[9][6] = 0; // a peptide of 6 residues, as between K and R, is ruled out
        assertNotEquals(Arrays.asList(14.0, 18.0), hmm.computeBestPeptide3(2, PRECURSOR).subList(1, 3));
        assertEquals(Arrays.asList(14.0, 18.0), hmm.computeBestPeptide4(2).subList(1, 3));
    }
}
