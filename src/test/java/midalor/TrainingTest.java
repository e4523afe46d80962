/*
 * Exercises training and sampling in HmmAlgorithms on small models. Baum-Welch over several
 * coin-flip sequences must not lower the likelihood and must keep rows stochastic. Constrained
 * training must fix each sequence's final state, and the plain and fast forward-backward passes
 * must agree, with ksi summing to gamma. BIC must count free parameters, and the mixture density
 * must match the normal formula. Baum-Welch must recover Gaussian means from a seeded sample, and
 * a deterministic model must generate a known sequence. Each test builds its own HmmAlgorithms
 * from DecodingTest's fixtures.
 */
package midalor;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.jet.random.engine.MersenneTwister;

/** Training on several sequences, Gaussian mixtures and sampling. */
public class TrainingTest {

    /**
     * Three binary sequences of lengths 15, 13 and 16. Their count of three is the log 3 in the
     * BIC checks.
     */
    static ArrayList coinSequences() {
        ArrayList seqs = new ArrayList();
        seqs.add(DecodingTest.obs(0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1));
        seqs.add(DecodingTest.obs(1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0));
        seqs.add(DecodingTest.obs(0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1));
        return seqs;
    }

    @Test
    public void baumWelchNeverLowersTheLikelihood() {
        HmmAlgorithms hmm = new HmmAlgorithms(DecodingTest.coin());
        hmm.setObseqs(coinSequences());
        // Each call is one training iteration returning a likelihood. Each next value must be at
        // least the previous one, with 1e-9 slack for rounding.
        double previous = hmm.BaumWelchAlgoForMultipleSequences();
        for (int k = 0; k < 10; k++) {
            double next = hmm.BaumWelchAlgoForMultipleSequences();
            assertTrue(next + " after " + previous, next >= previous - 1e-9);
            previous = next;
        }
        for (int i = 0; i < 2; i++) {
            assertEquals(1, hmm.lambda.a[i][0] + hmm.lambda.a[i][1], 1e-9);
            assertEquals(1, hmm.lambda.b[i][0] + hmm.lambda.b[i][1], 1e-9);
        }
        assertEquals(1, hmm.lambda.pi[0] + hmm.lambda.pi[1], 1e-9);
        assertNotEquals(0.9, hmm.lambda.b[1][0], 1e-3);
    }

    @Test
    public void constrainedTrainingEndsEachSequenceInItsState() {
        HmmAlgorithms hmm = new HmmAlgorithms(DecodingTest.coin());
        ArrayList seqs = coinSequences();
        hmm.setObseqs(seqs);
        ArrayList constraints = new ArrayList();
        // The test reads the second entry as the state each sequence must end in: 0 for sequences
        // 0 and 2, and 1 for sequence 1.
        for (int r = 0; r < seqs.size(); r++) constraints.add(new int[] {0, r % 2});
        hmm.BaumWelchAlgoForMultipleSequences(constraints);
        for (int r = 0; r < seqs.size(); r++) {
            // gamma is indexed by sequence, then time, then state, and the last time index is the
            // length minus 1.
            double[] last = hmm.gammaForMultipleSequences[r][((ArrayList) seqs.get(r)).size() - 1];
            assertEquals(1, last[r % 2], 1e-9);
        }
    }

    @Test
    public void fastPassesAgreeAndKsiSumsToGamma() {
        HmmAlgorithms hmm = new HmmAlgorithms(DecodingTest.coin());
        hmm.setObseqs(coinSequences());
        // The passes are called in this order because gamma and ksi are read from the forward and
        // backward values stored before them.
        double logLik = hmm.forwardAlgoForMultipleSequences();
        hmm.backwardAlgoForMultipleSequences();
        hmm.computeGammaForMultipleSequences();
        hmm.computeKsiForMultipleSequences();
        double[][][] gamma = hmm.gammaForMultipleSequences;
        for (int r = 0; r < gamma.length; r++) {
            // t stops one short of the end because there is no transition after the last
            // observation.
            for (int t = 0; t < gamma[r].length - 1; t++) {
                for (int i = 0; i < 2; i++) {
                    double[] ksi = hmm.ksiForMultipleSequences[r][t][i];
                    // Summing ksi over the next state at time t gives gamma at t.
                    assertEquals(gamma[r][t][i], ksi[0] + ksi[1], 1e-9);
                }
            }
        }
        // The fast forward pass must return the same log-likelihood, and the fast backward pass
        // must lead to the same gamma.
        assertEquals(logLik, hmm.forwardAlgoForMultipleSequencesFast(), 1e-9);
        hmm.backwardAlgoForMultipleSequencesFast();
        hmm.computeGammaForMultipleSequences();
        for (int r = 0; r < gamma.length; r++) {
            for (int t = 0; t < gamma[r].length; t++) assertArrayEquals(gamma[r][t], hmm.gammaForMultipleSequences[r][t], 1e-9);
        }
    }

    @Test
    public void bicCountsTheFreeParameters() {
        Model m = DecodingTest.model(new String[] {"x", "y"}, new double[] {1, 0},
                new double[][] {{0.5, 0.5}, {0, 1}}, new double[][] {{0.2, 0.3, 0.5}, {0.6, 0.2, 0.2}});
        HmmAlgorithms hmm = new HmmAlgorithms(m);
        hmm.setObseqs(coinSequences());
        // The -40 passed to both scores is added to this log-likelihood, and the three sequences
        // give the log 3 factor.
        double logLik = hmm.forwardAlgoForMultipleSequences();
        // 2 states x 2 free emissions + 0 free initial + 1 + 0 free transitions = 5
        assertEquals(-2 * (logLik + 40) + 5 * Math.log(3), hmm.computeBICScore(-40), 1e-9);
        // states 2 to numLinkedStates+1 are counted once: with one linked state, one fewer emission row
        assertEquals(-2 * (logLik + 40) + 3 * Math.log(3), hmm.computeBICScoreWithLinkedStates(-40, 1), 1e-9);
    }

