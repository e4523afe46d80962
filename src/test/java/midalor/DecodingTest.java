/*
 * Checks the HmmAlgorithms decoders on small discrete models whose answers can be worked out by
 * hand or by brute force. model() fills a Model's fields and prepares it, obs() turns symbols into
 * positions of one-symbol arrays, and scored() wraps both in an HmmAlgorithms. pathProbas and path
 * enumerate every state path, so forward likelihoods, gamma, ksi and Viterbi scores can be
 * compared with exact sums and maxima. The tests rely on call order: the forward-backward pass
 * runs before posterior decoding or computeKsi, and setConsObs then computeConsObsLogScores run
 * before any conservation decoder.
 */
package midalor;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

/** Scoring and decoding one sequence, checked against brute-force enumeration. */
public class DecodingTest {

    /**
     * num_symbols comes from the width of b's first row; preparing here also replaces the static
     * symbolsMap and statesMap, so models built later in a test overwrite them.
     */
    static Model model(String[] labels, double[] pi, double[][] a, double[][] b) {
        Model m = new Model();
        m.labels = labels;
        m.num_states = pi.length;
        m.num_symbols = b[0].length;
        m.pi = pi;
        m.a = a;
        m.b = b;
        m.prepareModelForAlgorithms();
        return m;
    }

    /**
     * Loaded emits symbol 0 with 0.9 against fair's 0.5, and pi {0.6, 0.4} is stationary for these
     * transitions, so the state mix does not drift along a sequence.
     */
    static Model coin() {
        return model(new String[] {"fair", "loaded"}, new double[] {0.6, 0.4},
                new double[][] {{0.8, 0.2}, {0.3, 0.7}}, new double[][] {{0.5, 0.5}, {0.9, 0.1}});
    }

    /**
     * Each position is an int array, here holding one symbol; the varargs form lets a whole int[]
     * such as SEQ be passed.
     */
    static ArrayList obs(int... symbols) {
        ArrayList res = new ArrayList();
        for (int s : symbols) res.add(new int[] {s});
        return res;
    }

    static HmmAlgorithms scored(Model m, ArrayList seq) {
        HmmAlgorithms hmm = new HmmAlgorithms(m);
        hmm.setObSeq(seq);
        return hmm;
    }

    /** probability of each state path of length n, indexed by the path read as base-k digits */
    static double[] pathProbas(Model m, int[] o) {
        // Enumerates all k^n paths, 2^10 = 1024 for SEQ, multiplying the start, emission and
        // transition probabilities along each; the cost grows exponentially, so only short
        // sequences suit it.
        int k = m.num_states, total = (int) Math.pow(k, o.length);
        double[] res = new double[total];
        for (int code = 0; code < total; code++) {
            int[] q = path(code, k, o.length);
            double p = m.pi[q[0]] * m.b[q[0]][o[0]];
            for (int t = 1; t < o.length; t++) p *= m.a[q[t - 1]][q[t]] * m.b[q[t]][o[t]];
            res[code] = p;
        }
        return res;
    }

    static int[] path(int code, int k, int n) {
        int[] q = new int[n];
        // Digit t, least significant first, is the state at position t: code 6 with k = 2 and n =
        // 3 gives {0, 1, 1}.
        for (int t = 0; t < n; t++, code /= k) q[t] = code % k;
        return q;
    }

    static final int[] SEQ = {0, 1, 0, 0, 0, 0, 0, 1, 1, 0};

