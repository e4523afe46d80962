/*
 * Checks decoders for gene models: a two-state model over the DNA symbols A, C, G and T, where
 * each state carries a protein model that scores the amino acid a codon translates to. decoding()
 * builds such a model, encodes the DNA as indices into "ACGT" and installs it as the only
 * sequence. It then precomputes log emissions at gene level and then at protein level, which the
 * Viterbi and posterior decoders read. The amino-acid list is static and shared, so each test
 * first replaces its last symbol by "*" and restores the saved list afterwards. Decoded paths are
 * lists per position whose first element is the gene-model state.
 */
package midalor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Gene models on DNA, one protein model per state, codons translated with BioJava. */
public class GeneModelTest {

    /**
     * NONCODING uses only A and T, and CODING reads GCC GCG GGC GGG: two alanine codons, then two
     * glycine codons. That matches the coding protein model, whose start state favours A and whose
     * end state favours G. Each part is 12 bases, so DNA has 36.
     */
    static final String NONCODING = "ATTATAATTTAT", CODING = "GCCGCGGGCGGG", DNA = NONCODING + CODING + "TATTAAATTATA";
    /**
     * The shared amino-acid list as it stood before the test, put back in restoreAminoAcids so
     * later tests see it unchanged.
     */
    String[] saved;

    @Before
    public void stopCodonIsTheLastSymbol() {
        saved = HmmAlgorithms.aminoAcids;
        String[] aa = saved.clone();
        aa[aa.length - 1] = "*";
        HmmAlgorithms.resetAminoAcidList(aa);
    }

    @After
    public void restoreAminoAcids() {
        HmmAlgorithms.aminoAcids = saved;
    }

    static Model protein(String[] labels, double[] pi, double[][] a, String... favoured) {
        // Rows start uniform at 1/22. With favoured symbols, state i gives 0.9 to its symbol and
        // 0.1/21 to each of the other 21, so the row still sums to 1; when given, favoured needs
        // one entry per label.
        double[][] b = new double[labels.length][22];
        for (int i = 0; i < labels.length; i++) {
            Arrays.fill(b[i], 1.0 / 22);
            if (favoured.length > 0) {
                Arrays.fill(b[i], 0.1 / 21);
                b[i][Arrays.asList(HmmAlgorithms.aminoAcids).indexOf(favoured[i])] = 0.9;
            }
        }
        return DecodingTest.model(labels, pi, a, b);
    }

    static HmmAlgorithms geneModel(String dna) {
        // The noncoding state emits A and T with 0.4 each, and the coding state emits C and G with
        // 0.4 each. The coding protein model starts in M0 (pi {1, 0}), and M1 never returns to M0.
        return decoding(dna, new String[] {"noncoding", "coding-GPCR"}, new double[] {0.9, 0.1},
                new double[][] {{0.4, 0.1, 0.1, 0.4}, {0.1, 0.4, 0.4, 0.1}},
                protein(new String[] {"N"}, new double[] {1}, new double[][] {{1}}),
                protein(new String[] {"M0", "M1"}, new double[] {1, 0}, new double[][] {{0.5, 0.5}, {0, 1}}, "A", "G"));
    }

    /** two gene-model states that keep to themselves with 0.9, each with its protein model, on the DNA given */
    static HmmAlgorithms decoding(String dna, String[] labels, double[] pi, double[][] b, Model... proteinModels) {
        Model gene = new Model();
        gene.labels = labels;
        gene.num_states = 2;
        gene.num_symbols = 4;
        gene.pi = pi;
        gene.a = new double[][] {{0.9, 0.1}, {0.1, 0.9}};
        gene.b = b;
        gene.proteinModels = proteinModels;
        // The model is prepared before the HmmAlgorithms is built, and this also prepares both
        // protein models.
        gene.prepareModelForAlgorithms();
        HmmAlgorithms hmm = new HmmAlgorithms(gene);
        ArrayList seq = new ArrayList();
        for (char c : dna.toCharArray()) seq.add(new int[] {"ACGT".indexOf(c)});
        ArrayList seqs = new ArrayList();
        seqs.add(seq);
        hmm.setObseqs(seqs);
        // Gene-level log emissions come first, then the protein-level ones; the decoders in the
        // tests read both.
        hmm.computeLogObsForMultipleSequences();
        hmm.computeLogObsForMultipleSequencesForProtGeneModels();
        return hmm;
    }

