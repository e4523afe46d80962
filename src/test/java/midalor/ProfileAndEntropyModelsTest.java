/*
 * Builds the profile HMM from the example alignment and its trimmed form. It checks the match,
 * insertion, RANDOM and STOP states, their emissions and transitions, and that the model prints
 * and reads back. Other tests check that the discrete and continuous entropy models initialise,
 * normalise and give finite likelihoods, and that FASTA reading keeps order and printAlignment
 * keeps its format. The profile test needs PerformTrimming.main to run first, writing
 * example_final.aln beside the copied input. The entropy test swaps the static entropyStatesLabels
 * and restores it in finally.
 */
package midalor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;

/** The profile HMM built from a trimmed alignment, and the entropy models. */
public class ProfileAndEntropyModelsTest {

    /**
     * Copying into a fresh temp directory keeps the files that main writes, read back at the final
     * alignment, out of data/.
     */
    @Test
    public void profileHmmHasMatchInsertionRandomAndStopStates() throws Exception {
        Path dir = Files.createTempDirectory("profile");
        Path aln = dir.resolve("example.aln");
        Files.copy(new File("data/example.aln").toPath(), aln);
        PerformTrimming.main(new String[] {aln.toString()}); // fills aminoAcidsInverse
        PerformTrimming trimming = new PerformTrimming();
        LinkedHashMap start = PerformTrimming.readAlignment(aln.toString());
        // Columns are indexed by column and then by sequence, as startAliCol[12][0] below shows.
        trimming.startAliCol = PerformTrimming.returnAlignmentByColumns(start);
        trimming.finalAliCol = PerformTrimming.returnAlignmentByColumns(PerformTrimming.readAlignment(dir.resolve("example_final.aln").toString()));
        // The count of sequences is 16 in the example, which is where the 1.0/16 per residue comes
        // from.
        trimming.numLearningSeqs = start.size();
        trimming.buildProfileHMM();
        Model m = trimming.proteinModel;

        // the example keeps columns 0-5, 12-15, 18-21, 30-35 and 43-49: 27 match states, and the
        // four runs of dropped columns between them become insertion states
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < 27; i++) labels.add("M" + i);
        for (int i = 0; i < 4; i++) labels.add("I" + i);
        labels.add("RANDOM");
        labels.add("STOP");
        assertEquals(labels, Arrays.asList(m.labels));
        // indexes maps each match state to its start column: M0-M5 are columns 0-5, then M6 is
        // column 12.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 12, 13}, Arrays.copyOf(trimming.indexes, 8));

        // M6 emits the residue frequencies of start column 12, gaps left out
        double[] expected = new double[22];
        for (String residue : trimming.startAliCol[12]) expected[Arrays.asList(PerformTrimming.aminoAcids).indexOf(residue)] += 1.0 / 16;
        assertArrayEquals(expected, m.b[6], 1e-12);
        // every sequence has residues in columns 6-11, six on average: M5 always enters I0,
        // which stays with probability 6/7 and goes on to M6
        assertEquals(1, m.a[5][27], 1e-12);
        // 6/7 equals 6/(6+1), the mean inserted length over that length plus one, and the exit
        // probability is the remaining 1/7.
        assertEquals(6.0 / 7, m.a[27][27], 1e-12);
        assertEquals(1.0 / 7, m.a[27][6], 1e-12);
        // Kept columns 0 and 1 are adjacent, with no insertion state between them.
        assertEquals(1, m.a[0][1], 0);
        // RANDOM is state 31 (27 match plus 4 insertion states) and emits the fixed background
        // frequencies. STOP is state 32 and emits only symbol 21.
        assertArrayEquals(PerformTrimming.freqRandomVertebrateAminoAcids, m.b[31], 0);
        assertEquals(1, m.b[32][21], 0);

        File printed = dir.resolve("profile.txt").toFile();
        // Printing and reloading must keep the 22-letter amino acid alphabet as the model's
        // symbols.
        trimming.printModel(printed.getPath(), m);
        Model read = new Model();
        read.loadSemiModelAscii(printed.getPath());
        assertArrayEquals(m.labels, read.labels);
        assertArrayEquals(PerformTrimming.aminoAcids, read.symbols);
        assertTrue(Arrays.deepEquals(m.a, read.a));