    @Test
    public void forwardBackwardPosteriorsAndKsiMatchEnumeration() throws Exception {
        Model m = coin();
        HmmAlgorithms hmm = scored(m, obs(SEQ));
        double logLik = hmm.forwardBackwardTrellis();
        double[] p = pathProbas(m, SEQ);
        double total = 0;
        double[][] gamma = new double[SEQ.length][2];
        double[][][] ksi = new double[SEQ.length - 1][2][2];
        // The sum of all path probabilities is P(O); adding each path's probability to its state
        // at t and to its transition at t gives unnormalised gamma and ksi, which are divided by
        // the total below.
        for (int code = 0; code < p.length; code++) {
            int[] q = path(code, 2, SEQ.length);
            total += p[code];
            for (int t = 0; t < SEQ.length; t++) gamma[t][q[t]] += p[code];
            for (int t = 0; t < SEQ.length - 1; t++) ksi[t][q[t]][q[t + 1]] += p[code];
        }
        assertEquals(Math.log(total), logLik, 1e-9);
        assertEquals(logLik, hmm.getObsSeqProba(), 0);
        hmm.computeKsi();
        // ksi is private in HmmAlgorithms, so it is read through reflection.
        Field ksiField = HmmAlgorithms.class.getDeclaredField("ksi");
        ksiField.setAccessible(true);
        double[][][] computedKsi = (double[][][]) ksiField.get(hmm);
        for (int t = 0; t < SEQ.length; t++) {
            for (int i = 0; i < 2; i++) {
                assertEquals(gamma[t][i] / total, hmm.gamma[t][i], 1e-9);
                // The t < SEQ.length - 1 guard skips ksi at the last position, which has no
                // following transition.
                for (int j = 0; t < SEQ.length - 1 && j < 2; j++) assertEquals(ksi[t][i][j] / total, computedKsi[t][i][j], 1e-9);
            }
        }
        // A different sequence must give a different likelihood, so the match above cannot come
        // from a result that ignores the observations.
        assertNotEquals(logLik, scored(m, obs(1, 1, 1, 1, 1, 1, 1, 1, 1, 1)).forwardBackwardTrellis(), 1e-3);
        // a last position holding only the left-out symbol 22 favours no state: the likelihood stays
        ArrayList gapAtEnd = obs(SEQ);
        gapAtEnd.add(new int[] {22});
        // Since the rows of a sum to 1, an emission of 1 for every state at the added position
        // leaves the total unchanged.
        assertEquals(logLik, scored(m, gapAtEnd).forwardBackwardTrellis(), 1e-9);
    }

    @Test
    public void viterbiFindsTheMostProbablePath() {
        Model m = coin();
        double[] p = pathProbas(m, SEQ);
        int best = 0;
        // The brute-force maximum gives both the expected log score and, decoded by path, the
        // expected state sequence.
        for (int code = 1; code < p.length; code++) if (p[code] > p[best]) best = code;
        HmmAlgorithms hmm = scored(m, obs(SEQ));
        assertEquals(Math.log(p[best]), hmm.myLogViterbiAlgorithm(), 1e-9);
        assertArrayEquals(path(best, 2, SEQ.length), hmm.qstar);
    }

    static int argmax(double[] v) {
        int best = 0;
        for (int i = 1; i < v.length; i++) if (v[i] > v[best]) best = i;
        return best;
    }

    @Test
    public void posteriorDecodingFollowsPosteriorsAndAllowedTransitions() {
        Model m = coin();
        HmmAlgorithms hmm = scored(m, obs(SEQ));
        hmm.forwardBackwardTrellis();
        hmm.optimalAccuracyDecoding();
        // With these transitions, posterior decoding picks the state of highest gamma at each
        // position.
        for (int t = 0; t < SEQ.length; t++) assertEquals(argmax(hmm.gamma[t]), hmm.qstar[t]);
        int[] single = hmm.qstar.clone();

        // the same sequence among several, through the multiple-sequence passes
        ArrayList seqs = new ArrayList();
        seqs.add(obs(1, 1, 0));
        seqs.add(obs(SEQ));
        // SEQ is the second of two sequences, so its decoded path is row 1; the multiple-sequence
        // passes run in forward, backward, gamma and decoding order.
        hmm.setObseqs(seqs);
        hmm.forwardAlgoForMultipleSequences();
        hmm.backwardAlgoForMultipleSequences();
        hmm.computeGammaForMultipleSequences();
        hmm.optimalAccuracyDecodingForMultipleSequences();
        assertArrayEquals(single, hmm.qstarForMultipleSequences[1]);

        // once loaded, the coin stays loaded: no decoded path goes back to fair
        Model oneWay = model(m.labels, m.pi, new double[][] {{0.8, 0.2}, {0, 1}}, m.b);
        hmm = scored(oneWay, obs(SEQ));
        hmm.forwardBackwardTrellis();
        hmm.optimalAccuracyDecoding();
        // a[1][0] is 0, so a decoder that honours the allowed transitions never places fair right
        // after loaded.
        for (int t = 1; t < SEQ.length; t++) assertFalse(hmm.qstar[t - 1] == 1 && hmm.qstar[t] == 0);
    }

