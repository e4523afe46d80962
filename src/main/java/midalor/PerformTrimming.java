/*
 * Trims a protein alignment in two passes. First it drops columns whose gap fraction reaches a
 * threshold. It then fits a two-state hidden Markov model with Gaussian-mixture emissions to the
 * per-column entropy and keeps only the columns decoded as state H. main drives the whole path: it
 * reads CLUSTAL text into an ordered name-to-sequence map, counts residues per column, filters,
 * writes an intermediate file, trains with Baum-Welch until the log-likelihood settles, decodes,
 * filters again and writes the final file. The static helpers all share aminoAcidsInverse, which
 * main must fill before any counting happens. buildProfileHMM reads column-wise views of the start
 * and final alignments; it turns the kept columns into match states and the gaps between them into
 * insertion states.
 */
package midalor;

import cern.jet.random.Normal;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;

import com.stevesoft.pat.Regex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class PerformTrimming {

	/**
	 * The position in this array is the column index used by every count and frequency matrix: the
	 * twenty residues take 0 to 19, "-" is 20 and "Z" is 21. Any character not listed is counted
	 * under "-".
	 */
	public static final String[] aminoAcids = { "A", "R", "N", "D", "C", "Q",
			"E", "G", "H", "I", "L", "K", "M", "F", "P", "S", "T", "W", "Y",
			"V", "-", "Z" };
	/**
	 * Background frequencies in the same index order as aminoAcids, with zero for "-" and "Z".
	 * buildProfileHMM copies them as the emissions of the RANDOM state, so both arrays must keep
	 * the same length.
	 */
	public static final double freqRandomVertebrateAminoAcids[] = { 0.0740,
			0.0420, 0.0440, 0.0590, 0.0330, 0.0370, 0.0580, 0.0740, 0.0290,
			0.0380, 0.0760, 0.0720, 0.0180, 0.0400, 0.0500, 0.0810, 0.0620,
			0.0130, 0.0330, 0.0680, 0.0, 0.0 };
	/**
	 * Maps each aminoAcids letter to its Integer index. Only main builds it, so returnaacounts and
	 * buildProfileHMM need main to have run first.
	 */
	public static TreeMap aminoAcidsInverse;
	/**
	 * Default paths. main replaces filename with the first argument and derives newAliFile and
	 * finalAliFile from it, while entropyValues keeps this value.
	 */
	public static String filename = "D:/GPCRs/trees/trees_Feb_March2013/Sate/satejob5.marker001.secretinR_paper.aln";
	public static String entropyValues = "D:/GPCRs/GPCR_modeling/entropy_values.txt";
	public static String newAliFile = "D:/GPCRs/trees/trees_Feb_March2013/Sate/satejob5.marker001.secretinR_paper_intermediate.aln";
	public static String finalAliFile = "D:/GPCRs/trees/trees_Feb_March2013/Sate/satejob5.marker001.secretinR_paper_final.aln";
	public double entropyThreshold = 2;
	/**
	 * buildProfileHMM drops insertion states whose average length per sequence is below this. With
	 * 10 sequences and one inserted residue in total, the average is 0.1, so that state is
	 * removed.
	 */
	public static double AvgLengthThresholdForInsertionState = 0.2;

	/**
	 * proteinModel is filled by buildProfileHMM. entropyModel is set by the initialisers and then
	 * trained in main.
	 */
	public Model proteinModel;
	public Model entropyModel;
	/**
	 * Symbols of the discrete entropy model; initialiseEntropyModel assigns them to the model.
	 */
	public static final String[] entropyScoreAlphabet = { "0", "1", "2", "3",
			"4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
			"16", "17", "18", "19", "21" };
	/**
	 * Label of each hidden state by index. Decoded state numbers are looked up here, and only
	 * columns labelled "H" survive the second trim. The length of this array also sizes pi and a
	 * in the initialisers.
	 */
	public static String[] entropyStatesLabels = { "L", "H" };
	/**
	 * normalise puts this floor in place of zero or negative probabilities before it rescales each
	 * row.
	 */
	public final static double mimimumProba = 0.0001;
	/**
	 * Training stops once one Baum-Welch step changes the log-likelihood by at most this absolute
	 * amount.
	 */
	public final static double convergenceThreshold = 1;
	/**
	 * Upper bound on Baum-Welch iterations, so training ends even if the likelihood keeps moving.
	 */
	public final static double maxiters = 150;

	/**
	 * The first pass keeps a column only when its gap fraction is strictly below this. With 10
	 * sequences and 2 gaps the fraction is 0.2, so the default drops that column. A second
	 * command-line argument replaces this value.
	 */
	public static double thresholdGapPercentage = 0.2;

	public HmmAlgorithms hmmAlgos;

	/**
	 * Column-major views built by returnAlignmentByColumns: the first index is the alignment
	 * column and the second is the sequence, in map order. buildProfileHMM assumes both views hold
	 * the same sequences in the same order.
	 */
	public String[][] startAliCol;
	public String[][] finalAliCol;
	/**
	 * Number of sequences read from the input; buildProfileHMM reads this many entries of each
	 * start column.
	 */
	public int numLearningSeqs;

	public double[][] freqmat;
	/**
	 * Per-column frequencies of the raw alignment, gaps included; main reads the gap entry of each
	 * row for the first filter.
	 */
	public double[][] freqmatWithGaps;

	/**
	 * For each final column, holds the index of the matching start column. One trailing entry
	 * equal to the start length serves as an end marker.
	 */
	public int[] indexes;
	public int[][] lengthsInsertedAA;

	public int numberSeqs = 0;
	public LinkedHashMap ali;
	/**
	 * Alignment after the gap filter. main fills it, and the second filter reads it as its input.
	 */
	public static LinkedHashMap newAli;
	public LinkedHashMap newAli2;

	public static boolean debug = false;

	/**
	 * Runs the whole pipeline once; every output file is rewritten on each run.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.err
					.println("USAGE: CLUSTAL_ALIGNMENT_FILE OR CLUSTAL_ALIGNMENT_FILE THRESHOLD_GAP");
			return;
		}
		filename = args[0];
		if (args.length > 1) {
			// The text is parsed as a double, so a non-numeric second argument throws
			// NumberFormatException.
			thresholdGapPercentage = new Double(args[1]);
		}
		// Captures everything up to the last dot. For example, "dir/x.aln" gives prefix "dir/x"
		// and the outputs "dir/x_intermediate.aln" and "dir/x_final.aln". If there is no match,
		// the whole name is kept.
		Regex clustalFileReg = new Regex("(.*)\\.[^\\.]+");
		String prefix = filename;
		// in case there is no extension
		if (clustalFileReg.search(filename)) {
			prefix = clustalFileReg.stringMatched(1);
		}
		newAliFile = prefix + "_intermediate.aln";
		finalAliFile = prefix + "_final.aln";

		PerformTrimming cleanAli = new PerformTrimming();

		// Must be built before returnaacounts is called below, because it maps each letter to its
		// column in the count matrices.
		aminoAcidsInverse = new TreeMap();
		for (int k = 0; k < aminoAcids.length; k++) {
			aminoAcidsInverse.put(aminoAcids[k], new Integer(k));
		}

		cleanAli.ali = readAlignment(filename);
		// Sequence count of the raw alignment, later used by buildProfileHMM.
		cleanAli.numLearningSeqs = cleanAli.ali.size();

		double[][] countmat = returnaacounts(cleanAli.ali);
		cleanAli.freqmatWithGaps = returnFrequenciesPerPositionWithGaps(countmat);

		// select columns with gap percentage below threshold
		ArrayList relevantColumns = new ArrayList();
		// Index 20 is the gap column. Unknown characters are also counted there, so they push a
		// column towards removal as well.
		for (int i = 0; i < cleanAli.freqmatWithGaps.length; i++) {
			if (cleanAli.freqmatWithGaps[i][((Integer) aminoAcidsInverse
					.get("-"))] < thresholdGapPercentage) {
				relevantColumns.add(new Integer(i));
			}
		}

		// constructing the new alignment
		newAli = filterAlignment(cleanAli.ali, relevantColumns);
		Set kset = newAli.keySet();
		Iterator iterator = kset.iterator();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			String s = (String) newAli.get(name);
		}
		printClustalAlignment(newAli, newAliFile);

		// get frequencies for cleaned ali
		double[][] newCounts = returnaacounts(newAli);
		// These frequencies leave out the last alphabet entry, "Z", but still include "-", so gaps
		// count as a symbol in the entropy computed below.
		double[][] newFreqMat = returnFrequenciesPerPosition(newCounts);
		returnFrequenciesPerPositionWithGaps(newCounts);

		double[] entropyVals = new double[newFreqMat.length];
		double[] gapFreqs = new double[newFreqMat.length];
		for (int i = 0; i < newFreqMat.length; i++) {
			entropyVals[i] = computeEntropy(newFreqMat[i]);
			// The second observation dimension is the constant 0.1 for every column, which matches
			// the 0.1 gap means both model states start with.
			gapFreqs[i] = 0.1;
		}

		// for plotting entropy values
		double[][] listTobePrinted = new double[entropyVals.length][2];
		for (int k = 0; k < listTobePrinted.length; k++) {
			listTobePrinted[k][0] = entropyVals[k];
			listTobePrinted[k][1] = gapFreqs[k];
		}
		// Writes one line per kept column: its index, its entropy and the constant second value.
		printList(listTobePrinted, entropyValues);

		cleanAli.initialiseContinuousEntropyModel2states();
		// HmmAlgorithms is built over the freshly initialised model; obSeqs is assigned before
		// training begins.
		cleanAli.hmmAlgos = new HmmAlgorithms(cleanAli.entropyModel);

		ArrayList multiAli = new ArrayList();
		// Seeded from the current time, so the noise, and therefore the trained model, can differ
		// between runs on the same input.
		RandomEngine twister = new MersenneTwister(new Date());
		// Normal with mean 0 and standard deviation 0.0001. The jitter keeps values such as the
		// constant 0.1, or repeated entropies, from being exactly equal across columns.
		Normal norm = new Normal(0.0, 0.0001, twister);
		for (int i = 0; i < entropyVals.length; i++) {
			// small gaussian noise added to each observation
			double[] vect = new double[cleanAli.entropyModel.dimensionOfData];
			vect[0] = entropyVals[i];
			vect[1] = gapFreqs[i];
			vect[0] += norm.nextDouble();
			vect[1] += norm.nextDouble();
			multiAli.add(vect);
		}
		ArrayList multiAlis = new ArrayList();
		// The model is trained on a single observation sequence: one vector per column, in column
		// order.
		multiAlis.add(multiAli);
		cleanAli.hmmAlgos.obSeqs = multiAlis;

		// learning
		double formerlikelihood = 0;
		// Starting far below any real value makes the first difference exceed
		// convergenceThreshold, so at least one iteration always runs.
		double likelihood = -10000000000.0;
		int numiter = 0;
		while (Math.abs(formerlikelihood - likelihood) > convergenceThreshold
				&& numiter < maxiters) {
			formerlikelihood = likelihood;
			// Each call performs one re-estimation step on entropyModel and returns the
			// log-likelihood used in the stop test.
			likelihood = cleanAli.hmmAlgos.BaumWelchAlgoForMultipleSequences();
			System.out.println(("number of iterations:" + numiter + " "
					+ "log-likelihood:" + likelihood));
			numiter++;
		}

		// After training, the posterior pass is rerun in order (emission terms, forward, backward,
		// then state and pair posteriors), so decoding uses the final parameters.
		cleanAli.hmmAlgos.computeLogObsForMultipleSequences();
		cleanAli.hmmAlgos.forwardAlgoForMultipleSequences();
		cleanAli.hmmAlgos.backwardAlgoForMultipleSequences();
		cleanAli.hmmAlgos.computeGammaForMultipleSequences();
		cleanAli.hmmAlgos.computeKsiForMultipleSequences();
		// Fills qstarForMultipleSequences with one state index per column.
		cleanAli.hmmAlgos.optimalAccuracyDecodingForMultipleSequences();

		// reconstruction of the alignment from the decoded states
		ArrayList newColumns = new ArrayList();
		String state;
		// r runs over the observation sequences, of which there is only one here, so t is a column
		// index of newAli.
		for (int r = 0; r < cleanAli.hmmAlgos.qstarForMultipleSequences.length; r++) {
			for (int t = 0; t < cleanAli.hmmAlgos.qstarForMultipleSequences[r].length; t++) {
				state = entropyStatesLabels[cleanAli.hmmAlgos.qstarForMultipleSequences[r][t]];
				System.out.print(state + " ");
				// "H" is the only label of this two-state model that is tested here, so the
				// columns kept are those decoded as H. The initial means place H at lower entropy
				// (2 and 1.5, against 2.7 for L), that is, at the more conserved columns.
				if (state == "H" || state == "C" || state == "D") {
					newColumns.add(new Integer(t));
				}
			}
			System.out.println("\n");
		}

		// The indexes in newColumns refer to newAli, not to the original alignment.
		cleanAli.newAli2 = filterAlignment(newAli, newColumns);
		printClustalAlignment(cleanAli.newAli2, finalAliFile);
		// alignments in columns, for the profile HMM creation
		cleanAli.startAliCol = PerformTrimming.returnAlignmentByColumns(
				cleanAli.ali);
		cleanAli.finalAliCol = PerformTrimming.returnAlignmentByColumns(
				cleanAli.newAli2);
	}

	// ##############################CLUSTAL TOOLS#####################

	public static LinkedHashMap readAlignment(String filename) {
		// Matches a name token, whitespace, then a run of letters, digits, underscores or dashes.
		// A residue count trailing the line is ignored, because only the first run is captured.
		Regex regclustal = new Regex("([^\\s]+)\\s+([\\w-]+)");
		// Any line containing "CLUSTAL" is skipped, which drops the header.
		Regex regclust = new Regex("CLUSTAL");
		BufferedReader br = null;
		String line = "";
		// LinkedHashMap keeps names in first-seen order, and every later output and column view
		// relies on that order.
		LinkedHashMap hm = new LinkedHashMap();
		String name = "";
		String seq = "";

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		try {
			line = br.readLine();
			while (line != null) {
				if (((regclustal.search(line)) && (!regclust.search(line)))) {
					name = regclustal.stringMatched(1);
					seq = regclustal.stringMatched(2);
					// Later blocks append their chunk, so each sequence is rebuilt in file order
					// across CLUSTAL blocks.
					if (hm.containsKey(name)) {
						hm.put(name, hm.get(name) + seq);
					} else if (!hm.containsKey(name)) {
						hm.put(name, seq);
					}
				}
				line = br.readLine();
			}
			br.close();

		} catch (IOException ex) {
			// Read errors are only printed; the map read so far is returned.
			ex.printStackTrace();
		}

		return hm;
	}

	public static String rtrim(String source) {
		return source.replaceAll("\\s+$", "");
	}

	public static String ltrim(String source) {
		return source.replaceAll("^\\s+", "");
	}

	public static LinkedHashMap readFastaFile(String filename) {
		// Reads FASTA into a name-to-sequence map in file order. A header name may hold word
		// characters, dots and underscores, and it ends at the first other character.
		Regex regfasta = new Regex(">([\\w\\._]+)");
		BufferedReader br = null;
		String line = "";
		LinkedHashMap hm = new LinkedHashMap();
		String name = "";
		String seq = "";

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		try {
			line = br.readLine();
			int numberSeq = 0;
			while (line != null) {
				if (regfasta.search(line)) {
					// A sequence is stored only when the next header arrives; the last one is
					// stored after the loop.
					if (numberSeq > 0) {
						hm.put(name, seq);
						if (debug)
							System.out.println(name + " " + seq);
					}
					name = regfasta.stringMatched(1);
					seq = "";
					numberSeq++;
				} else {
					// Whitespace at both ends of each line is stripped before the lines are
					// joined.
					seq = seq + ltrim(rtrim(line));
				}
				line = br.readLine();
			}
			hm.put(name, seq);
			if (debug)
				System.out.println(name + " " + seq);
			br.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return hm;
	}

	/**
	 * Builds a column-by-letter count matrix: row k counts how many sequences have each aminoAcids
	 * letter at column k, with unlisted characters counted as "-". For example, a column of
	 * "A","A","-" gives 2 at index 0 and 1 at index 20.
	 */
	public static double[][] returnaacounts(LinkedHashMap alignment) {

		Set kset = alignment.keySet();
		Iterator iterat = kset.iterator();
		int alisize = 0;
		while (iterat.hasNext()) {
			String name = (String) iterat.next();
			// The width comes from the last sequence in map order; sequences of any other length
			// are reported below.
			alisize = ((String) alignment.get(name)).length();
		}

		double[][] countmatrix = new double[alisize][aminoAcids.length];

		iterat = kset.iterator();
		while (iterat.hasNext()) {
			String name = (String) iterat.next();
			String seq = (String) alignment.get(name);
			if (seq.length() != alisize)
				System.out.println("problem with multiple sequences " + name
						+ " " + seq.length() + " " + alisize);
			for (int k = 0; k < seq.length(); k++) {

				// Each position is looked up as a one-character string, to match the keys of
				// aminoAcidsInverse.
				if (aminoAcidsInverse.containsKey(seq.substring(k, k + 1))) {
					countmatrix[k][((Integer) aminoAcidsInverse.get(seq
							.substring(k, k + 1)))]++;
				} else {
					countmatrix[k][((Integer) aminoAcidsInverse.get("-"))]++;
				}

			}
		}

		return countmatrix;
	}

	/**
	 * Divides each row by its total, which is the number of sequences, so each row sums to 1. With
	 * 10 sequences and 3 gaps at a column, the gap entry is 0.3.
	 */
	public static double[][] returnFrequenciesPerPositionWithGaps(
			double[][] countmatrix) {
		double somme = 0;
		double[][] resmatrix = new double[countmatrix.length][countmatrix[0].length];
		for (int i = 0; i < countmatrix.length; i++) {
			somme = 0;
			for (int j = 0; j < countmatrix[0].length; j++) {
				somme += countmatrix[i][j];
			}
			for (int j = 0; j < countmatrix[0].length; j++) {
				resmatrix[i][j] = countmatrix[i][j] / somme;
			}
		}
		return resmatrix;
	}

	/**
	 * Works like the version with gaps but only over the first length-1 columns, which leaves out
	 * "Z" and keeps "-". A column holding only "Z" gives 0/0, which is NaN.
	 */
	public static double[][] returnFrequenciesPerPosition(double[][] countmatrix) {
		double somme;
		double[][] resmatrix = new double[countmatrix.length][countmatrix[0].length - 1];
		for (int i = 0; i < countmatrix.length; i++) {
			somme = 0;
			for (int j = 0; j < countmatrix[0].length - 1; j++) {
				somme += countmatrix[i][j];
			}
			for (int j = 0; j < countmatrix[0].length - 1; j++) {
				resmatrix[i][j] = countmatrix[i][j] / somme;
			}
		}
		return resmatrix;
	}

	private void setNumLearningSeqs(int len) {
		numLearningSeqs = len;
	}

	private int getNumLearningSeqs() {
		return numLearningSeqs;
	}

	/**
	 * Shannon entropy in natural log, skipping zero entries. A column that is half "A" and half
	 * "-" gives ln 2 ≈ 0.693, a fully conserved column gives 0, and 21 equally frequent symbols
	 * give ln 21 ≈ 3.04.
	 */
	public static double computeEntropy(double[] mat) {
		double res = 0;
		for (int t = 0; t < mat.length; t++) {
			if (mat[t] > 0)
				res += -Math.log(mat[t]) * mat[t];
		}
		return res;
	}

	/**
	 * Writes tab-separated rows: the row index, then the first two values of each row.
	 */
	public static void printList(double[][] list, String filename) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));

			for (int i = 0; i < list.length; i++) {
				out.println(i + "\t" + list[i][0] + "\t" + list[i][1]);
			}
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the alignment in CLUSTAL layout: a header line, then blocks of 50 columns, with names
	 * padded to the longest name plus two spaces. For example, length 120 gives full blocks for
	 * columns 0–49 and 50–99, then a final block for 100–119. When the length is an exact multiple
	 * of 50, the final block has empty sequence text.
	 */
	public static void printClustalAlignment(LinkedHashMap alignment,
			String fileName) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));

			Iterator iterat = alignment.keySet().iterator();
			String name = (String) iterat.next();
			String seq = (String) alignment.get(name);
			// The block count comes from the first sequence; all other sequences are taken to have
			// this length.
			int len = seq.length();
			int num = len / 50;
			out.println("CLUSTAL");

			iterat = alignment.keySet().iterator();
			int maxlength = 0;
			while (iterat.hasNext()) {
				name = (String) iterat.next();
				maxlength = Math.max(name.length(), maxlength);
			}
			iterat = alignment.keySet().iterator();
			for (int k = 0; k < num; k++) {
				iterat = alignment.keySet().iterator();
				while (iterat.hasNext()) {
					name = (String) iterat.next();
					seq = (String) alignment.get(name);
					out.print(name);
					for (int i = 0; i < maxlength - name.length(); i++)
						out.print(" ");
					out.print("  " + seq.substring(50 * k, 50 * (k + 1))
							+ "\n");
				}
				out.print("\n");
			}
			iterat = alignment.keySet().iterator();
			while (iterat.hasNext()) {
				name = (String) iterat.next();
				seq = (String) alignment.get(name);
				out.print(name);
				for (int i = 0; i < maxlength - name.length(); i++)
					out.print(" ");
				out.print("  " + seq.substring(50 * num, len) + "\n");
			}
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void initialiseEntropyModel() {
		entropyModel = new Model();
		entropyModel.labels = PerformTrimming.entropyStatesLabels;
		entropyModel.symbols = PerformTrimming.entropyScoreAlphabet;
		entropyModel.num_symbols = PerformTrimming.entropyScoreAlphabet.length;
		entropyModel.num_states = PerformTrimming.entropyStatesLabels.length;
		entropyModel.a = new double[PerformTrimming.entropyStatesLabels.length][PerformTrimming.entropyStatesLabels.length];
		entropyModel.b = new double[PerformTrimming.entropyStatesLabels.length][PerformTrimming.entropyScoreAlphabet.length];
		entropyModel.pi = new double[PerformTrimming.entropyStatesLabels.length];

		// initial values
		entropyModel.pi[0] = 0.33;
		entropyModel.pi[1] = 0.33;
		entropyModel.pi[2] = 0.33;

		entropyModel.a[0][0] = 0.9;
		entropyModel.a[0][1] = 0.1;
		entropyModel.a[0][2] = 0.1;
		entropyModel.a[1][0] = 0.05;
		entropyModel.a[1][1] = 0.95;
		entropyModel.a[1][2] = 0.05;
		entropyModel.a[2][0] = 0.5;
		entropyModel.a[2][1] = 0.005;
		entropyModel.a[2][2] = 0.5;

		// symbol 0 is mostly emitted by the second state, the others by the
		// first state
		for (int t = 0; t < 1; t++) {
			entropyModel.b[0][t] = 0.05;
			entropyModel.b[1][t] = 0.95;
		}
		for (int t = 1; t < entropyModel.b[0].length; t++) {
			entropyModel.b[0][t] = 0.95;
			entropyModel.b[1][t] = 0.05;
		}

		// third state: same emission value for scores 0 to 5
		entropyModel.b[2][0] = 0.2;
		entropyModel.b[2][1] = 0.2;
		entropyModel.b[2][2] = 0.2;
		entropyModel.b[2][3] = 0.2;
		entropyModel.b[2][4] = 0.2;
		entropyModel.b[2][5] = 0.2;

		entropyModel.prepareModelForAlgorithms();
	}

	/**
	 * Sets up the model the pipeline trains: two states, each a mixture of two Gaussians over the
	 * observation vector of entropy and the second value. Both states start with equal weights and
	 * transitions that favour staying (0.9), and they differ only in their entropy means.
	 */
	public void initialiseContinuousEntropyModel2states() {
		entropyModel = new Model(true, 2, 2, 2);
		entropyModel.labels = PerformTrimming.entropyStatesLabels;
		entropyModel.num_states = PerformTrimming.entropyStatesLabels.length;
		entropyModel.a = new double[PerformTrimming.entropyStatesLabels.length][PerformTrimming.entropyStatesLabels.length];
		entropyModel.pi = new double[PerformTrimming.entropyStatesLabels.length];

		// initial values
		entropyModel.pi[0] = 0.5;
		entropyModel.pi[1] = 0.5;

		entropyModel.a[0][0] = 0.9;
		entropyModel.a[0][1] = 0.1;
		entropyModel.a[1][0] = 0.1;
		entropyModel.a[1][1] = 0.9;

		entropyModel.GaussianWeights[0][0] = 0.5;
		entropyModel.GaussianWeights[0][1] = 0.5;
		entropyModel.GaussianWeights[1][0] = 0.5;
		entropyModel.GaussianWeights[1][1] = 0.5;

		// randomizeMatrix fills each covariance first. The loop below then overwrites the
		// off-diagonal entries and the first two diagonal entries, leaving a near-diagonal matrix
		// with variance 0.1 for entropy and 0.01 for the second value.
		Random generator = new Random();
		for (int i = 0; i < entropyModel.num_states; i++) {
			for (int j = 0; j < entropyModel.numGaussianMixtureComponents; j++) {
				entropyModel.GaussianCova[i][j] = HmmAlgorithms
						.randomizeMatrix(entropyModel.dimensionOfData,
								entropyModel.dimensionOfData, generator);
				for (int k = 0; k < entropyModel.GaussianCova[i][j].length; k++) {
					for (int l = 0; l < entropyModel.GaussianCova[i][j].length; l++) {
						if (k != l) {
							entropyModel.GaussianCova[i][j][k][l] = 0.0001;
						} else if (k == 1)
							entropyModel.GaussianCova[i][j][k][l] = 0.01;
						else if (k == 0)
							entropyModel.GaussianCova[i][j][k][l] = 0.1;

					}
				}
			}

		}

		// Index order is [state][component][dimension]. State L starts with both components at
		// entropy 2.7, state H at 2 and 1.5, and both states at 0.1 in the second dimension.
		entropyModel.GaussianMu[0][0][0] = 2.7;
		entropyModel.GaussianMu[1][0][0] = 2;
		entropyModel.GaussianMu[0][0][1] = 0.1;
		entropyModel.GaussianMu[1][0][1] = 0.1;
		entropyModel.GaussianMu[0][1][0] = 2.7;
		entropyModel.GaussianMu[1][1][0] = 1.5;
		entropyModel.GaussianMu[0][1][1] = 0.1;
		entropyModel.GaussianMu[1][1][1] = 0.1;

		entropyModel.prepareModelForAlgorithms();

	}

	public void initialiseContinuousEntropyModel3states() {
		entropyModel = new Model(true, 3, 2, 2);
		entropyModel.labels = PerformTrimming.entropyStatesLabels;
		entropyModel.num_states = PerformTrimming.entropyStatesLabels.length;
		entropyModel.a = new double[PerformTrimming.entropyStatesLabels.length][PerformTrimming.entropyStatesLabels.length];
		entropyModel.pi = new double[PerformTrimming.entropyStatesLabels.length];

		// initial values
		entropyModel.pi[0] = 0.33;
		entropyModel.pi[1] = 0.33;
		entropyModel.pi[2] = 0.33;

		entropyModel.a[0][0] = 0.90;
		entropyModel.a[0][1] = 0.05;
		entropyModel.a[0][2] = 0.05;

		entropyModel.a[1][0] = 0.05;
		entropyModel.a[1][1] = 0.9;
		entropyModel.a[1][2] = 0.05;

		entropyModel.a[2][0] = 0.05;
		entropyModel.a[2][1] = 0.05;
		entropyModel.a[2][2] = 0.85;

		for (int i = 0; i < entropyModel.num_states; i++)
			for (int k = 0; k < entropyModel.numGaussianMixtureComponents; k++) {
				if (k == 0) {
					entropyModel.GaussianWeights[i][k] = 0.5;
				}
				if (k == 1)
					entropyModel.GaussianWeights[i][k] = 0.5;
			}

		for (int i = 0; i < entropyModel.num_states; i++) {
			for (int j = 0; j < entropyModel.numGaussianMixtureComponents; j++) {
				for (int k = 0; k < entropyModel.GaussianCova[i][j].length; k++) {
					for (int l = 0; l < entropyModel.GaussianCova[i][j].length; l++) {
						if (k != l) {
							entropyModel.GaussianCova[i][j][k][l] = 0.00001;
						}
					}

					if (j == 0)
						entropyModel.GaussianCova[i][j][k][k] = 0.1;
					if (j == 1)
						entropyModel.GaussianCova[i][j][k][k] = 0.2;
				}

			}

		}

		for (int k = 0; k < entropyModel.numGaussianMixtureComponents; k++) {
			entropyModel.GaussianMu[0][k][0] = 2.3;
			entropyModel.GaussianMu[1][k][0] = 1.3;
			entropyModel.GaussianMu[2][k][0] = 1.5;

			entropyModel.GaussianMu[0][k][1] = 0.2;
			entropyModel.GaussianMu[1][k][1] = 0.05;
			entropyModel.GaussianMu[2][k][1] = 0.4;

		}

		entropyModel.prepareModelForAlgorithms();
	}

	public void initialiseContinuousEntropyModel4states() {
		entropyModel = new Model(true, 4, 2, 2);
		entropyModel.labels = PerformTrimming.entropyStatesLabels;
		entropyModel.num_states = PerformTrimming.entropyStatesLabels.length;
		entropyModel.a = new double[PerformTrimming.entropyStatesLabels.length][PerformTrimming.entropyStatesLabels.length];
		entropyModel.pi = new double[PerformTrimming.entropyStatesLabels.length];

		// initial values
		entropyModel.pi[0] = 0.25;
		entropyModel.pi[1] = 0.25;
		entropyModel.pi[2] = 0.25;
		entropyModel.pi[3] = 0.25;

		entropyModel.a[0][0] = 0.9;
		entropyModel.a[0][1] = 0.033;
		entropyModel.a[0][2] = 0.033;
		entropyModel.a[0][3] = 0.033;

		entropyModel.a[1][0] = 0.033;
		entropyModel.a[1][1] = 0.9;
		entropyModel.a[1][2] = 0.033;
		entropyModel.a[1][3] = 0.033;

		entropyModel.a[2][0] = 0.033;
		entropyModel.a[2][1] = 0.033;
		entropyModel.a[2][2] = 0.9;
		entropyModel.a[2][3] = 0.033;

		entropyModel.a[3][0] = 0.05;
		entropyModel.a[3][1] = 0.05;
		entropyModel.a[3][2] = 0.85;
		entropyModel.a[3][3] = 0.05;

		for (int i = 0; i < entropyModel.num_states; i++) {
			for (int k = 0; k < entropyModel.numGaussianMixtureComponents; k++) {
				if (k == 0) {
					entropyModel.GaussianWeights[i][k] = 0.5;
				}
				if (k == 1)
					entropyModel.GaussianWeights[i][k] = 0.5;
			}
		}

		for (int i = 0; i < entropyModel.num_states; i++) {
			for (int j = 0; j < entropyModel.numGaussianMixtureComponents; j++) {
				for (int k = 0; k < entropyModel.GaussianCova[i][j].length; k++) {
					for (int l = 0; l < entropyModel.GaussianCova[i][j].length; l++) {
						if (k != l) {
							entropyModel.GaussianCova[i][j][k][l] = 0.000001;
						}
					}

					if (j == 0)
						entropyModel.GaussianCova[i][j][k][k] = 0.1;
					if (j == 1)
						entropyModel.GaussianCova[i][j][k][k] = 0.2;
				}

			}

		}

		for (int k = 0; k < entropyModel.numGaussianMixtureComponents; k++) {
			entropyModel.GaussianMu[0][k][0] = 2.3;
			entropyModel.GaussianMu[1][k][0] = 1.3;
			entropyModel.GaussianMu[2][k][0] = 1.3;
			entropyModel.GaussianMu[3][k][0] = 1.5;

			entropyModel.GaussianMu[0][k][1] = 0.2;
			entropyModel.GaussianMu[1][k][1] = 0.05;
			entropyModel.GaussianMu[2][k][1] = 0.2;
			entropyModel.GaussianMu[3][k][1] = 0.4;

		}

		entropyModel.prepareModelForAlgorithms();
	}

	/**
	 * Returns a new row-stochastic matrix and leaves the input unchanged. Entries at or below zero
	 * become mimimumProba, then each row is divided by its sum. For example, the row [0, 1]
	 * becomes about [0.0001, 0.9999].
	 */
	public double[][] normalise(double[][] matrix) {
		double[][] res = new double[matrix.length][matrix[0].length];
		double sum;
		for (int i = 0; i < res.length; i++) {
			sum = 0;
			for (int j = 0; j < res[0].length; j++) {
				if (matrix[i][j] <= 0) {
					res[i][j] = PerformTrimming.mimimumProba;
				} else if (matrix[i][j] > 0) {
					res[i][j] = matrix[i][j];
				}
				sum += res[i][j];
			}
			for (int j = 0; j < res[0].length; j++) {
				res[i][j] /= sum;
			}
		}
		return res;
	}

	/**
	 * Applies normalise to the transition and discrete emission matrices and replaces them with
	 * the new arrays; pi and any Gaussian parameters are not changed.
	 */
	public void normaliseEntropyModel() {
		entropyModel.a = normalise(entropyModel.a);
		entropyModel.b = normalise(entropyModel.b);
	}

	/**
	 * Writes a text dump of the model: initial probabilities, then either the discrete emission
	 * table or the Gaussian weights, means and covariances, and finally the transition matrix,
	 * each with label headers. When debug is set, parts are echoed to standard output.
	 */
	public void printModel(String filePath, Model model) {
		BufferedWriter outGeneralModel = null;
		try {
			outGeneralModel = new BufferedWriter(new FileWriter(filePath));

			if (PerformTrimming.debug)
				System.out
						.println("########### GENERAL HMM MATRICES ##################");
			outGeneralModel.write("INITIAL PROBABILITIES VECTOR\n");
			outGeneralModel.write("\t");
			for (int i = 0; i < model.pi.length; i++) {
				outGeneralModel.write(model.labels[i] + "\t");
			}
			outGeneralModel.write("\n\t");
			for (int i = 0; i < model.pi.length; i++) {
				if (PerformTrimming.debug)
					System.out.print(model.labels[i] + ": " + model.pi[i]
							+ " ");
				outGeneralModel.write(model.pi[i] + "\t");
			}
			if (PerformTrimming.debug) {
				System.out.println();
				System.out.println("OBSERVATION MATRIX");
			}
			if (!model.hasContinuousObs) {
				outGeneralModel.write("\nOBSERVATION MATRIX\n\t");
				for (int j = 0; j < model.b[0].length; j++) {
					outGeneralModel.write(model.symbols[j] + "\t");
				}
				outGeneralModel.write("\n");
				for (int i = 0; i < model.b.length; i++) {
					outGeneralModel.write(model.labels[i] + "\t");
					if (PerformTrimming.debug)
						System.out.print(model.labels[i] + ": ");
					for (int j = 0; j < model.b[0].length; j++) {
						if (PerformTrimming.debug)
							System.out.print(model.symbols[j] + ":"
									+ model.b[i][j] + " ");
						outGeneralModel.write(model.b[i][j] + "\t");
					}
					if (PerformTrimming.debug)
						System.out.println();
					outGeneralModel.write("\n");
				}
				if (PerformTrimming.debug)
					System.out.println();
				outGeneralModel.write("\n");
			} else if (model.hasContinuousObs) {
				outGeneralModel.write("\nWEIGHT VECTOR\n\t");
				for (int i = 0; i < model.numGaussianMixtureComponents; i++) {
					outGeneralModel.write(i + "\t");
				}
				outGeneralModel.write("\n");
				for (int i = 0; i < model.num_states; i++) {
					outGeneralModel.write(model.labels[i] + "\t");
					for (int j = 0; j < model.numGaussianMixtureComponents; j++) {
						outGeneralModel.write(model.GaussianWeights[i][j]
								+ "\t");
					}
					outGeneralModel.write("\n");
				}
				outGeneralModel.write("\n");
				outGeneralModel.write("\nGAUSSIAN MEANS\n");
				for (int i = 0; i < model.numGaussianMixtureComponents; i++) {
					outGeneralModel.write("gaussian#" + i + "\t");
					for (int j = 0; j < model.dimensionOfData; j++) {
						outGeneralModel.write(j + "\t");
					}
				}
				outGeneralModel.write("\n");
				for (int k = 0; k < model.num_states; k++) {
					outGeneralModel.write(model.labels[k] + "\t");
					for (int i = 0; i < model.numGaussianMixtureComponents; i++) {
						for (int j = 0; j < model.dimensionOfData; j++) {
							outGeneralModel.write(model.GaussianMu[k][i][j]
									+ "\t");
						}
						outGeneralModel.write("\t");
					}
					outGeneralModel.write("\n");
				}
				outGeneralModel.write("\nGAUSSIAN COVARIANCES\n");
				for (int k = 0; k < model.numGaussianMixtureComponents; k++) {
					outGeneralModel.write("Gaussian#" + k);
					for (int i = 0; i < model.dimensionOfData; i++)
						outGeneralModel.write("\t");
					outGeneralModel.write("\t");
				}
				outGeneralModel.write("\n");
				// Each state writes one line per data dimension j, holding row j of every
				// component's covariance side by side.
				for (int i = 0; i < model.num_states; i++) {
					outGeneralModel.write(model.labels[i]);
					for (int j = 0; j < model.dimensionOfData; j++) {
						outGeneralModel.write("\t");
						for (int k = 0; k < model.numGaussianMixtureComponents; k++) {
							for (int l = 0; l < model.dimensionOfData; l++) {
								outGeneralModel.write(model.GaussianCova[i][k][j][l]
										+ "\t");
							}
							outGeneralModel.write("\t");
						}
						outGeneralModel.write("\n");
					}
				}

			}
			if (PerformTrimming.debug)
				System.out.println("TRANSITION MATRIX");
			outGeneralModel.write("TRANSITION MATRIX\n\t");
			for (int i = 0; i < model.a.length; i++) {
				outGeneralModel.write(model.labels[i] + "\t");
			}
			outGeneralModel.write("\n");
			for (int i = 0; i < model.a.length; i++) {
				outGeneralModel.write(model.labels[i] + "\t");
				if (PerformTrimming.debug)
					System.out.print("FROM " + model.labels[i] + ": ");
				for (int j = 0; j < model.a.length; j++) {
					if (PerformTrimming.debug)
						System.out.print("TO " + model.labels[j] + ":"
								+ model.a[i][j] + " ");
					outGeneralModel.write(model.a[i][j] + "\t");
				}
				if (PerformTrimming.debug)
					System.out.println();
				outGeneralModel.write("\n");
			}
			outGeneralModel.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	// #############################ALIGNMENT TOOLS#############

	public static LinkedHashMap filterAlignment(LinkedHashMap alignment,
			ArrayList filteringIndexes) {
		// Builds a new map with the same names and order, keeping only the characters whose
		// position is in filteringIndexes, in their original order. Duplicate or out-of-range
		// indexes have no effect, and an empty list gives empty sequences.
		LinkedHashMap newAli = new LinkedHashMap();
		Iterator iterat = alignment.keySet().iterator();
		String name = "";
		String seq = "";
		String newseq = "";
		while (iterat.hasNext()) {

			name = (String) iterat.next();
			seq = (String) alignment.get(name);
			newseq = "";
			for (int k = 0; k < seq.length(); k++) {
				// contains is a linear scan, so each sequence costs its length times the list
				// size.
				if (filteringIndexes.contains(new Integer(k)))
					newseq += seq.substring(k, k + 1);
			}
			newAli.put(name, newseq);
		}
		return newAli;
	}

	/**
	 * Builds proteinModel from startAliCol and finalAliCol, which must be set first. Each final
	 * column becomes a match state Mi carrying the residue frequencies of its start column. Each
	 * gap of unmatched start columns after a match becomes an insertion state, and two extra
	 * states, RANDOM and STOP, close the list.
	 */
	public void buildProfileHMM() {
		numberSeqs = finalAliCol[0].length;
		// recuperer les indices où l'on conserve la ligne d'origine
		indexes = new int[finalAliCol.length + 1];

		int runningIndex = 0;
		boolean samecol = true;
		// Greedy scan: a start column matches the next unmatched final column when every sequence
		// has the same character in both. For example, if the final columns equal start columns 1,
		// 3 and 4 out of six, indexes becomes [1, 3, 4, 6].
		for (int i = 0; i < startAliCol.length; i++) {
			if (runningIndex < finalAliCol.length) {
				samecol = true;

				for (int k = 0; k < startAliCol[i].length; k++) {
					if (!startAliCol[i][k].equals(finalAliCol[runningIndex][k]))
						samecol = false;
				}
				if (samecol) {
					if (debug)
						System.out.println(runningIndex + " " + i);
					indexes[runningIndex] = i;
					runningIndex += 1;
				}
			}
		}
		// The end marker lets the insertion scan treat the columns after the last match like any
		// other gap.
		indexes[finalAliCol.length] = startAliCol.length;

		ArrayList freqsInInsertedStates = new ArrayList();
		double[] freq = new double[aminoAcids.length - 1];
		ArrayList positionsOfInsertionsStates = new ArrayList();
		ArrayList allInsertionLengths = new ArrayList();
		ArrayList probasGoingToInsertionState = new ArrayList();

		double[][] proteinStateCounts = new double[finalAliCol.length][aminoAcids.length - 1];
		// Match emissions are the residue frequencies at the start column, with gaps left out of
		// both the counts and the total. So are letters that aminoAcids does not list, as
		// returnaacounts counts them under "-", and "Z", which only STOP emits.
		for (int i = 0; i < proteinStateCounts.length; i++) {
			double sum = 0;
			for (int j = 0; j < getNumLearningSeqs(); j++) {
				Integer residue = (Integer) aminoAcidsInverse.get(startAliCol[indexes[i]][j]);
				if (residue != null && residue.intValue() < proteinStateCounts[i].length
						&& !(startAliCol[indexes[i]][j].equals("-"))) {
					proteinStateCounts[i][residue.intValue()]++;
					sum++;
				}
			}
			for (int k = 0; k < proteinStateCounts[i].length; k++)
				proteinStateCounts[i][k] /= sum;
		}

		// calcul des longueurs d'insertions et des frequences dans les insertions
		for (int i = 0; i < finalAliCol.length; i++) {
			// A difference above 1 means there are unmatched start columns between two matches. In
			// the example above, column 2 follows match 0 and column 5 follows match 2. Start
			// columns before indexes[0] are never scanned.
			if (indexes[i + 1] - indexes[i] > 1) {
				ArrayList insertionLengths = new ArrayList();
				freq = new double[aminoAcids.length - 1];
				double sum = 0;
				double proba = 0;
				double p;
				for (int j = 0; j < startAliCol[0].length; j++) {
					double len = 0;
					p = 0;
					// len counts this sequence's residues in the gap, and p marks whether it has
					// any. proba therefore ends as the fraction of sequences that enter the
					// insertion: with 4 sequences of which one has residues, proba is 0.25.
					for (int k = indexes[i] + 1; k < indexes[i + 1]; k++) {
						// unlisted letters and "Z" are left out like gaps, as in the match states
						Integer residue = (Integer) aminoAcidsInverse.get(startAliCol[k][j]);
						if (residue != null && residue.intValue() < freq.length
								&& !startAliCol[k][j].equals("-")) {
							freq[residue.intValue()]++;
							sum++;
							len++;
							p = 1;
						}
					}
					proba += p;
					insertionLengths.add(new Double(len));
				}
				proba /= new Double((startAliCol[0].length));
				// Residue frequencies are pooled over all sequences in the gap.
				for (int r = 0; r < freq.length; r++)
					freq[r] /= sum;
				probasGoingToInsertionState.add(new Double(proba));
				freqsInInsertedStates.add(freq);
				allInsertionLengths.add(insertionLengths);
				positionsOfInsertionsStates.add(new Integer(i));
			}
		}

		// calcul des longueurs moyennes pour un i donne
		ArrayList averageInsertionLengths = new ArrayList();
		for (int k = 0; k < allInsertionLengths.size(); k++) {
			ArrayList al = (ArrayList) allInsertionLengths.get(k);
			double avg = 0;
			for (int i = 0; i < al.size(); i++) {
				double len = (Double) al.get(i);
				avg += len;
			}
			// The average is taken over all sequences, including those with no inserted residue.
			averageInsertionLengths.add(new Double(avg / al.size()));
		}

		// display results
		if (debug) {
			for (int i = 0; i < averageInsertionLengths.size(); i++) {
				System.out
						.println("probability of entering insertion state "
								+ i + " "
								+ ((Double) probasGoingToInsertionState.get(i))
										.doubleValue());
				System.out
						.println("averageInsertionLengths:"
								+ ((Double) averageInsertionLengths.get(i))
										.doubleValue());
				double[] al = (double[]) freqsInInsertedStates.get(i);
				for (int j = 0; j < al.length; j++) {
					System.out.print(aminoAcids[j] + ":" + al[j] + " ");
				}
				System.out.println();
				System.out.println(i);
			}
		}

		if (debug) {
			for (int i = 0; i < proteinStateCounts.length; i++) {
				System.out.print(i + ": ");
				for (int j = 0; j < proteinStateCounts[i].length; j++) {
					System.out.print(aminoAcids[j] + ":"
							+ proteinStateCounts[i][j] + " ");
				}
				System.out.println();
			}
		}

		// remove states that are too short
		for (int i = 0; i < averageInsertionLengths.size(); i++) {
			if ((Double) averageInsertionLengths.get(i) < PerformTrimming.AvgLengthThresholdForInsertionState) {
				allInsertionLengths.remove(i);
				averageInsertionLengths.remove(i);
				freqsInInsertedStates.remove(i);
				positionsOfInsertionsStates.remove(i);
				probasGoingToInsertionState.remove(i);
				i--;
			}
		}

		// *************************CONSTRUCTION DU
		// MODELE PROT MPM********************************************
		int numprotstates = finalAliCol.length;
		// M i
		proteinModel = new Model();
		proteinModel.num_symbols = aminoAcids.length;
		// 1 state for random coil and 1 stop state
		proteinModel.num_states = numprotstates + freqsInInsertedStates.size()
				+ 2;
		proteinModel.a = new double[proteinModel.num_states][proteinModel.num_states];
		proteinModel.b = new double[proteinModel.num_states][proteinModel.num_symbols];
		proteinModel.pi = new double[proteinModel.num_states];

		// vecteur de probas initiales
		proteinModel.pi[0] = 1;

		// emissions M i
		for (int i = 0; i < numprotstates; i++) {
			for (int j = 0; j < proteinStateCounts[0].length; j++) {
				proteinModel.b[i][j] = proteinStateCounts[i][j];
			}
		}

		// emissions pou les I i
		for (int i = 0; i < freqsInInsertedStates.size(); i++) {
			freq = (double[]) freqsInInsertedStates.get(i);
			for (int j = 0; j < freq.length; j++) {
				proteinModel.b[i + numprotstates][j] = freq[j];
			}
		}

		// emissions pour le random coil et stop
		for (int j = 0; j < proteinModel.b[0].length; j++) {
			// RANDOM copies the background frequencies, and STOP emits only the last symbol, "Z".
			proteinModel.b[proteinModel.num_states - 2][j] = freqRandomVertebrateAminoAcids[j];
			proteinModel.b[proteinModel.num_states - 1][proteinModel.b[0].length - 1] = 1;
		}

		// transitions
		// M vers les autres
		int count1 = 0;
		// Each match moves to the next match unless an insertion follows it. In that case it goes
		// to the insertion with the entry probability p and to the next match with 1 - p. count1
		// walks positionsOfInsertionsStates, which is in increasing order.
		for (int i = 0; i < numprotstates - 1; i++) {
			int indexinsertion = count1 < positionsOfInsertionsStates.size() ? ((Integer) positionsOfInsertionsStates
					.get(count1)).intValue() : -1;
			if (i == indexinsertion) {
				double p = ((Double) probasGoingToInsertionState.get(count1))
						.doubleValue();
				proteinModel.a[i][numprotstates + count1] = p;
				proteinModel.a[i][i + 1] = 1 - p;
				count1++;
			} else
				proteinModel.a[i][i + 1] = 1;
		}
		// transitions des I vers les autres
		double avg = 0;
		int indexinsertion = -1;
		for (int i = 0; i < averageInsertionLengths.size(); i++) {
			avg = ((Double) averageInsertionLengths.get(i)).doubleValue();
			// Staying with probability q = avg/(1+avg) makes the expected number of repeats,
			// q/(1-q), equal avg. For example, avg 0.5 gives 1/3 to stay and 2/3 to move on to the
			// next match.
			proteinModel.a[numprotstates + i][numprotstates + i] = avg / (1 + avg);
			indexinsertion = ((Integer) positionsOfInsertionsStates.get(i))
					.intValue();
			proteinModel.a[numprotstates + i][indexinsertion + 1] = 1 / (1 + avg);
		}

		// labels
		proteinModel.labels = new String[proteinModel.a.length];
		for (int i = 0; i < numprotstates; i++) {
			proteinModel.labels[i] = "M" + i;
		}
		for (int i = 0; i < averageInsertionLengths.size(); i++) {
			proteinModel.labels[i + numprotstates] = "I" + i;
		}
		proteinModel.labels[numprotstates + averageInsertionLengths.size()] = "RANDOM";
		proteinModel.labels[numprotstates + averageInsertionLengths.size() + 1] = "STOP";
		proteinModel.symbols = PerformTrimming.aminoAcids;

	}

	/**
	 * Transposes the map into res[column][sequence] in map order; the column count comes from the
	 * first sequence.
	 */
	public static String[][] returnAlignmentByColumns(LinkedHashMap alignmnent) {
		Iterator iterat = alignmnent.keySet().iterator();
		int numseqs = alignmnent.size();
		String name = (String) iterat.next();
		String seq = (String) alignmnent.get(name);
		int len = seq.length();
		String[][] res = new String[len][numseqs];
		iterat = alignmnent.keySet().iterator();
		int seqCompteur = 0;
		while (iterat.hasNext()) {
			name = (String) iterat.next();
			seq = (String) alignmnent.get(name);
			for (int i = 0; i < seq.length(); i++) {
				res[i][seqCompteur] = seq.substring(i, i + 1);
			}
			seqCompteur++;
		}
		return res;
	}

	/**
	 * Prints each name and its sequence on one line to standard output, followed by blank lines.
	 */
	public static void printAlignment(LinkedHashMap alignment) {
		Set kset = alignment.keySet();
		Iterator iterat = kset.iterator();
		while (iterat.hasNext()) {
			String name = (String) iterat.next();
			String seq = (String) alignment.get(name);
			System.out.print(name + " " + seq + "\n");
		}
		System.out.print("\n\n");
	}

}