    @Test
    public void gaussianMixtureProbabilityIsTheNormalDensity() {
        // x is (1, -1). For mean (0, 0) with inverse covariance diag(1, 0.25), the quadratic form
        // is 1·1 + 0.25·1 = 1.25. For mean (1, -1) it is 0.
        DoubleMatrix1D x = new DenseDoubleMatrix1D(new double[] {1, -1});
        DoubleMatrix1D[] mu = {new DenseDoubleMatrix1D(new double[] {0, 0}), new DenseDoubleMatrix1D(new double[] {1, -1})};
        DoubleMatrix2D inv = new DenseDoubleMatrix2D(new double[][] {{1, 0}, {0, 0.25}}); // variances 1 and 4
        // The function takes inverse covariances, not covariances.
        double density = HmmAlgorithms.computeGaussianMixtureProbability(x, new double[] {0.25, 0.75}, mu, new DoubleMatrix2D[] {inv, inv});
        // 1/(2π·sqrt(det Σ)) with det Σ = 1·4 = 4 gives 1/(2π·2).
        double norm = 1 / (2 * Math.PI * 2);
        assertEquals(0.25 * norm * Math.exp(-0.5 * (1 + 0.25)) + 0.75 * norm, density, 1e-12);
    }

    @Test
    public void baumWelchLearnsTheGaussianMeansOfASample() {
        double[] pi = {0.5, 0.5};
        double[][] a = {{0.9, 0.1}, {0.1, 0.9}};
        double[][][] mus = {{{0, 0}}, {{5, 5}}};
        double[][][] sds = {{{1, 1}}, {{1, 1}}};
        // 300 two-dimensional observations from states with one unit-weight Gaussian each, means
        // (0,0) and (5,5) and standard deviation 1. The fixed seed makes the sample repeatable.
        // sample[0] holds the observations and sample[1] the states.
        ArrayList[] sample = HmmAlgorithms.generateHMMContinuousSample(300, pi, a, new double[][] {{1}, {1}}, mus, sds, new MersenneTwister(42));
        assertEquals(300, sample[0].size());
        assertTrue(sample[1].contains(0) && sample[1].contains(1));

        // This model differs from the one-dimensional model below only in its fourth argument.
        HmmAlgorithms hmm = new HmmAlgorithms(true, 2, 0, 2, 1);
        Model m = hmm.lambda;
        // The starting means (1,1) and (4,4) are off the true ones, so ending within 0.4 of (0,0)
        // and (5,5) shows training moved them.
        m.GaussianMu = new double[][][] {{{1, 1}}, {{4, 4}}};
        m.GaussianCova = new double[][][][] {{{{1, 0}, {0, 1}}}, {{{1, 0}, {0, 1}}}};
        // Called after setting the Gaussian fields by hand and before training, as is done for
        // both models here.
        m.prepareModelForAlgorithms();
        ArrayList seqs = new ArrayList();
        seqs.add(sample[0]);
        hmm.setObseqs(seqs);
        // Starting from negative infinity lets the first iteration pass. The later ones get 1e-6
        // slack.
        double previous = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < 8; k++) {
            double next = hmm.BaumWelchAlgoForMultipleSequences();
            assertTrue(next >= previous - 1e-6);
            previous = next;
        }
        for (int i = 0; i < 2; i++) {
            for (int d = 0; d < 2; d++) assertEquals(mus[i][0][d], m.GaussianMu[i][0][d], 0.4);
        }

        // the first coordinate alone: one-dimensional data
        HmmAlgorithms one = new HmmAlgorithms(true, 2, 0, 1, 1);
        one.lambda.GaussianMu = new double[][][] {{{1}}, {{4}}};
        one.lambda.GaussianCova = new double[][][][] {{{{1}}}, {{{1}}}};
        one.lambda.prepareModelForAlgorithms();
        ArrayList firsts = new ArrayList();
        // Keeps only the first coordinate of each observation, matching the one-dimensional
        // Gaussians.
        for (Object x : sample[0]) firsts.add(new double[] {((double[]) x)[0]});
        seqs.set(0, firsts);
        one.setObseqs(seqs);
        for (int k = 0; k < 8; k++) one.BaumWelchAlgoForMultipleSequences();
        for (int i = 0; i < 2; i++) assertEquals(mus[i][0][0], one.lambda.GaussianMu[i][0][0], 0.4);
    }

    @Test
    public void generatedSequenceFollowsTheStateProbabilities() {
        // state 0 emits only symbol 0 and moves to state 1, which emits only symbol 1 and stays
        Model m = DecodingTest.model(new String[] {"first", "then"}, new double[] {1, 0},
                new double[][] {{0, 1}, {0, 1}}, new double[][] {{1, 0}, {0, 1}});
        HmmAlgorithms hmm = new HmmAlgorithms(m);
        // generateSeq yields this many symbols, here 5.
        hmm.len_obseq = 5;
        // With pi (1, 0), state 0 always moving to state 1, state 1 staying, and each state
        // emitting one symbol only, the output can only be 0 followed by four 1s.
        assertArrayEquals(new int[] {0, 1, 1, 1, 1}, hmm.generateSeq());
    }
}