    /** the gene-model state decoded at each position */
    static int[] geneStates(ArrayList[] qstar) {
        int[] res = new int[qstar.length];
        for (int t = 0; t < qstar.length; t++) res[t] = ((Integer) qstar[t].get(0)).intValue();
        return res;
    }

    static void assertCodingStretch(ArrayList[] qstar) {
        int[] states = geneStates(qstar);
        String msg = Arrays.toString(states);
        // Two positions next to each boundary are left unchecked, so a boundary may shift by up to
        // two bases: with 12-base parts the checks cover 2..9, 14..21 and 26..33.
        for (int t = 2; t < NONCODING.length() - 2; t++) assertEquals(msg, 0, states[t]);
        for (int t = NONCODING.length() + 2; t < NONCODING.length() + CODING.length() - 2; t++) assertEquals(msg, 1, states[t]);
        for (int t = NONCODING.length() + CODING.length() + 2; t < DNA.length() - 2; t++) assertEquals(msg, 0, states[t]);
    }

    @Test
    public void viterbiDecodersFindTheCodingStretch() {
        HmmAlgorithms hmm = geneModel(DNA);
        hmm.viterbiForProtGeneModels();
        assertCodingStretch(hmm.qstarForMultipleSequencesForProtGeneModels[0]);
        hmm.viterbiGlobalForProtGeneModels(1);
        assertCodingStretch(hmm.qstarForMultipleSequencesForProtGeneModels[0]);
        ArrayList coding = new ArrayList();
        // Gene state 1 is passed to the global decoders as the coding state.
        coding.add(1);
        hmm.viterbiGlobalForProtGeneModels2(coding);
        assertCodingStretch(hmm.qstarForMultipleSequencesForProtGeneModels[0]);
        hmm.viterbiGlobalForProtGeneModels3(coding);
        assertCodingStretch(hmm.qstarForMultipleSequencesForProtGeneModels[0]);

        // nothing codes here, yet the path must pass through the coding end state M1
        hmm = geneModel(NONCODING + NONCODING);
        hmm.viterbiGlobalForProtGeneModels(1);
        boolean reached = false;
        for (ArrayList q : hmm.qstarForMultipleSequencesForProtGeneModels[0]) reached |= q.get(0).equals(1) && q.get(2).equals(1);
        assertTrue(reached);

        // two coding genes whose protein models differ (Ala then Gly): the switch from one to the
        // other reads the states that precede in the model left
        hmm = decoding("GCCGCGGCCGCGGCCGCG" + "GGCGGGGGCGGGGGCGGG", new String[] {"coding-A", "coding-B"}, new double[] {0.5, 0.5},
                new double[][] {{0.25, 0.25, 0.25, 0.25}, {0.25, 0.25, 0.25, 0.25}},
                protein(new String[] {"M0", "M1"}, new double[] {1, 0}, new double[][] {{0.5, 0.5}, {0, 1}}, "A", "A"),
                protein(new String[] {"M0", "M1"}, new double[] {1, 0}, new double[][] {{0.5, 0.5}, {0.5, 0.5}}, "G", "G"));
        // Adding 0 marks both gene states as coding.
        coding.add(0);
        hmm.viterbiGlobalForProtGeneModels2(coding);
        int[] states = geneStates(hmm.qstarForMultipleSequencesForProtGeneModels[0]);
        // The first 18 bases are Ala codons and the rest Gly codons; positions 14 to 19 around the
        // switch are left unchecked.
        for (int t = 2; t < 14; t++) assertEquals(0, states[t]);
        for (int t = 20; t < states.length - 2; t++) assertEquals(1, states[t]);
    }