    static int[] runLengths(int[] q, int state) {
        ArrayList<Integer> runs = new ArrayList<Integer>();
        for (int t = 0, len = 0; t <= q.length; t++) {
            // The loop runs one step past the end so that a run reaching the last position is
            // flushed: q {0, 1, 1, 0, 1} with state 1 gives {2, 1}.
            if (t < q.length && q[t] == state) len++;
            else if (len > 0) { runs.add(len); len = 0; }
        }
        return runs.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    public void semiMarkovViterbiKeepsTheStateLength() {
        Model m = model(new String[] {"background", "motif"}, new double[] {0.9, 0.1},
                new double[][] {{0.8, 0.2}, {0.5, 0.5}}, new double[][] {{0.9, 0.1}, {0.1, 0.9}});
        int[] seq = {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0};
        HmmAlgorithms plain = scored(m, obs(seq));
        plain.myLogViterbiAlgorithm();
        // Without length constraints the five motif symbols decode as one run of 5.
        assertArrayEquals(new int[] {5}, runLengths(plain.qstar, 1));

        m.pdfLengths = new double[][] {null, {0, 0, 0, 1}}; // the motif lasts exactly 3
        HmmAlgorithms semi = new HmmAlgorithms(m, obs(seq), false, true);
        // Limiting the motif to exactly 3 positions excludes the best unconstrained path, so the
        // semi-Markov score falls below the plain Viterbi score.
        assertTrue(semi.myLogSemiViterbi() < plain.myLogViterbiAlgorithm());
        assertArrayEquals(new int[] {3}, runLengths(semi.qstar, 1));

        // the same with conservation scores that favour no state
        m.statesConservation = new double[][] {{0.5, 0.5}, {0.5, 0.5}};
        // All-zero conservation values with flat distributions weigh both states alike, so the run
        // length of 3 must survive in the conservation decoder.
        assertArrayEquals(new int[] {3}, runLengths(semiDecoded(m, obs(seq), new double[seq.length]), 1));

        // a motif that ends the sequence is decoded whole by both decoders
        int[] endsInMotif = {0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1};
        assertArrayEquals(endsInMotif, semiDecoded(m, obs(endsInMotif), null));
        assertArrayEquals(endsInMotif, semiDecoded(m, obs(endsInMotif), new double[endsInMotif.length]));

        // with every state explicit, each run that the ends of the sequence do not cut has an allowed length
        Model helix = model(new String[] {"HELIX", "LOOP"}, new double[] {0.5, 0.5},
                new double[][] {{0.5, 0.5}, {0.5, 0.5}}, new double[][] {{0.8, 0.2}, {0.3, 0.7}});
        // HELIX runs may last 3 or 4 positions and LOOP runs 2 or 3.
        helix.pdfLengths = new double[][] {{0, 0, 0, 0.5, 0.5}, {0, 0, 0.5, 0.5}};
        assertInnerRunsAllowed(helix, semiDecoded(helix, obs(1, 1, 0, 0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1), null));
        Model core = model(new String[] {"core", "surface"}, new double[] {0.5, 0.5},
                new double[][] {{0.8, 0.2}, {0.2, 0.8}}, new double[][] {{0.5, 0.5}, {0.5, 0.5}});
        // Conservation alone separates the states: core puts 0.6 on the top quarter of [0, 1] and
        // surface 0.6 on the bottom quarter, while the emissions are uniform.
        core.statesConservation = new double[][] {{0.05, 0.1, 0.25, 0.6}, {0.6, 0.25, 0.1, 0.05}};
        core.pdfLengths = new double[][] {{0, 0, 0.5, 0.5}, {0, 0, 0.5, 0.5}};
        assertInnerRunsAllowed(core, semiDecoded(core, obs(new int[10]),
                new double[] {0.95, 0.9, 0.99, 0.92, 0.1, 0.05, 0.12, 0.2, 0.97, 0.91}));
    }

    /** the semi-Markov Viterbi path, with the conservation decoder where conservation values are given */
    static int[] semiDecoded(Model m, ArrayList seq, double[] cons) {
        HmmAlgorithms semi = new HmmAlgorithms(m, seq, false, true);
        // A null cons selects the plain semi-Markov decoder; otherwise the scores must be computed
        // from the values before the conservation decoder runs.
        if (cons == null) {
            semi.myLogSemiViterbi();
        } else {
            semi.setConsObs(cons);
            semi.computeConsObsLogScores();
            semi.myLogSemiConsViterbi();
        }
        return semi.qstar;
    }

    static void assertInnerRunsAllowed(Model m, int[] q) {
        int inner = 0;
        // A run is checked only when it neither starts at 0 nor reaches the end, since a run cut
        // by an end of the sequence may be shorter than any allowed length. Its length t - start
        // must index a positive entry of that state's pdfLengths, and inner > 0 keeps the check
        // from passing with nothing tested.
        for (int start = 0, t = 1; t <= q.length; t++) {
            if (t < q.length && q[t] == q[start]) continue;
            if (start > 0 && t < q.length) {
                double[] lengths = m.pdfLengths[q[start]];
                assertTrue(t - start < lengths.length && lengths[t - start] > 0);
                inner++;
            }
            start = t;
        }
        assertTrue(inner > 0);
    }

    @Test
    public void conservationScoresDecideTheConservedColumns() {
        // emissions say nothing; state 1 holds high conservation scores, state 0 low ones
        Model m = model(new String[] {"variable", "conserved"}, new double[] {0.5, 0.5},
                new double[][] {{0.8, 0.2}, {0.2, 0.8}}, new double[][] {{0.5, 0.5}, {0.5, 0.5}});
        // Ten bins of width 0.1: variable holds 0.9 of its mass below 0.5 and conserved 0.9 above
        // it, so the values 0.92, 0.95 and 0.85 point to conserved.
        m.statesConservation = new double[][] {
            {0.18, 0.18, 0.18, 0.18, 0.18, 0.02, 0.02, 0.02, 0.02, 0.02},
            {0.02, 0.02, 0.02, 0.02, 0.02, 0.18, 0.18, 0.18, 0.18, 0.18}};
        double[] cons = {0.15, 0.25, 0.92, 0.95, 0.85, 0.3, 0.15};
        int[] expected = {0, 0, 1, 1, 1, 0, 0};
        ArrayList seq = obs(0, 1, 0, 1, 0, 1, 0);

        HmmAlgorithms hmm = new HmmAlgorithms(m, seq, false, false);
        hmm.setConsObs(cons);
        hmm.computeConsObsLogScores();
        hmm.computeTotalConservation();
        // 3.57 is the sum of the seven conservation values, and the test expects 5 more per
        // position on top of it.
        assertEquals(7 * 5 + 3.57, hmm.totalconservation, 1e-9);
        double best = hmm.myLogConsViterbi();
        assertArrayEquals(expected, hmm.qstar);
        // A second run must return the same score, so decoding leaves behind no state that changes
        // a repeat.
        assertEquals(best, hmm.myLogConsViterbi(), 1e-9);
        hmm.forwardAlgoCons();
        double withCons = hmm.getObsSeqProba();

        HmmAlgorithms flat = new HmmAlgorithms(m, seq, false, false);
        // With the same value at every position, the conservation term cannot favour a state at
        // one position over another.
        flat.setConsObs(new double[] {0.55, 0.55, 0.55, 0.55, 0.55, 0.55, 0.55});
        flat.computeConsObsLogScores();
        flat.forwardBackwardTrellis();
        flat.forwardAlgoCons();
        assertNotEquals(withCons, flat.getObsSeqProba(), 1e-6);
        // equal conservation values weigh each state's emissions by the same factor at every position
        double[] c = flat.getConsObsLogScores()[0];
        double[][] weighted = new double[2][2];
        for (int i = 0; i < 2; i++) for (int k = 0; k < 2; k++) weighted[i][k] = m.b[i][k] * Math.exp(0.25 * c[i]);
        double total = 0;
        for (double p : pathProbas(model(m.labels, m.pi, m.a, weighted), new int[] {0, 1, 0, 1, 0, 1, 0})) total += p;
        assertEquals(Math.log(total), flat.getObsSeqProba(), 1e-9);

        // Conserved runs may now last 1 to 6 positions, which admits the expected run of 3, so the
        // semi-Markov conservation decoder must give the same path.
        m.pdfLengths = new double[][] {null, {0, 0.1, 0.1, 0.3, 0.3, 0.1, 0.1}};
        assertArrayEquals(expected, semiDecoded(m, seq, cons));
    }
}
