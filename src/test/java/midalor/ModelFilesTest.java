/*
 * Checks that models survive a trip through files. A model written by printModel is read back by
 * loadSemiModelAscii with equal labels, symbols, probabilities and Gaussian parameters. An XML
 * model loaded through HmmAlgorithms.loadHmm decodes a coin-flip run, and a semi-Markov text file
 * with state length distributions loads and is initialised. Each test writes its own temp file;
 * only the static Model.statesMap is shared.
 */
package midalor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Model files written by printModel or in XML load back and run. */
public class ModelFilesTest {

    /**
     * The continuous entropy model and a hand-built discrete one go through the same write and
     * read. Comparisons are exact (delta 0, deepEquals), so every double must be written in a form
     * that parses back to the same value.
     */
    @Test
    public void printedModelsLoadBack() throws Exception {
        PerformTrimming trimming = new PerformTrimming();
        // This fills trimming.entropyModel, the first model written in the loop below.
        trimming.initialiseContinuousEntropyModel2states();
        Model discrete = new Model();
        discrete.labels = new String[] {"in", "out"};
        discrete.symbols = new String[] {"A", "C", "G"};
        discrete.num_states = 2;
        discrete.num_symbols = 3;
        discrete.pi = new double[] {0.25, 0.75};
        // The 0 in row 1 (out to in) is a zero entry that must survive writing and reading.
        discrete.a = new double[][] {{0.6, 0.4}, {0, 1}};
        discrete.b = new double[][] {{0.1, 0.2, 0.7}, {0.5, 0.25, 0.25}};
        for (Model written : new Model[] {trimming.entropyModel, discrete}) {
            File f = File.createTempFile("model", ".txt");
            trimming.printModel(f.getPath(), written);
            Model read = new Model();
            read.loadSemiModelAscii(f.getPath());
            assertArrayEquals(written.labels, read.labels);
            assertArrayEquals(written.symbols, read.symbols);
            assertArrayEquals(written.pi, read.pi, 0);
            assertTrue(java.util.Arrays.deepEquals(written.a, read.a));
            assertTrue(java.util.Arrays.deepEquals(written.b, read.b));
            assertEquals(written.hasContinuousObs, read.hasContinuousObs);
            assertTrue(java.util.Arrays.deepEquals(written.GaussianWeights, read.GaussianWeights));
            assertTrue(java.util.Arrays.deepEquals(written.GaussianMu, read.GaussianMu));
            assertTrue(java.util.Arrays.deepEquals(written.GaussianCova, read.GaussianCova));
            // Neither written model sets isReady here, so it is the reading that marks the model
            // ready.
            assertTrue(read.isReady);
        }
    }

    /**
     * A fair/loaded coin over symbols H and T, where only the loaded state has a lengths element.
     */
    @Test
    public void xmlModelLoadsThroughHmmAlgorithmsAndDecodes() throws Exception {
        File f = File.createTempFile("model", ".xml");
        Files.write(f.toPath(), ("<model><symbols>H T</symbols>"
                + "<state label=\"fair\"><pi>0.9</pi><transitions>0.9 0.1</transitions><emissions>0.5 0.5</emissions></state>"
                + "<state label=\"loaded\"><pi>0.1</pi><transitions>0.1 0.9</transitions><emissions>0.95 0.05</emissions><lengths>0 0.5 0.5</lengths></state>"
                + "</model>").getBytes());
        HmmAlgorithms hmm = new HmmAlgorithms(new Model());
        hmm.loadHmm(f.getPath());
        assertEquals(2, hmm.getNumSymbols());
        // Labels map to indexes in document order, so "loaded", the second state, is 1.
        assertEquals(new Integer(1), Model.statesMap.get("loaded"));
        assertArrayEquals(new boolean[] {false, true}, hmm.lambda.getHasInhomLengths());
        // With symbols "H T", 0 is H and 1 is T. The run of eight heads in the middle suits the
        // loaded state, which emits H with 0.95.
        hmm.setObSeq(DecodingTest.obs(1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1));
        // A log of a probability below one is negative, which is what the test expects of this
        // return value.
        assertTrue(hmm.forwardBackwardTrellis() < 0);
        hmm.myLogViterbiAlgorithm();
        // qstar holds the decoded path, with the loaded state exactly over the eight heads.
        assertArrayEquals(new int[] {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0}, hmm.qstar);
    }

    /**
     * Text format: tab-separated sections for initial probabilities, observations, transitions and
     * length distributions, with labels in header rows and first columns.
     */
    @Test
    public void semiModelLengthsLoadAndInitialisationKeepsAllowedTransitions() throws Exception {
        File f = File.createTempFile("semi", ".txt");
        Files.write(f.toPath(), ("INITIAL PROBABILITIES VECTOR\n\tin\tout\n\t0.25\t0.75\n"
                + "OBSERVATION MATRIX\n\tA\tC\tG\nin\t0.1\t0.2\t0.7\nout\t0.5\t0.25\t0.25\n\n"
                + "TRANSITION MATRIX\n\tin\tout\nin\t0.6\t0.4\nout\t0.0\t1.0\n"
                + "STATE LENGTH DISTRIBUTIONS\nin\t0\t0.5\t0.5\n").getBytes());
        HmmAlgorithms hmm = new HmmAlgorithms(new Model());
        hmm.loadHmm(f.getPath(), false);
        Model m = hmm.lambda;
        assertArrayEquals(new boolean[] {true, false}, m.getHasInhomLengths());
        // The file gives 0, 0.5, 0.5 for "in" and the model holds running sums: 0, 0+0.5, 0.5+0.5.
        assertArrayEquals(new double[] {0, 0.5, 1}, m.getLengthProbs()[0], 1e-12);
        // These match condA[0] as the states with a nonzero transition into state 0 (only itself,
        // since out to in is 0.0), and condAInv[0] as the states that state 0 moves to.
        assertArrayEquals(new int[] {0}, m.condA[0]);
        assertArrayEquals(new int[] {0, 1}, m.condAInv[0]);

        // Allowed transitions become uniform: a[0] goes to 0.5, 0.5, while a[1] keeps its zero and
        // becomes 0, 1. The three emissions of b[1] become 1/3 each.
        hmm.initializeSemiModel(false);
        assertArrayEquals(new double[] {0.5, 0.5}, m.a[0], 1e-12);
        assertArrayEquals(new double[] {0, 1}, m.a[1], 1e-12);
        assertArrayEquals(new double[] {1.0 / 3, 1.0 / 3, 1.0 / 3}, m.b[1], 1e-12);
        hmm.initializeSemiModel();
        assertEquals(0, m.a[1][0], 0);
        assertSame(m.pi, hmm.pi); // the algorithms go on reading the new values
        // The log transition table the algorithms read must also be the model's own array after
        // re-initialisation.
        assertSame(m.getLogA(), hmm.logA);
        for (double[] row : new double[][] {m.a[0], m.b[0], m.b[1], m.pi}) assertEquals(1, java.util.Arrays.stream(row).sum(), 1e-12);
        assertTrue(m.isReady);
    }
}