    static void assertPosteriorsSumToOne(double[][][][] gamma) {
        for (int t = 0; t < gamma.length; t++) {
            double sum = 0;
            // Each position's posteriors, summed over the gene states and the nested indices below
            // them, must total 1.
            for (double[][] state : gamma[t]) for (double[] frame : state) for (double g : frame) sum += g;
            assertEquals(1, sum, 1e-9);
        }
    }

    @Test
    public void posteriorDecodersFindTheCodingStretch() {
        HmmAlgorithms hmm = geneModel(DNA);
        // The forward pass returns a log-likelihood, which is negative for any sequence with
        // probability below 1.
        double logLik = hmm.forwardAlgoForMultipleSequencesForProtGeneModels();
        assertTrue(logLik < 0);
        hmm.backwardAlgoForMultipleSequencesForProtGeneModels();
        hmm.computeGammaForMultipleSequencesForProtGeneModels();
        assertPosteriorsSumToOne(hmm.gammaForMultipleSequencesForProtGeneModels[0]);
        hmm.optimalAccuracyDecodingForMultipleSequencesForProtGeneModels();
        assertCodingStretch(hmm.qstarForMultipleSequencesForProtGeneModels[0]);

        assertTrue(hmm.forwardAlgoForMultipleSequencesForProtGeneModels2() < 0);
        hmm.backwardAlgoForMultipleSequencesForProtGeneModels2();
        // The second forward-backward variant reuses the same gamma computation.
        hmm.computeGammaForMultipleSequencesForProtGeneModels();
        assertPosteriorsSumToOne(hmm.gammaForMultipleSequencesForProtGeneModels[0]);
        // decoded as the second sequence, its path is stored there
        hmm.optimalGlobalAccuracyDecodingForMultipleSequencesForProtGeneModels(hmm.gammaForMultipleSequencesForProtGeneModels[0], 1, 1);
        assertCodingStretch(hmm.qstarForMultipleSequencesForProtGeneModels[1]);
    }

    @Test
    public void codonEmissionsFollowTheTranslatedAminoAcid() {
        HmmAlgorithms hmm = geneModel(DNA);
        hmm.computeProbaObsForMultipleSequences();
        hmm.computeProbaObsForMultipleSequencesForProtGeneModels();
        // index t is the codon starting at t: GCC is Ala, GGC Gly, TAA a stop
        int gcc = NONCODING.length(), ggc = gcc + 6, taa = DNA.indexOf("TAA");
        // Index 1 is the coding state; its row lists each protein state's emission for the
        // translated amino acid, with M0 favouring Ala and M1 favouring Gly.
        double[][] ala = hmm.probaObsForMultipleSequencesForProtGeneModels[0][gcc];
        double[][] gly = hmm.probaObsForMultipleSequencesForProtGeneModels[0][ggc];
        assertArrayEquals(new double[] {0.9, 0.1 / 21}, ala[1], 1e-12);
        assertArrayEquals(new double[] {0.1 / 21, 0.9}, gly[1], 1e-12);
        // The stop codon gets log(0.1/21) from M0, the value M0 gives any amino acid other than
        // its favoured Ala.
        assertEquals(Math.log(0.1 / 21), hmm.logObsForMultipleSequencesForProtGeneModels[0][taa][1][0], 1e-12);
        // The first base is A, which the noncoding state emits with 0.4.
        assertEquals(Math.log(0.4), hmm.logObsForMultipleSequences[0][0][0], 1e-12);
        assertEquals(0.4, hmm.probaObsForMultipleSequences[0][0][0], 1e-12);

        // a position of left-out symbols (21, 22) alone favours no state
        ArrayList seq = DecodingTest.obs(0), seqs = new ArrayList();
        seq.add(new int[] {21, 22});
        seqs.add(seq);
        hmm.setObseqs(seqs);
        hmm.computeProbaObsForMultipleSequences();
        // An emission of 1 for both states leaves the likelihood unchanged.
        assertArrayEquals(new double[] {1, 1}, hmm.probaObsForMultipleSequences[0][1], 0);
    }
}