        // an ambiguous letter in a match column (M6) and Z in an insertion (I0) are left out like gaps
        trimming.startAliCol[12][0] = trimming.finalAliCol[6][0] = "X";
        trimming.startAliCol[6][0] = "Z";
        // After rebuilding, each row still sums to 1: the left-out letters are renormalised away,
        // and symbol 21 gets no mass.
        trimming.buildProfileHMM();
        for (int i : new int[] {6, 27}) {
            assertEquals(1, Arrays.stream(trimming.proteinModel.b[i]).sum(), 1e-12);
            assertEquals(0, trimming.proteinModel.b[i][21], 0);
        }
    }

    @Test
    public void entropyModelsInitialiseAndNormalise() {
        // The labels are static and seen by other tests, so they are saved and put back in
        // finally.
        String[] saved = PerformTrimming.entropyStatesLabels;
        PerformTrimming trimming = new PerformTrimming();
        try {
            // Three discrete states; before normalising, state 2 gives symbol 6 a zero emission.
            PerformTrimming.entropyStatesLabels = new String[] {"L", "H", "M"};
            trimming.initialiseEntropyModel();
            assertEquals(0, trimming.entropyModel.b[2][6], 0);
            // After this, every row of a and b is strictly positive and sums to 1, so zeros such
            // as b[2][6] are lifted.
            trimming.normaliseEntropyModel();
            for (double[][] matrix : new double[][][] {trimming.entropyModel.a, trimming.entropyModel.b}) {
                for (double[] row : matrix) {
                    assertEquals(1, Arrays.stream(row).sum(), 1e-12);
                    assertTrue(Arrays.stream(row).min().getAsDouble() > 0);
                }
            }
            assertEquals(0.9 / 1.1, trimming.entropyModel.a[0][0], 1e-12);

            ArrayList seqs = new ArrayList();
            ArrayList columns = new ArrayList();
            // One sequence of five two-value observations whose first values fall from 2.3 to 1.3.
            for (double e : new double[] {2.3, 2.2, 1.3, 1.3, 1.5}) columns.add(new double[] {e, 0.1});
            seqs.add(columns);
            trimming.initialiseContinuousEntropyModel3states();
            HmmAlgorithms three = new HmmAlgorithms(trimming.entropyModel);
            three.setObseqs(seqs);
            // A finite result means no state's Gaussians drive the log-likelihood to infinity or
            // NaN.
            assertTrue(Double.isFinite(three.forwardAlgoForMultipleSequences()));

            PerformTrimming.entropyStatesLabels = new String[] {"L", "H", "C", "D"};
            // The four-state model takes four labels and has one Gaussian mean entry per state.
            trimming.initialiseContinuousEntropyModel4states();
            assertEquals(4, trimming.entropyModel.GaussianMu.length);
            HmmAlgorithms four = new HmmAlgorithms(trimming.entropyModel);
            four.setObseqs(seqs);
            assertTrue(Double.isFinite(four.forwardAlgoForMultipleSequences()));
        } finally {
            PerformTrimming.entropyStatesLabels = saved;
        }
    }

    @Test
    public void fastaIsReadInOrderAndPrinted() throws Exception {
        File fasta = File.createTempFile("seqs", ".fa");
        // A header keeps only its text up to the first space ("first.1"), and sequence lines are
        // trimmed and joined: "MKV " and "  LLA" give MKVLLA.
        Files.write(fasta.toPath(), ">first.1 a protein\nMKV \n  LLA\n>second_2\nGG\n".getBytes());
        LinkedHashMap seqs = PerformTrimming.readFastaFile(fasta.getPath());
        assertEquals(Arrays.asList("first.1", "second_2"), new ArrayList(seqs.keySet()));
        assertEquals(Arrays.asList("MKVLLA", "GG"), new ArrayList(seqs.values()));
        // Standard output is captured and restored in finally, so a failure cannot leave it
        // redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            PerformTrimming.printAlignment(seqs);
        } finally {
            System.setOut(out);
        }
        // Each sequence is printed as its name, a space and its residues, then two empty lines
        // close the output.
        assertEquals("first.1 MKVLLA\nsecond_2 GG\n\n\n", buf.toString());
    }
}
