/*
 * Implements hidden Markov model algorithms over the model held in lambda. It covers Viterbi
 * decoding (plain, semi-Markov with explicit state lengths, and with per-column conservation
 * scores), scaled forward and backward passes, state and transition posteriors, optimal-accuracy
 * decoding and Baum-Welch re-estimation for discrete or Gaussian-mixture emissions. A second
 * family works on models whose global states each embed a protein model; it tracks, per
 * nucleotide, a global state, a codon position 0..2 and a protein state, and scores codons through
 * a codon-to-amino-acid table. The methods share state through public array fields and must run in
 * order: emission tables first, then forward (which fills the scale factors backward reuses), then
 * backward, then the posteriors, then decoding or re-estimation. Helpers at the end score peptide
 * spans from posteriors, compute BIC, normalise random parameters and sample sequences.
 */
package midalor;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;
import cern.jet.random.engine.RandomEngine;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.GeneticCodes;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;

/**
 * Instances implement Serializable, so every field except the transient file_name takes part in
 * default Java serialization, including the large work arrays and the model in lambda.
 */
public class HmmAlgorithms implements Serializable {

	private static final int MAX_ITERATION = 100;
	private static final double MIN_ERROR = 0.001;

    private static final int MAX_LEN_OBSEQ = 10;

    // amino acid symbols (plus gap and unknown)
    public static String[] aminoAcids = {"A", "R", "N", "D", "C", "Q", "E", "G", "H", "I","L", "K", "M", "F", "P",
        "S", "T", "W", "Y", "V", "-", "Z"};
    // nucleotide symbols; the position of a symbol is the index of the observation
    // dnasym[0] = "A"
    // dnasym[1] = "C"
    // dnasym[2] = "G"
    // dnasym[3] = "T"
    public static final String[] dnasym = {"A", "C", "G", "T"};

    // shared pseudo-random number generator
    private static Random rand = new Random();

	// means for conservation (wrt any neighbor groups) classes for any ProtHMM state
	public double[][] mu;
	// standard deviations for conservation (wrt any neighbor groups) classes for any ProtHMM state
	public double[][] sigma;
	// prior probabilities for conservation classes for any ProtHMM state
	public double[][] priors;
    

    //for semiHMM conservation
    public int[] numberCdps;//number of components on each states
    /**
     * Holds one row per state: the length distribution after Util.normaliseMatrix, filled only by
     * the four-argument constructor when inhomogeneous lengths are requested. The semi-Markov
     * recursions read entry [k][d] as a cumulative value F and form (1 - F[d]) / (1 - F[d-1]) from
     * two neighbouring entries, so every duration a path reaches must stay below the row length.
     */
    private double[][] cumulLengthProbas;
    /**
     * durations[t][i] is how many consecutive positions the best path ending in state i at t has
     * spent in i; 1 means i was just entered. The semi-Markov recursions read row t-1 to index
     * cumulLengthProbas, so each such decoder reallocates this array before it starts.
     */
    private int[][] durations;// for semi-markov
    public int[] minLength;// min lengths of each state
    public int[] maxLength;// max length of each state
    

	// The model
  	public Model lambda;

    // ============ Decoding ===========

    // Forward procedure
    private double[][] alpha;
    /**
     * Indexed [sequence][position][state]. After each forward step, the row for one position is
     * divided by its scale factor, so it sums to 1 over states.
     */
    public double[][][] alphaForMultipleSequences;
    
    /**
     * Holds the forward values of computeProbaExcludingStates: excluded states keep 0 and never
     * feed later positions.
     */
    private double[][] alphaBar;

    public double[][][] alphaBarForMultipleSequences;
    
    
    // Backward procedure
    private double[][] beta;
    /**
     * Scaled backward values, [sequence][position][state]. The multi-sequence forward methods
     * allocate them and the backward methods fill them with +=, so a forward pass must run first
     * to provide zeroed rows.
     */
    public double[][][] betaForMultipleSequences;
    

    // Decoding: forward + backward
    public double[][] gamma;
    
    
    /**
     * Posterior state probabilities, [sequence][position][state]: alpha times beta, renormalised
     * at each position. Baum-Welch and optimal-accuracy decoding read them.
     */
    public double[][][] gammaForMultipleSequences;
    
    // for mixture model
    public double[][][][] gammaMixtureForMultipleSequences;
  

    // probability of obs seq (emission by the model, aka likelihood)
    private double obsSeqProba;

    /**
     * Log-likelihood of each sequence, obtained as the sum of the logs of its per-position scale
     * factors.
     */
    public double[] obsSeqProbaForMultipleSequences;
    
    /**
     * Sum of the per-sequence log-likelihoods from the last multi-sequence forward pass; the BIC
     * methods read it.
     */
    public double obsSeqProbaForMultipleSequencesOverall;
    

    // joint "double state" probabilities, indexed by time and pair of states
    private double[][][] ksi;
    
    
    
    /**
     * Posterior probability of each transition (state i at t, state j at t+1) per sequence,
     * normalised over all state pairs at each t.
     */
    public double[][][][] ksiForMultipleSequences;

    // Used for viterbi algorithm
    private double[][] delta;
    
    
    public double[][][] deltaForMultipleSequences;

    /**
     * Scores of optimalAccuracyDecoding: decodVar[t][j] is the best sum of log posteriors over
     * allowed paths ending in j at t.
     */
    public double[][] decodVar;
    
    public double[][][] decodVarForMultipleSequences;
    

    // Used for viterbi algorithm
    private int[][] psi;
    /**
     * Back-pointers of optimalAccuracyDecodingForMultipleSequences: the predecessor state chosen
     * for each sequence, position and state.
     */
    public int[][][] psiForMultipleSequences;
    /**
     * Back-pointers of the protein gene decoders, indexed [sequence][position][global state][codon
     * position][protein state]. Each entry is a three-element list of Integer: previous global
     * state, previous codon position, previous protein state.
     */
    public ArrayList[][][][][] psiForMultipleSequencesForProtGeneModels;

    // Used for viterbi algorithm
    // The single best path for the observed sequence
    public int[] qstar;
    /**
     * Best state path per sequence, filled by backtracking from the best final state.
     */
    public int[][] qstarForMultipleSequences;
    /**
     * Decoded path per sequence for the protein gene decoders: one three-element Integer list
     * (global state, codon position, protein state) per position, shared by reference with entries
     * of the back-pointer table.
     */
    public ArrayList[][] qstarForMultipleSequencesForProtGeneModels;
    

    // scaling variables
    private double[] scaleFactor;
    
    /**
     * Per-sequence, per-position forward scale factors, each the sum of the unscaled forward
     * values at that position. The backward passes divide by the same factors, so they must come
     * from the matching forward pass.
     */
    public double[][] scaleFactorForMultipleSequences;
    

    /**
     * Scale factors of computeProbaExcludingStates; the sum of their logs is the restricted
     * log-likelihood.
     */
    private double[] scaleFactorBar;
    public double[][] scaleFactorBarForMultipleSequences;
    

    // length of observed sequence
    public int len_obseq = 0;

    // a sample of observations
    public ArrayList obSeq;
    
    
    /**
     * List of sequences, each itself an ArrayList with one entry per position. An entry is an
     * int[] of symbol indices for discrete models, or a double[] vector when lambda has continuous
     * observations.
     */
    public ArrayList obSeqs;
    

    // name of the model file
    private transient String file_name = null;
    
    /**
     * Forward values for protein gene models, [sequence][position][global state][codon position
     * 0..2][protein state]. The last dimension is ragged because each global state has its own
     * protein model size.
     */
    public double[][][][][] alphaForMultipleSequencesForProtGeneModels;
    /**
     * Backward counterpart. The protein gene forward methods allocate it and the protein gene
     * backward methods fill it.
     */
    public double[][][][][] betaForMultipleSequencesForProtGeneModels;
    /**
     * Posteriors for protein gene models. computeGammaForMultipleSequencesForProtGeneModels
     * normalises alpha times beta over every (state, frame, protein state) triple at a position.
     */
    public double[][][][][] gammaForMultipleSequencesForProtGeneModels;
    
    // hmm's parameters
    public double[][] a;
    public double[][] b;
    public double[] pi;

    /**
     * Log transition matrix read by the plain and conservation Viterbi recursions; it is taken
     * from the model at construction or load.
     */
    public double[][] logA;
    public double[] logPi;

    /**
     * logObs[t][i] is the log emission score of state i at position t of obSeq, as computed by
     * computeLogObs. In conservation mode, computeConsObsLogScores shifts it in place by weighted
     * conservation scores.
     */
    public double[][] logObs;
    
    /**
     * Same scores for every sequence in obSeqs, [sequence][position][state].
     * forwardAlgoForMultipleSequences recomputes them on each call.
     */
    public double[][][] logObsForMultipleSequences;

    /**
     * Emission probabilities (not logs) per sequence, position and state. The fast
     * forward/backward passes and the protein gene forward/backward passes use these.
     */
    public double[][][] probaObsForMultipleSequences;
    
    /**
     * Codon-level log emissions, [sequence][u][global state][protein state]. Index u covers the
     * codon formed by positions u, u+1 and u+2, so each sequence has two fewer entries than
     * positions.
     */
    public double[][][][] logObsForMultipleSequencesForProtGeneModels;
    /**
     * Probability form of the same codon-level table, built by
     * computeProbaObsForMultipleSequencesForProtGeneModels.
     */
    public double[][][][] probaObsForMultipleSequencesForProtGeneModels;
    
    
  
    // log-probas for conservation (wrt any neighbor groups) score of each alignment column, for each state
    public double[][] stateConservations;
	// the means of those conservation scores, in the two classes (low/high) for each state
	public double[] consmu;
	// the standard deviations of those conservation scores, in the two classes (low/high) for each state
	public double[] conssigma;
	// the conservation score for each alignment column: an array consObs[x] for each column x
	private double[] consObs;
	// the computed conservation log probabilties for each possible state i, for any column x
	// e.g., consObsscores[x][i]
	private double[][] consObsLogScores;
	// the overall sum of conservation scores for all columns in a given MSA, for the current state considered
	public double totalconservation;
	// boolean indicating whether conservationHMM or general HMM
	public boolean conservationMode; 
	// whether state durations follow explicit length distributions (semi-Markov)
	public boolean hasInhomogeneousLengths = false;
	/**
	 * Running total that resetTotalLengthTo0 sets back to 0.
	 */
	public int lengthOfAllSequences;
	

    // ========== Construction =======


    // empty instance
    public HmmAlgorithms() {
    }

   /**
    * Wraps an existing model without an observation sequence; only parameter references are taken.
    * The work arrays (alpha, beta, delta, psi, ...) stay null until setObSeq, a loadHmm variant or
    * a multi-sequence method allocates its own.
    */
   public HmmAlgorithms(Model model) {

        this.lambda = model;

        this.a = model.getA();
        this.b = model.getB();
        this.pi = model.getPi();

        this.logA = model.getLogA();
        this.logPi = model.getLogPi();

        this.consmu = model.getStatesConservationMu();
        this.conssigma = model.getStatesConservationSigma();
        this.stateConservations = model.getStatesConservation();
        // Writes the model's own state count into num_states, so later reads of lambda.num_states
        // agree with getNumStates.
        this.lambda.num_states = model.getNumStates();
    }

    // initialise the hmm by randomising the model's parameters
      public HmmAlgorithms(boolean hasContinuousObs, int numStates, int numSymbols, int dimensionOfData, int numGaussianMixtureComponents) {
    
       // Builds a fresh model with random parameters. Each uniform draw in a row is divided by the
       // row sum, so every row of a and b, each weight row and pi sum to 1.
       Model model = new Model();
       model.hasContinuousObs = hasContinuousObs;
        Random generator = new Random();
        // Example: a row drawn as 0.2 and 0.6 has sum 0.8 and becomes 0.25 and 0.75. The matrix is
        // numStates by numStates with draws in [0, 1), so almost every transition starts non-zero.
        model.a = normaliseMatrix( randomizeMatrix(numStates, numStates, generator));// rand() as weight for transition
        model.b = normaliseMatrix(randomizeMatrix(numStates, numSymbols, generator));
        model.pi = normaliseVector(randomizeVector(numStates, generator));
        // for mixture probabilities
        model.numGaussianMixtureComponents = numGaussianMixtureComponents;
        // initialise the mixture variables
        model.dimensionOfData = dimensionOfData;
        // Mixture weights are one row per state over numGaussianMixtureComponents components,
        // normalised the same way as the transition rows.
        model.GaussianWeights = normaliseMatrix(randomizeMatrix(numStates, numGaussianMixtureComponents, generator));
        // Means and covariances start as Java default zeros. The covariances must be filled before
        // any method that inverts them: computeLogObsForMultipleSequences,
        // computeProbaObsForMultipleSequences or reestimationGammaMixtureForMultipleSequences.
        model.GaussianMu = new double[numStates][numGaussianMixtureComponents][dimensionOfData];
        model.GaussianCova = new double[numStates][numGaussianMixtureComponents][dimensionOfData][dimensionOfData];

        model.num_states = numStates;
        // Only lambda and the conservation fields are set here. The a, b, pi, logA and logPi
        // fields of this object stay null, so single-sequence methods that read them need setup
        // through another path.
        this.lambda = model;

        this.consmu = model.getStatesConservationMu();
        this.conssigma = model.getStatesConservationSigma();
        this.stateConservations = model.getStatesConservation();
    }
    
	
	  /**
	   * Full single-sequence setup: takes parameter references from the model, computes logObs for
	   * obseq, and sizes every per-position work array to the sequence length.
	   */
	  public HmmAlgorithms(Model model, ArrayList obseq, boolean conservationMode, boolean hasInhomogeneousLengths) {
		  	this.conservationMode = conservationMode;
	        this.lambda = model;
	        // The flag is stored both on the model and on this object. The semi-Markov decoders
	        // take their per-state choices from lambda.getHasInhomLengths.
	        this.lambda.hasInhomogeneousLengths = hasInhomogeneousLengths;
	        this.hasInhomogeneousLengths = hasInhomogeneousLengths;
	        this.a = model.getA();
	        this.b = model.getB();
	        this.pi = model.getPi();

	        this.obSeq = obseq;
	        // len_obseq sets the first dimension of every work array below. A sequence of length 0
	        // makes the ksi size -1 and throws NegativeArraySizeException.
	        this.len_obseq = obseq.size();

	        this.logA = model.getLogA();
	        this.logPi = model.getLogPi();
	        

	        // Must follow the assignment of lambda, because computeLogObs reads lambda.a for the
	        // state count and lambda.b for the emissions.
	        computeLogObs(obSeq);

	        this.consmu = model.getStatesConservationMu();
	        this.conssigma = model.getStatesConservationSigma();
	        this.stateConservations = model.getStatesConservation();

	        // for basic decoding
	        this.alpha = new double[len_obseq][getNumStates()];
	        this.alphaBar = new double[len_obseq][getNumStates()];
	        this.beta = new double[len_obseq][getNumStates()];
	        this.gamma = new double[len_obseq][getNumStates()];
	        // ksi has one row fewer than the sequence because it covers pairs of consecutive
	        // positions.
	        this.ksi = new double[len_obseq - 1][getNumStates()][getNumStates()];

	        // for the Viterbi algorithm
	        this.delta = new double[len_obseq][getNumStates()];
	        this.psi = new int[len_obseq][getNumStates()];
	        this.qstar = new int[len_obseq];

	        // Length probabilities are prepared only when inhomogeneous lengths are on. Otherwise
	        // cumulLengthProbas stays null, and the semi-Markov decoders cannot run on this
	        // instance.
	        if(this.lambda.hasInhomogeneousLengths) {
				this.cumulLengthProbas = Util.normaliseMatrix(model.getLengthProbs());
	        }
	        this.lambda.num_states = model.getNumStates();
	    }
   
   
    // =============== Viterbi Algorithm =======================
    
   public void myComputeLogDelta(int t, int i) {
	   
		// Performs one Viterbi step in log space: delta[t][i] becomes the best log score over
		// paths ending in i at t, and psi[t][i] the predecessor that achieved it. Callers must
		// finish all of delta[t-1] before asking for position t.
		double tmp = 0;
		double max = 0;
		int index = 0;
		if (t > 0) {
			// The search is seeded with predecessor 0 whether or not 0 is listed in condA[i], so
			// state 0 is always a candidate. A later predecessor replaces it only with a strictly
			// larger score, so ties keep the earlier one.
			max = delta[t - 1][0] + logA[0][i];
			index = 0;

			int k;
			// condA[i] lists the states k allowed to move into i. Only these are scanned, so zero
			// transitions never need their logs evaluated.
			for (int j = 0; j < lambda.condA[i].length; j++) {
				k = lambda.condA[i][j];
				tmp = delta[t - 1][k] + logA[k][i];
				if (tmp > max) {
					max = tmp;
					index = k;
				}
			}
			// Adds the emission log score at t to the best incoming score. For example,
			// delta[t-1][k] = -5.0, logA[k][i] = -0.7 and logObs[t][i] = -1.3 give -7.0.
			delta[t][i] = max + logObs[t][i];
			psi[t][i] = index;

		} 

		else {
			// Adds to the existing entry rather than assigning it. myLogViterbiAlgorithm
			// reallocates delta just before, so the entry starts at 0 there.
			delta[0][i] += logPi[i] + logObs[0][i];
			// Position 0 has no predecessor; the 0 stored here is never read, because backtracking
			// stops at t = 0.
			psi[0][i] = 0;
		}

	}
   
   
   public double myLogViterbiAlgorithm() {

		// An unready model ends the JVM with exit code 1 instead of throwing, here and in every
		// other method with the same check.
		if (!lambda.isReady) {
			System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
			System.exit(1);
		}

		// Fresh arrays give zeroed delta rows, which the t = 0 step relies on because it adds
		// rather than assigns.
		delta = new double[len_obseq][getNumStates()];
		psi = new int[len_obseq][getNumStates()];
		qstar = new int[len_obseq];

		
		
		// Positions run in the outer loop, so every state at t-1 is final before any state at t is
		// computed.
		for (int t = 0; t < obSeq.size(); t++) {
			for (int s = 0; s < getNumStates(); s++)
				myComputeLogDelta(t, s);
		}

		double temp = 0;
		double max;
		// Picks the best final state. The search starts from state 0 and replaces it only on a
		// strictly larger score, so ties go to the lowest index.
		max = delta[len_obseq - 1][0];
		qstar[len_obseq - 1] = 0;
		for (int s = 1; s < getNumStates(); s++) {
			temp = delta[len_obseq - 1][s];
			if (temp > max) {
				max = temp;
				qstar[len_obseq - 1] = s;
			}
		}

		// Backtracks: qstar[t] is the stored predecessor of the state chosen at t+1. For example,
		// qstar[4] = 2 and psi[4][2] = 1 give qstar[3] = 1.
		for (int t = len_obseq - 2; t >= 0; t--) {
			qstar[t] = psi[t + 1][qstar[t + 1]];
		}
		// Returns the log score of the single best state path, jointly with the observations.
		return max;
	}
   
   
   // =============== Semi-Markov Viterbi Algorithm =================
   public void myComputeSemiDelta(int t, int i) {
		// Performs one semi-Markov Viterbi step. For predecessors flagged inhomogeneous, the
		// transition weights depend on how long that predecessor has already stayed in its state,
		// read from durations[t-1] and cumulLengthProbas; for the other predecessors they come
		// from the plain transition matrix.
		boolean isInhomogeneous = false;

		Model model = lambda;

		// label indices of the membrane-related states
		int indexTrans = -1;
		int indexhydroSP = -1;
		int indexAnchor = -1;
		// Finds the indices of the states labelled with the Util transmembrane, hydrophobic and
		// anchor constants; -1 remains when no label matches.
		for (int r = 0; r < model.getNumStates(); r++) {
			if (Util.TRANSMEMBRANE.equals(model.labels[r]))
				indexTrans = r;
			else if (Util.HYDROPHOBIC.equals(model.labels[r]))
				indexhydroSP = r;
			else if (Util.ANCHOR.equals(model.labels[r]))
				indexAnchor = r;
		}


		MyLogFunc myLog = new MyLogFunc();
		
		if (t > 0) {
			double tmp = 0;
			// A finite seed far below any realistic log score, so the first candidate always wins
			// the comparison.
			double max = -1E17;
			int duration = 1;
			int index = 0;
			// Scratch matrix allocated on every call. Only the entries from i's predecessors into
			// i are filled and read.
			double[][] normalisedA = new double[getNumStates()][getNumStates()];
			
			
			

			int k;
			for (int j = 0; j < lambda.condA[i].length; j++) {
				k = lambda.condA[i][j];

				// The length flag is taken from the predecessor k, because it is k's stay that is
				// ending or continuing.
				isInhomogeneous = lambda.getHasInhomLengths()[k];
				// Leaving k for another state i: for an inhomogeneous k, the weight is the chance
				// the stay ends now, h = 1 - (1 - F[d]) / (1 - F[d-1]), times the share of a[k][i]
				// among k's exits. Example: F[d-1] = 0.5 and F[d] = 0.8 give h = 1 - 0.2/0.5 =
				// 0.6; with a[k][i] = 0.3 and a[k][k] = 0.4, the weight is 0.6 * 0.3 / 0.6 = 0.3.
				if (k != i) {

					if (isInhomogeneous) {
						// d is the predecessor's current duration. When F[d-1] exceeds 0.99, the
						// denominator 1 - F[d-1] is below 0.01, and the exit weight is set to the
						// tiny constant 1e-99 instead of evaluating the ratio.
						if (cumulLengthProbas[k][durations[t - 1][k] - 1] > 0.99)
							normalisedA[k][i] = 1e-99;
						else
							normalisedA[k][i] = (1 - (1 - cumulLengthProbas[k][durations[t - 1][k]]) / (1 - cumulLengthProbas[k][durations[t - 1][k] - 1])) * (lambda.getA(k, i) / (1 - lambda.getA(k, k)));
					} 
					
					else 
					{
						normalisedA[k][i] = lambda.getA(k, i);
					}


					// Scores the candidate in log space through MyLogFunc, adding it to the
					// predecessor's best score at t-1.
					tmp = delta[t - 1][k] + myLog.apply(normalisedA[k][i]);
					if (tmp > max) {
						max = tmp;
						index = k;
						// Entering i from another state starts a new stay of length 1.
						duration = 1;
					}
				} 
				
				else if (k == i) {
					// Staying in i uses the survival ratio (1 - F[d]) / (1 - F[d-1]); with the
					// numbers above, 0.2 / 0.5 = 0.4.
					if (isInhomogeneous) {
						normalisedA[i][i] = (1 - cumulLengthProbas[i][durations[t - 1][i]]) / (1 - cumulLengthProbas[i][durations[t - 1][i] - 1]);
					} else if (!isInhomogeneous) {
						normalisedA[i][i] = lambda.getA(i, i);
					}

					tmp = delta[t - 1][i] + myLog.apply(normalisedA[i][i]);
					if (tmp > max) {
						max = tmp;
						index = i;
						// Staying extends the run: the new duration is one more than the duration
						// stored for i at t-1.
						duration = durations[t - 1][i] + 1;
					}

				}
				// Written inside the loop after each predecessor. Because max only grows, the
				// values left after the last predecessor are the best over all of them.
				delta[t][i] = max + logObs[t][i];
				psi[t][i] = index;
				durations[t][i] = duration;

			}

		} else if (t == 0) {
			// At t = 0, every state starts a stay of length 1 with its start and emission scores.
			delta[0][i] = logPi[i] + logObs[0][i];
			psi[0][i] = 0;
			durations[0][i] = 1;
		}

	}

	public double myLogSemiViterbi() {

		// Reallocated here because every step reads row t-1. delta, psi and qstar are reused as
		// allocated by the constructor or setObSeq, so they must match the sequence length.
		durations = new int[getLenObSeq()][getNumStates()];

		for (int t = 0; t < obSeq.size(); t++) {
			for (int s = 0; s < getNumStates(); s++) {
				myComputeSemiDelta(t, s);
			}
		}

		

	double temp = 0;
		double max;
		// The seed is state 0's final score taken as it is; states 1 and up are scored with an end
		// weight below.
		max = delta[len_obseq - 1][0];
		qstar[len_obseq - 1] = 0;
		for (int s = 1; s < getNumStates(); s++) {
			// An inhomogeneous final state is weighted by the chance its stay ends at its final
			// duration, with the same 0.99 cut to 1e-99. A homogeneous state s >= 1 gets
			// Math.log(0), which is negative infinity, so it never beats the seed.
			if (lambda.getHasInhomLengths()[s]) {
				double proba = 0;
				if (cumulLengthProbas[s][durations[len_obseq - 1][s] - 1] > 0.99)
					proba = 1e-99;
				else
					proba = 1 - (1 - cumulLengthProbas[s][durations[len_obseq - 1][s]]) / (1 - cumulLengthProbas[s][durations[len_obseq - 1][s] - 1]);
				temp = delta[len_obseq - 1][s] + Math.log(proba);
			} else {
				temp = delta[len_obseq - 1][s] + Math.log(0);
			}

			if (temp > max) {
				max = temp;
				qstar[len_obseq - 1] = s;
			}
		}

		for (int t = len_obseq - 2; t >= 0; t--) {
			qstar[t] = psi[t + 1][qstar[t + 1]];
		}

		// Returns the best end-weighted log score; qstar holds the matching path.
		return max;
	}
	
	/**
	 * Runs plain Viterbi plus conservation: each step adds consObsLogScores, so
	 * computeConsObsLogScores must have run, and delta, psi and qstar must already have the
	 * sequence length. The final choice and backtracking match myLogViterbiAlgorithm.
	 */
	public double myLogConsViterbi() {
		durations = new int[getLenObSeq()][getNumStates()];

		for (int t = 0; t < obSeq.size(); t++) {
			for (int s = 0; s < getNumStates(); s++) {
				myComputeConsDelta(t, s);
			}
		}

		double temp = 0;
		double max;
		max = delta[len_obseq - 1][0];
		qstar[len_obseq - 1] = 0;
		for (int s = 1; s < getNumStates(); s++) {
			temp = delta[len_obseq - 1][s];
			if (temp > max) {
				max = temp;
				qstar[len_obseq - 1] = s;
			}
		}

		for (int t = len_obseq - 2; t >= 0; t--) {
			qstar[t] = psi[t + 1][qstar[t + 1]];
		}

		return max;
	}

/**
 * Performs one step of myLogConsViterbi. The predecessor search is the one of myComputeLogDelta,
 * seeded with state 0.
 */
public void myComputeConsDelta(int t, int i) {
	 
		double tmp = 0;
		double max = 0;
		int index = 0;
		if (t > 0) {
			max = delta[t - 1][0] + logA[0][i];
			index = 0;

			int k;
			for (int j = 0; j < lambda.condA[i].length; j++) {
				k = lambda.condA[i][j];
				tmp = delta[t - 1][k] + logA[k][i];
				if (tmp > max) {
					max = tmp;
					index = k;
				}
			}
			// The score is the best incoming value, plus the emission log score, plus the
			// conservation log score of column t for state i.
			delta[t][i] = max + logObs[t][i] + consObsLogScores[t][i];
			psi[t][i] = index;

		} 

		else {
			// Assigns rather than adds, so running again over the same arrays gives the same t = 0
			// values.
			delta[0][i] = logPi[i] + logObs[0][i] + consObsLogScores[t][i];
			psi[0][i] = 0;
		}

	}

	/**
	 * Runs semi-Markov decoding with conservation scores: it combines the duration-dependent
	 * weights of myLogSemiViterbi with the per-column conservation term of myLogConsViterbi.
	 */
	public double myLogSemiConsViterbi() {

	durations = new int[getLenObSeq()][getNumStates()];

		for (int t = 0; t < obSeq.size(); t++) {
			for (int s = 0; s < getNumStates(); s++) {
				myComputeSemiConsDelta(t, s);
			}
		}

		double temp = 0;
		double max;
		max = delta[len_obseq - 1][0];
		qstar[len_obseq - 1] = 0;
		for (int s = 1; s < getNumStates(); s++) {
			if (lambda.getHasInhomLengths()[s]) {
				// Defaults to the tiny end weight 1e-99 and computes the end hazard only when F at
				// the final duration minus one is at most 0.99. This is the same rule as in
				// myLogSemiViterbi, written the other way round.
				double proba = 1e-99;
				if (cumulLengthProbas[s][durations[len_obseq - 1][s] - 1] <= 0.99)
					proba = 1 - (1 - cumulLengthProbas[s][durations[len_obseq - 1][s]]) / (1 - cumulLengthProbas[s][durations[len_obseq - 1][s] - 1]);
				temp = delta[len_obseq - 1][s] + Math.log(proba);
			} else {
				temp = delta[len_obseq - 1][s] + Math.log(0);
			}

			if (temp > max) {
				max = temp;
				qstar[len_obseq - 1] = s;
			}
		}

		for (int t = len_obseq - 2; t >= 0; t--) {
			qstar[t] = psi[t + 1][qstar[t + 1]];
		}
		return max;
	}

	/**
	 * Performs one step of myLogSemiConsViterbi, with the same predecessor and duration handling
	 * as myComputeSemiDelta plus the conservation term.
	 */
	public void myComputeSemiConsDelta(int t, int i) {
		boolean isInhomogeneous = false;
		
		MyLogFunc myLog = new MyLogFunc();

		if (t > 0) {
			double tmp = 0;
			double max = -1E17;
			int duration = 1;
			int index = 0;
			double[][] normalisedA = new double[getNumStates()][getNumStates()];

			int k;
			for (int j = 0; j < lambda.condA[i].length; j++) {
				k = lambda.condA[i][j];
				isInhomogeneous = lambda.getHasInhomLengths()[k];
				if (k != i) {
					if (isInhomogeneous) {
						// Here the exit weight is the hazard h alone, with no 0.99 cut and no
						// a[k][i] / (1 - a[k][k]) share. With F[d-1] = 0.5 and F[d] = 0.8, it is
						// 0.6.
						normalisedA[k][i] = 1 - (1 - cumulLengthProbas[k][durations[t - 1][k]]) / (1 - cumulLengthProbas[k][durations[t - 1][k] - 1]);
					} else {
						normalisedA[k][i] = lambda.getA(k, i);
					}

					tmp = delta[t - 1][k] + myLog.apply(normalisedA[k][i]);
					if (tmp > max) {
						max = tmp;
						index = k;
						duration = 1;
					}
				} else if (k == i) {
					if (isInhomogeneous) {
						normalisedA[i][i] = (1 - cumulLengthProbas[i][durations[t - 1][i]]) / (1 - cumulLengthProbas[i][durations[t - 1][i] - 1]);
					} else if (!isInhomogeneous) {
						normalisedA[i][i] = lambda.getA(i, i);
					}

					tmp = delta[t - 1][i] + myLog.apply(normalisedA[i][i]);
					if (tmp > max) {
						max = tmp;
						index = i;
						duration = durations[t - 1][i] + 1;
					}

				}
				// As in the plain conservation step, the column's conservation log score for i is
				// added to the emission score.
				delta[t][i] = max + logObs[t][i] + consObsLogScores[t][i];
				psi[t][i] = index;
				durations[t][i] = duration;

			}

		} else if (t == 0) {
			// Position 0 combines start, emission and conservation scores and opens a stay of
			// length 1.
			delta[0][i] = logPi[i] + logObs[0][i] + consObsLogScores[0][i];
			psi[0][i] = 0;
			durations[0][i] = 1;
		}

	}


	
    /**
     * Runs joint Viterbi over global state j, codon position p in 0..2 and protein state l of j's
     * protein model, for every sequence in obSeqs. It needs logObsForMultipleSequences and
     * logObsForMultipleSequencesForProtGeneModels, keeps only two score layers, and records a full
     * back-pointer table for the backtrack.
     */
    public void viterbiForProtGeneModels() {
    	if (!lambda.isReady) {
			System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
			System.exit(1);
			
		}
    	
    	MyLogFunc mylog = new MyLogFunc();
    	
    	// precompute
    	
    	double[] logPidNA = new double[lambda.num_states];
	    // Log start probabilities of the global model, computed once so the inner loops only add.
	    for (int i = 0; i < lambda.num_states; i++) {
    		logPidNA[i] = mylog.apply(lambda.pi[i]);
    	}
	    
	    // One row per global state, sized to that state's own protein model.
	    double[][] logPiProt = new double[lambda.num_states][];
	    for (int k = 0; k < lambda.num_states; k++) {
	    // for each nonframeshift/frameshift state	
	    	logPiProt[k] = new double[lambda.proteinModels[k].num_states];
	    	for (int i = 0; i < lambda.proteinModels[k].num_states; i++) {
	    		logPiProt[k][i] = mylog.apply(lambda.proteinModels[k].pi[i]);
	    	}
	    }
	    
	    double[][] logAdNA = new double[lambda.num_states][lambda.num_states];
	    for (int i = 0; i < lambda.num_states; i++) {
	    	for (int j = 0; j < lambda.num_states; j++) {
	    		logAdNA[i][j] = mylog.apply(lambda.a[i][j]);
	    	}
	    }
	    
	    // Per global state, the log transition matrix of its protein model.
	    double[][][] logAprot = new double[lambda.num_states][][];
	    for (int k = 0; k < lambda.num_states; k++) {
	    // for each nonframeshift/frameshift state	
	    	logAprot[k] = new double[lambda.proteinModels[k].num_states][lambda.proteinModels[k].num_states];
	    	for (int i = 0; i < lambda.proteinModels[k].num_states; i++) {
	    		for (int j = 0; j < lambda.proteinModels[k].num_states; j++) {
	    			logAprot[k][i][j] = mylog.apply(lambda.proteinModels[k].a[i][j]);
	    		}
	    	}
	    }

    	
    	// One table per sequence; the inner dimensions are sized when each sequence is processed.
    	psiForMultipleSequencesForProtGeneModels = new ArrayList[obSeqs.size()][][][][];
    	qstarForMultipleSequencesForProtGeneModels = new ArrayList[obSeqs.size()][];
    	
    	int multiple;
    	
    	for (int r = 0; r < obSeqs.size(); r++) {
    		// multiple drives a progress print every 1000 positions.
    		multiple = 1;
			ArrayList obseq = (ArrayList) obSeqs.get(r);

	    	// The protein-state dimension is left null here and allocated per global state at each
	    	// position.
	    	psiForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()][getNumStates()][3][];
	    	qstarForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()];

	    	
	    	// Two layers: decodVarLocalPrevious holds the scores at t-1, and decodVarLocal the
	    	// scores being built for t.
	    	double[][][] decodVarLocal = new double[getNumStates()][3][];
	    	double[][][] decodVarLocalPrevious = new double[getNumStates()][3][];
	    	
	    	for (int i = 0; i < getNumStates(); i++) {
	    		for (int p = 0; p < 3; p++) {
	    			decodVarLocal[i][p] = new double[lambda.proteinModels[i].num_states];
	    			decodVarLocalPrevious[i][p] = new double[lambda.proteinModels[i].num_states];
	    			for (int l = 0; l < lambda.proteinModels[i].num_states; l++) {
	    		       	// Every frame and protein state of a global state starts with the same
	    		       	// score: global start plus global emission at position 0.
	    		       	decodVarLocal[i][p][l] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
	    		       	decodVarLocalPrevious[i][p][l] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
	    			}
	    		}
	    	}
	    	
	    	for (int t = 1; t < obseq.size(); t++) {
	    		
	    		if (t == multiple * 1000) {
	    			System.out.println("decoding " + t);
	    			multiple = multiple + 1;
	    		}
	    		
	    		for (int j = 0; j < getNumStates(); j++) {
	    			
	    			// A fresh row per position, so back-pointers from earlier positions stay
	    			// intact for the backtrack.
	    			psiForMultipleSequencesForProtGeneModels[r][t][j] = new ArrayList[3][lambda.proteinModels[j].num_states];
	    			
	//    			 for each state
	    			
	    			for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
	    				for (int p = 0; p < 3; p++) { // there are 3 possible frameshift context for each state to be in
	    					
	    					// previous p
	    					int previousp = p - 1;
	    					// The codon position cycles 0, 1, 2, 0, so the frame before 0 is 2,
	    					// before 1 is 0, and before 2 is 1.
	    					if (previousp == -1) {
	    						previousp = 2;
	    					}
	    				
	//	    				 max over i
	    				
	    					double tmp = Double.NEGATIVE_INFINITY;
	    					// Scores start at negative infinity and best indices at -1, so the
	    					// triple (-1, -1, -1) is stored when no candidate is above negative
	    					// infinity.
	    					double max = Double.NEGATIVE_INFINITY;
	       					ArrayList al;
	       					int bestj = -1;
	    					int bestp = -1;
	    					int bestl = -1;
	    					
	    					// Each predecessor s of j from condA[j] is tried; every candidate
	    					// includes the global transition log logAdNA[s][j].
	    					for (int k = 0; k < lambda.condA[j].length; k++) {
//	    						 s is candidate for previous state
	    						int s = lambda.condA[j][k];
	    						
//	    						 if previous state is the same (self loop) 
	    						if (j == s) {
//	    							 at the first codon position the protein state may change
	    							if (p == 0 && t > 1 && t < (obseq.size()-2)) {
	    								// previous protein state m has to be candidate for protein state l in nonframeshift/frameshift model j
	    								for (int q = 0; q < lambda.proteinModels[j].condA[l].length; q++ ) {
	    									// At codon position 0, away from the first two and the
	    									// last two positions, the protein state may change.
	    									// Each protein predecessor m of l adds its score in
	    									// frame previousp, the protein transition m to l, and
	    									// the codon emission of l at t.
	    									int m = lambda.proteinModels[j].condA[l][q]; // previous protein state
	    		    	
//	    	    							  frame remains the same in self loop
	    									tmp = logAdNA[s][j] + decodVarLocalPrevious[j][previousp][m] + logAprot[j][m][l] + logObsForMultipleSequencesForProtGeneModels[r][t][j][l];
	    	    							
	    	    							  if (tmp > max) {
			    		    	      		      bestj = j;
			    		    	      		      bestp = previousp;
			    		    	      		      bestl = m;
			    		    	      		      max = tmp;
		    		    	      			
	    	    							  }
	    								}	
	    							} else if (p != 0 || t <= 1 || t >= (obseq.size()-2)) {
	    								
	    								// candidate protein state is candidate for current state l
	    								 tmp = logAdNA[s][j] + decodVarLocalPrevious[j][previousp][l];
	    								  // Inside a codon or near the ends, the protein state l
	    								  // is carried from frame previousp; no protein transition
	    								  // or codon emission is added.
	    								  if (tmp > max) {
		    		    	      		      bestj = j;
		    		    	      		      bestp = previousp;
		    		    	      		      bestl = l;
		    		    	      		      max = tmp;
	    								  }		    								 
	    							}		
	    						}
	    						else if (s != j) {

	//    						 if we have found a change in state: 
	    							
	    							// run over all possible state and frame in the protein model of s.  
	    							for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
	    								for (int n = 0; n < 3; n++) {
	        						  // Switching from s to j: any frame n and protein state m of
	        						  // s may precede, and the new protein state l pays its log
	        						  // start probability plus the log of the fixed constant
	        						  // 0.368.
	        						  tmp = logAdNA[s][j] + decodVarLocalPrevious[s][n][m] + logPiProt[j][l] + mylog.apply(0.368);
	    								  if (tmp > max) {
	    								      bestj = s;
	    								      bestp = n;
	    								      bestl = m;
	    								      max = tmp;
	    								  }
	    								}
	    							}
	    						}

	    					}
	
	    					// The triple is stored so that the backtrack can recover state, frame
	    					// and protein state together.
	    					al = new ArrayList(3);
	    			
	    					al.add(new Integer(bestj));
	    					al.add(new Integer(bestp));
	    					al.add(new Integer(bestl));

	    					psiForMultipleSequencesForProtGeneModels[r][t][j][p][l] = al;
	    					// The global emission of j at t is added once, after the best
	    					// predecessor is chosen, because it does not depend on the
	    					// predecessor.
	    					decodVarLocal[j][p][l] = max + logObsForMultipleSequences[r][t][j];
	    										
	    				}
	    			}		
	    		}
	    		
	    		// Layers are swapped only after all states at t are built, so no candidate reads a
	    		// score from its own position.
	    		for (int j = 0; j < getNumStates(); j++) {

	    			for (int p = 0; p < 3; p++) {	
	    				for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
	    					decodVarLocalPrevious[j][p][l] = decodVarLocal[j][p][l];
	    				}
	    			}
	    		}
	    		
	    		
	    		
	    	}
	    		
	//   	        find optimum at time T
	
	    	double temp = 0;
	    	// The search is seeded with state 0, frame 0, protein state 0 and a zero triple; a
	    	// later entry replaces it only when strictly larger.
	    	double max = decodVarLocal[0][0][0];
	
	    	ArrayList al;
	    	al = new ArrayList(3);
	    	
	    	for (int v = 0; v < 3; v++) {
	    		al.add(new Integer(0));
	    	}

	    	qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
		

	    	for (int j = 0; j < getNumStates(); j++) {
	    		for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
	    			for (int p = 0; p < 3; p++) {
	    				temp = decodVarLocal[j][p][l];
	    				if (temp > max) {
	    					al = new ArrayList();
	    					al.add(new Integer(j));
	    					al.add(new Integer(p));
	    					al.add(new Integer(l));
	    					
	    					qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
	    					max = temp;
	    				}
	    			}
	    		}
	    	}
	
	//   	        back-walking
	    	 
	    	for (int t = obseq.size()-2; t >= 0; t--) {
	    		ArrayList al2 = qstarForMultipleSequencesForProtGeneModels[r][t+1];
	        	int j = ((Integer) al2.get(0)).intValue();
	        	int p = ((Integer) al2.get(1)).intValue();
	        	int l = ((Integer) al2.get(2)).intValue();
	
	        	ArrayList al3 = psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
	        	qstarForMultipleSequencesForProtGeneModels[r][t] = al3;
	    	}
    	} // ends r loop over train seqs
    }  

 
    
    /**
     * Works like viterbiForProtGeneModels, plus bookkeeping for the coding-GPCR state. For each
     * candidate it records whether the best path has been in coding, the last (frame, protein
     * state) it had there, and whether it has completed a codon at protein state endState. Only
     * paths with that flag, or sitting at endState in the coding state, may end the decoding.
     */
    public void viterbiGlobalForProtGeneModels(int endState) {
    	if (!lambda.isReady) {
			System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
			System.exit(1);
			
		}

    	
    	MyLogFunc mylog = new MyLogFunc();
     		
    	// The coding state index comes from the static name-to-index map; a missing name gives
    	// null, and intValue then throws NullPointerException.
    	int indexCodingState = ((Integer) Model.statesMap.get("coding-GPCR")).intValue();
    	
    	// precompute
    	
    	double[] logPidNA = new double[lambda.num_states];
	    for (int i = 0; i < lambda.num_states; i++) {
    		logPidNA[i] = mylog.apply(lambda.pi[i]);
    	}
	    
	    double[][] logPiProt = new double[lambda.num_states][];
	    for (int k = 0; k < lambda.num_states; k++) {
	    // for each nonframeshift/frameshift state	
	    	logPiProt[k] = new double[lambda.proteinModels[k].num_states];
	    	for (int i = 0; i < lambda.proteinModels[k].num_states; i++) {
	    		logPiProt[k][i] = mylog.apply(lambda.proteinModels[k].pi[i]);
	    	}
	    }
	    
	    double[][] logAdNA = new double[lambda.num_states][lambda.num_states];
	    for (int i = 0; i < lambda.num_states; i++) {
	    	for (int j = 0; j < lambda.num_states; j++) {
	    		logAdNA[i][j] = mylog.apply(lambda.a[i][j]);
	    	}
	    }
	    
	    double[][][] logAprot = new double[lambda.num_states][][];
	    for (int k = 0; k < lambda.num_states; k++) {
	    // for each nonframeshift/frameshift state	
	    	logAprot[k] = new double[lambda.proteinModels[k].num_states][lambda.proteinModels[k].num_states];
	    	for (int i = 0; i < lambda.proteinModels[k].num_states; i++) {
	    		for (int j = 0; j < lambda.proteinModels[k].num_states; j++) {
	    			logAprot[k][i][j] = mylog.apply(lambda.proteinModels[k].a[i][j]);
	    		}
	    	}
	    }
    	
    	psiForMultipleSequencesForProtGeneModels = new ArrayList[obSeqs.size()][][][][];
    	qstarForMultipleSequencesForProtGeneModels = new ArrayList[obSeqs.size()][];
    	
    	int multiple;
    	
    	for (int r = 0; r < obSeqs.size(); r++) {
    		multiple = 1;
			ArrayList obseq = (ArrayList) obSeqs.get(r);

	    	psiForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()][getNumStates()][3][];
	    	qstarForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()];

	    	
	    	double[][][] decodVarLocal = new double[getNumStates()][3][];
	    	double[][][] decodVarLocalPrevious = new double[getNumStates()][3][];

		    // Each pair of arrays keeps one value per (state, frame, protein state) for t and one
		    // for t-1, swapped like the score layers.
		    ArrayList[][][] lastCodingPosition = new ArrayList[getNumStates()][][];
		    ArrayList[][][] previousLastCodingPosition = new ArrayList[getNumStates()][][];
		    boolean[][][] hasBeenInCoding = new boolean[getNumStates()][][];   // when we reach initial M0 state in coding-GPCR
		    boolean[][][] previousHasBeenInCoding = new boolean[getNumStates()][][]; 
		    boolean[][][] hasReachedFinalState = new boolean[getNumStates()][][]; // when we reach final state L in coding-GPCR
		    boolean[][][] previousHasReachedFinalState = new boolean[getNumStates()][][];

		    	    	
	    	for (int i = 0; i < getNumStates(); i++) {
	    	
	    		lastCodingPosition[i] = new ArrayList[3][lambda.proteinModels[i].num_states];
	    		previousLastCodingPosition[i] = new ArrayList[3][lambda.proteinModels[i].num_states];
	    		
	    		hasBeenInCoding[i] = new boolean[3][lambda.proteinModels[i].num_states];
	    		previousHasBeenInCoding[i] = new boolean[3][lambda.proteinModels[i].num_states];

	    		decodVarLocal[i] = new double[3][lambda.proteinModels[i].num_states];
	    		decodVarLocalPrevious[i] = new double[3][lambda.proteinModels[i].num_states];
	    		
	    		hasReachedFinalState[i] = new boolean[3][lambda.proteinModels[i].num_states];
	    		previousHasReachedFinalState[i] = new boolean[3][lambda.proteinModels[i].num_states];

	    		for (int p = 0; p < 3; p++) {
	    			for (int l = 0; l < lambda.proteinModels[i].num_states; l++) {
	    				// A path starting at protein state M0 of the coding state counts as
	    				// already in coding, with its own (frame, protein state) as last coding
	    				// position; every other start gets (-1, -1).
	    				if (i == indexCodingState && lambda.proteinModels[i].labels[l].equals("M0") ) {
	    				  previousHasBeenInCoding[i][p][l] = true;
	    				  previousLastCodingPosition[i][p][l] = new ArrayList();
	    				  previousLastCodingPosition[i][p][l].add(new Integer(p));
	    				  previousLastCodingPosition[i][p][l].add(new Integer(l));

	    				}
	    				else {
	    					previousHasBeenInCoding[i][p][l] = false;
	    					previousLastCodingPosition[i][p][l] = new ArrayList();
	    					previousLastCodingPosition[i][p][l].add(new Integer(-1));
	    					previousLastCodingPosition[i][p][l].add(new Integer(-1));

	    				}
	    				

		    			hasReachedFinalState[i][p][l] = false;
		    			previousHasReachedFinalState[i][p][l] = false;

	    			}
	    		}
	    	}
	    	
	    	for (int i = 0; i < getNumStates(); i++) {
	    		for (int p = 0; p < 3; p++) {
	    			decodVarLocal[i][p] = new double[lambda.proteinModels[i].num_states];
	    			decodVarLocalPrevious[i][p] = new double[lambda.proteinModels[i].num_states];
	    			for (int l = 0; l < lambda.proteinModels[i].num_states; l++) {
	    		       	// Unlike viterbiForProtGeneModels, the start score includes the protein
	    		       	// model's log start probability of l.
	    		       	decodVarLocal[i][p][l] = logPidNA[i] + logPiProt[i][l] + logObsForMultipleSequences[r][0][i];
	    		       	decodVarLocalPrevious[i][p][l] = logPidNA[i] + logPiProt[i][l] + logObsForMultipleSequences[r][0][i];

	    			}
	    		}
	    	}
	    	for (int t = 1; t < obseq.size(); t++) {
	    		
	    		if (t == multiple * 1000) {
	    			System.out.println("decoding " + t);
	    			multiple = multiple + 1;
	    		}
	    		
	    		for (int j = 0; j < getNumStates(); j++) {
	    			
	    			psiForMultipleSequencesForProtGeneModels[r][t][j] = new ArrayList[3][lambda.proteinModels[j].num_states];
	    			
	//    			 for each state
	    			
	    			for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
	    				for (int p = 0; p < 3; p++) { // there are 3 possible frameshift context for each state to be in
	    					
	    					// previous p
	    					int previousp = p - 1;
	    					if (previousp == -1) {
	    						previousp = 2;
	    					}
	    				
	//	    				 max over i
	    				
	    					double tmp = 0;
	    					// max starts at -1e15 and the best triple at (0, 0, 0), so that triple
	    					// is stored when no candidate is larger.
	    					double max = -1000000000000000.0;
	       					ArrayList al;
	       					int bestj = 0;
	    					int bestp = 0;
	    					int bestl = 0;
	    					
	    					for (int k = 0; k < lambda.condA[j].length; k++) {
//	    						 s is candidate for previous state
	    						int s = lambda.condA[j][k];
	    						
	    						// tmp starts as the global transition log and is reset to it after
	    						// each candidate, so every candidate adds its own terms to the
	    						// same base.
	    						tmp = logAdNA[s][j];
//	    						 if previous state is the same (self loop) 
	    						if (j == s) {
//	    							 at the first codon position the protein state may change
	    							if (p == 0 && t < (obseq.size()-2)) {
	    								// previous protein state m has to be candidate for protein state l in nonframeshift/frameshift model j
	    								for (int q = 0; q < lambda.proteinModels[j].condA[l].length; q++ ) {
	    									// At codon position 0, before the last two positions,
	    									// the protein state may change along the protein
	    									// model's predecessors. Unlike
	    									// viterbiForProtGeneModels, this is allowed from t =
	    									// 1.
	    									int m = lambda.proteinModels[j].condA[l][q]; // previous protein state
	    		    	
//	    	    							  frame remains the same in self loop
	    									tmp = tmp + decodVarLocalPrevious[j][previousp][m] + logAprot[j][m][l] + logObsForMultipleSequencesForProtGeneModels[r][t][j][l];
	    	    							
	    	    							  if (tmp > max) {
			    		    	      		      bestj = j;
			    		    	      		      bestp = previousp;
			    		    	      		      bestl = m;
			    		    	      		      max = tmp;
		    		    	      			
	    	    							  }
	    	    							  
	    								  tmp = logAdNA[s][j];
	    								}	
		    							  
	    							}	else	if (p != 0 || t >= (obseq.size()-2)) {	    								
	    								// candidate protein state is candidate for current state l
	    								 tmp = tmp + decodVarLocalPrevious[j][previousp][l];
	    								  if (tmp > max) {
		    		    	      		      bestj = j;
		    		    	      		      bestp = previousp;
		    		    	      		      bestl = l;
		    		    	      		      max = tmp;
	    								  }		    								 
	    							}		
	    						}
	    						else if (s != j) {

	//    						 if we have found a change in state: 
	    							
	    							// run over all possible state and frame in the protein model of s.  
	    							if (j == indexCodingState) {
		    							// Entering the coding state from s: a path already in
		    							// coding may re-enter only at a protein state l not below
		    							// its last coding protein state, paying log 0.368, and a
		    							// lower l scores negative infinity. A path never in coding
		    							// pays l's log start probability plus log 0.368.
		    							for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
		    								for (int n = 0; n < 3; n++) {
		    								  // The previous score of (s, n, m) is added first;
		    								  // the coding checks below then extend or replace
		    								  // tmp.
		    								  tmp = tmp + decodVarLocalPrevious[s][n][m];
		    									if (previousHasBeenInCoding[s][n][m] == true) {
		    										int lastCodingFrameShiftState = ((Integer) previousLastCodingPosition[s][n][m].get(0)).intValue();
		    										int lastCodingProtState = ((Integer) previousLastCodingPosition[s][n][m].get(1)).intValue();
		    										
		    										// coding may only be re-entered at or after the last coding protein state
		    										if (l >= lastCodingProtState) {
		    											tmp = tmp + mylog.apply(0.368);
		    										} else {
		    											tmp = Double.NEGATIVE_INFINITY;
		    										}
		    										
		    									} else {
		    										if (previousHasBeenInCoding[s][n][m] == false) {
		    											tmp = tmp + logPiProt[j][l] + mylog.apply(0.368);
		    										}
		    									}
		    								  if (tmp > max) {
		    								      bestj = s;
		    								      bestp = n;
		    								      bestl = m;
		    								      max = tmp;
		    								  }
		    								  
		    								  // Resets to the transition log before the next (m,
		    								  // n) candidate.
		    								  tmp = logAdNA[s][j];
		    								  
		    								}
		    							}
	    							} else if (j != indexCodingState ){    	
		    							// Entering any non-coding state from s adds the previous
		    							// score and log 0.368 only, with no protein start
		    							// probability.
		    							for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
		    								for (int n = 0; n < 3; n++) {
		    								  tmp = tmp + decodVarLocalPrevious[s][n][m] + mylog.apply(0.368);
		    								  
		    								  if (tmp > max) {
		    								      bestj = s;
		    								      bestp = n;
		    								      bestl = m;
		    								      max = tmp;
		    								  }

		    								  tmp = logAdNA[s][j];
		    								  
		    								}
		    							}		    								
	    														
	    							}
	    						}

	    						
	    					}
	
	    					al = new ArrayList(3);
	    			
	    					al.add(new Integer(bestj));
	    					al.add(new Integer(bestp));
	    					al.add(new Integer(bestl));

	    					psiForMultipleSequencesForProtGeneModels[r][t][j][p][l] = al;
	    					// As in viterbiForProtGeneModels, the global emission is added after
	    					// the best predecessor is chosen.
	    					decodVarLocal[j][p][l] = max + logObsForMultipleSequences[r][t][j];
	    						    					
	    					// The end flag becomes true only when the best predecessor is the
	    					// coding state at endState in frame 2, that is, with its codon
	    					// completed. Every other case inherits the predecessor's flag.
	    					if ( (bestj == indexCodingState) && bestl == endState) {
	    						if (bestp == 2) {
			    					hasReachedFinalState[j][p][l] = true;
	    						} else {
			    					hasReachedFinalState[j][p][l] = previousHasReachedFinalState[bestj][bestp][bestl];
	    						}
	    					} else {
		    					hasReachedFinalState[j][p][l] = previousHasReachedFinalState[bestj][bestp][bestl];
	    					}
	    					

	    					
	    					// update hasBeenInCoding and the last coding positions
	    					
	    					if (bestj == indexCodingState) {
	    						if (j == indexCodingState) {
		    						// staying in coding: replace old last position with the new one
	    							ArrayList dummy = new ArrayList(2);
	    								dummy.add(new Integer(p));
	    								dummy.add(new Integer(l));
	    								
	    								lastCodingPosition[j][p][l] = dummy;	    		
			    						
			    						hasBeenInCoding[j][p][l] = true;				        					
	    						} else if (j != indexCodingState){	    						
			    					// leaving coding: keep the last position coming from previous state
	    							ArrayList dummy = new ArrayList(2);
    								dummy.add(new Integer(bestp));
    								dummy.add(new Integer(bestl));
    								
    								lastCodingPosition[j][p][l] = dummy;	    								
	        						hasBeenInCoding[j][p][l] = true;				        					
	    						}
	    					} else if (j == indexCodingState && bestj != indexCodingState) {
	    						// entering coding
	    						ArrayList dummy = new ArrayList(2);
	    						dummy.add(new Integer(p));
	    						dummy.add(new Integer(l));
	    						
	    						lastCodingPosition[j][p][l] = dummy;
	    						hasBeenInCoding[j][p][l] = true;
	    					} else if(j != indexCodingState && bestj != indexCodingState){    						
		    					// The record is inherited by reference; the swap below copies its
		    					// two values into new lists.
		    					lastCodingPosition[j][p][l] = previousLastCodingPosition[bestj][bestp][bestl];
		    					hasBeenInCoding[j][p][l] = previousHasBeenInCoding[bestj][bestp][bestl];

	    					}
	    										
	    				}
	    			}
	    			

	    		}
	    		
	    		for (int j = 0; j < getNumStates(); j++) {

	    			for (int p = 0; p < 3; p++) {	
	    				for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {

	    					// New lists are built for the previous layer, so the t-1 record shares
	    					// no list objects with the layer about to be rebuilt.
	    					previousLastCodingPosition[j][p][l] = new ArrayList();
	    					previousLastCodingPosition[j][p][l].add(lastCodingPosition[j][p][l].get(0));
	    					previousLastCodingPosition[j][p][l].add(lastCodingPosition[j][p][l].get(1));
	    					
		    				previousHasBeenInCoding[j][p][l] = hasBeenInCoding[j][p][l];
	    					decodVarLocalPrevious[j][p][l] = decodVarLocal[j][p][l];
	    					previousHasReachedFinalState[j][p][l] = hasReachedFinalState[j][p][l];

	    				}
	    			}
	    		}
	    		
	    		
	    		
	    	}
	    		
	//   	        find optimum at time T
	
	    	double temp = 0;
	    	// Starts at negative infinity; the zero triple stays in place if no entry passes the
	    	// end filter.
	    	double max = Double.NEGATIVE_INFINITY;
	
	    	ArrayList al;
	    	al = new ArrayList(3);
	    	
	    	for (int v = 0; v < 3; v++) {
	    		al.add(new Integer(0));
	    	}

	    	qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
		

	    	for (int j = 0; j < getNumStates(); j++) {

	    		for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
	    			for (int p = 0; p < 3; p++) {
	    				 
	    				// only paths that have reached the final coding state are candidates
	    				if ( !(hasReachedFinalState[j][p][l]) && !(j == indexCodingState && l == endState) ) {
			    				// Skips entries that neither reached endState on their path nor
			    				// sit at endState in the coding state.
			    				continue;
	    				} // end if hasReachedFinalState
	    				temp = decodVarLocal[j][p][l];
	    				if (temp > max) {
	    					al = new ArrayList();
	    					al.add(new Integer(j));
	    					al.add(new Integer(p));
	    					al.add(new Integer(l));
	    					
	    					qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
	    					max = temp;
	    				}
	    			}
	    		}
	    	}
	
	//   	        back-walking
	    	 
	    	for (int t = obseq.size()-2; t >= 0; t--) {
	    		// Backtracks as in viterbiForProtGeneModels, through the stored triples.
	    		ArrayList al2 = qstarForMultipleSequencesForProtGeneModels[r][t+1];
	        	int j = ((Integer) al2.get(0)).intValue();
	        	int p = ((Integer) al2.get(1)).intValue();
	        	int l = ((Integer) al2.get(2)).intValue();
	
	        	ArrayList al3 = psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
	        	qstarForMultipleSequencesForProtGeneModels[r][t] = al3;
	    	}
    	} // ends r loop over train seqs

    	
    }

/**
   * Finds the most likely sequence of states given the observation sequences and a model
   * Uses the Viterbi algorithm
 */
  public void viterbiGlobalForProtGeneModels2(ArrayList codingStates){
        //if doesn't have already a model (can't work, exit the program
        if(!lambda.isReady){
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }

        // A variant of viterbiGlobalForProtGeneModels that takes a list of coding global states
        // (as Integer) instead of the single coding-GPCR state. It has no end-state filter, and a
        // move between two coding states is scored differently from a move into or out of coding.
        MyLogFunc mylog = new MyLogFunc();

        ////////////// First we have to compute the loga of the parameters of the model
        // log(pi[i]) for the generale model in a vector
        double[] logPidNA = new double[lambda.num_states];
        for(int i=0; i<lambda.num_states; i++){
            logPidNA[i]=mylog.apply(lambda.pi[i]);
        }
        // log(pi[i]) for each protein model in a matrix
        double[][] logPiProt = new double[lambda.num_states][];
        for(int k=0; k<lambda.num_states; k++){
            logPiProt[k] = new double[lambda.proteinModels[k].num_states];
            for (int i=0; i<lambda.proteinModels[k].num_states; i++) {
                logPiProt[k][i]=mylog.apply(lambda.proteinModels[k].pi[i]);
            }
        }
        // log(a[i][j]) for the generale model
        double[][] logAdNA = new double[lambda.num_states][lambda.num_states];
        for(int i=0; i<lambda.num_states; i++){
            for (int j=0; j<lambda.num_states; j++) {
                logAdNA[i][j]=mylog.apply(lambda.a[i][j]);
            }
        }
        // log(a[i][j]) for each protein model
        double[][][] logAprot = new double[lambda.num_states][][];
        for(int k=0; k<lambda.num_states; k++){
            logAprot[k] = new double[lambda.proteinModels[k].num_states][lambda.proteinModels[k].num_states];
            for (int i=0; i<lambda.proteinModels[k].num_states; i++) {
                for (int j=0; j<lambda.proteinModels[k].num_states; j++) {
                    logAprot[k][i][j]=mylog.apply(lambda.proteinModels[k].a[i][j]);
                }
            }
        }

        // Needed for the algo
        double tmp, max, temp;
        int bestj, bestp, bestl;

    // Reallocated on each call, with one row per sequence.
    psiForMultipleSequencesForProtGeneModels=new ArrayList[obSeqs.size()][][][][];
    qstarForMultipleSequencesForProtGeneModels=new ArrayList[obSeqs.size()][];

    // Progress markers printed on standard output.
    System.out.println("CHECKPOINT 1");

    //check every different sequences
    for(int r=0; r<obSeqs.size(); r++) {
        int multiple = 1;
        ArrayList obseq = (ArrayList) obSeqs.get(r);

        psiForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()][getNumStates()][3][];
        qstarForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()];

        double[][][] decodVarLocal = new double[getNumStates()][3][];
        double[][][] decodVarLocalPrevious = new double[getNumStates()][3][];
        // Initialization
        for (int i = 0; i < getNumStates(); i++) {
            for(int p=0; p<3; p++){
                decodVarLocal[i][p] = new double[lambda.proteinModels[i].num_states];
                decodVarLocalPrevious[i][p] = new double[lambda.proteinModels[i].num_states];
                for(int l=0; l<lambda.proteinModels[i].num_states; l++){
                    decodVarLocal[i][p][l] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
                    decodVarLocalPrevious[i][p][l] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
                }
            }
        }
        // Induction of decodVar
        for (int t = 1; t < obseq.size(); t++) {
            if (t==multiple*1000) {
                System.out.println("decoding " + t);
                multiple++;
            }
            for (int j = 0; j < getNumStates(); j++) {
                psiForMultipleSequencesForProtGeneModels[r][t][j] = new ArrayList[3][lambda.proteinModels[j].num_states];
                for(int l=0; l<lambda.proteinModels[j].num_states; l++){
                    for(int p=0; p<3; p++){
                        int previousp = p-1;
                        if(previousp==-1){
                            previousp=2;
                        }
                        // Negative infinity for both tmp and max, with -1 indices, so a position
                        // with no finite candidate stores (-1, -1, -1).
                        tmp = -Double.POSITIVE_INFINITY;
                        max = -Double.POSITIVE_INFINITY;
                        bestj=-1;
                        bestp=-1;
                        bestl=-1;
                        for (int k = 0; k < lambda.condA[j].length; k++) {
                            int s = lambda.condA[j][k];
                            if(j==s){
                                // If we are NOT coming from another gene or the last site and we are entering the gene
                                // That means we HAVE to emit the first nucleotide
                                if (p == 0 && t>1 && t<obseq.size() - 2) {
                                    for(int q=0; q<lambda.proteinModels[j].condA[l].length; q++){
                                        int m = lambda.proteinModels[j].condA[l][q];
                                        // Self loop at a codon start: each protein predecessor m
                                        // contributes its score, the protein transition m to l,
                                        // and the codon emission read for protein state m.
                                        tmp = logAdNA[s][j] +
                                                decodVarLocalPrevious[j][previousp][m] +
                                                logAprot[j][m][l] +
                                                logObsForMultipleSequencesForProtGeneModels[r][t][s][m];
                                        if (tmp > max) {
                                            bestj = s;
                                            bestp = previousp;
                                            bestl = m;
                                            max = tmp;
                                        }
                                    }
                                }
                                // For all the other cases, no need to consider all the possible nucleotide to be emitted
                                else{
                                    // Otherwise, the protein state l and the previous frame
                                    // continue with only the global transition.
                                    tmp = logAdNA[s][j] +
                                            decodVarLocalPrevious[s][previousp][l];
                                    if (tmp > max) {
                                        bestj = s;
                                        bestp = previousp;
                                        bestl = l;
                                        max = tmp;
                                    }
                                }
                            }
                            else {
                                if (s != j) {
                                    // If either end of the move lies outside codingStates, any
                                    // frame and protein state of s may precede, with log 0.368
                                    // added.
                                    if (!codingStates.contains(new Integer(s)) || !codingStates.contains(new Integer(j))) {
                                        for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
                                            for (int n = 0; n < 3; n++) {
                                                tmp = logAdNA[s][j] +
                                                        decodVarLocalPrevious[s][n][m]+
                                                        mylog.apply(0.368); //the emission of NA in the chain
                                                if (tmp > max) {
                                                    bestj = s;
                                                    bestp = n;
                                                    bestl = m;
                                                    max = tmp;
                                                }
                                            }
                                        }

                                    } else if (codingStates.contains(new Integer(s)) && codingStates.contains(new Integer(j))) {
                                        // If we change of gene we have to emit the first nucleotide of the sequence
                                        if (p == 0 && t>1 && t<obseq.size() - 2) {
                                            // Between two coding states at a codon start, the
                                            // protein predecessors of l in s's protein model are
                                            // followed, using s's protein transition and codon
                                            // emission, with the frame cycle kept.
                                            for(int q=0; q<lambda.proteinModels[s].condA[l].length; q++){
                                                int m = lambda.proteinModels[s].condA[l][q];
                                                tmp = logAdNA[s][j] +
                                                        decodVarLocalPrevious[s][previousp][m]+
                                                        logAprot[s][m][l] +
                                                        logObsForMultipleSequencesForProtGeneModels[r][t][s][m];
                                                if (tmp > max) {
                                                    bestj = s;
                                                    bestp = previousp;
                                                    bestl = m;
                                                    max = tmp;
                                                }
                                            }
                                        }
                                        // Otherwise I have to consider all the previous nucleotides
                                        else{
                                            // Between two coding states inside a codon, the frame
                                            // cycle is kept, but any protein state n of s may
                                            // precede, with log 0.368.
                                            for (int n = 0; n < lambda.proteinModels[s].num_states; n++) {
                                                tmp = logAdNA[s][j] +
                                                        decodVarLocalPrevious[s][previousp][n]+
                                                        mylog.apply(0.368); //the emission of NA in the chain
                                                if (tmp > max) {
                                                    bestj = s;
                                                    bestp = previousp;
                                                    bestl = n;
                                                    max = tmp;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Diamond on a raw list; the stored elements are Integer.
                        ArrayList al = new ArrayList<>(3);
                        al.add(new Integer(bestj));
                        al.add(new Integer(bestp));
                        al.add(new Integer(bestl));
                        psiForMultipleSequencesForProtGeneModels[r][t][j][p][l] = al;
                        decodVarLocal[j][p][l] = max + logObsForMultipleSequences[r][t][j];
                    }
                }

            }
            for (int j = 0; j < getNumStates(); j++) {
                for(int p=0; p<3; p++){
                for(int l=0; l<lambda.proteinModels[j].num_states; l++){
                    decodVarLocalPrevious[j][p][l] = decodVarLocal[j][p][l];
                }
            }}
        }
        System.out.println("CHECKPOINT 2");
        temp = 0.0;
        // The seed is state 0, frame 0, protein state 0, with the zero triple as default.
        max = decodVarLocal[0][0][0];
        ArrayList al = new ArrayList<>(3);
        for(int v=0; v<3;v++){
            al.add(new Integer(0));
        }
        qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
        for(int j=0; j<getNumStates(); j++){
            for(int l=0; l<lambda.proteinModels[j].num_states; l++){
                for(int p=0; p<3; p++){
                    temp = decodVarLocal[j][p][l];
                    if (temp > max){
                        al = new ArrayList<>();
                        al.add(new Integer(j));
                        al.add(new Integer(p));
                        al.add(new Integer(l));
                        qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1]=al;
                        max = temp;
                    }
                }
            }
        }

        for (int t=obseq.size()-2; t>=0; t--){
            al=qstarForMultipleSequencesForProtGeneModels[r][t+1];
            // Unboxes through the Integer casts.
            int j=(Integer)al.get(0);
            int p=(Integer)al.get(1);
            int l=(Integer)al.get(2);
            ArrayList al3=psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
            qstarForMultipleSequencesForProtGeneModels[r][t]=al3;
        }
    }
    }

  /**
   * Finds the most likely sequence of states given the observation sequences and a model
   * Uses the Viterbi algorithm
   */
    public void viterbiGlobalForProtGeneModels3(ArrayList codingStates){
        //if doesn't have already a model (can't work, exit the program
        if(!lambda.isReady){
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }

        // A coarse variant: scores are kept per (global state, frame) only. Codon emissions use
        // protein state 0, and every back-pointer records 0 as protein state.
        MyLogFunc mylog = new MyLogFunc();

        ////////////// First we have to compute the loga of the parameters of the model
        // log(pi[i]) for the generale model in a vector
        double[] logPidNA = new double[lambda.num_states];
        for(int i=0; i<lambda.num_states; i++){
            logPidNA[i]=mylog.apply(lambda.pi[i]);
        }
        // log(pi[i]) for each protein model in a matrix
        double[][] logPiProt = new double[lambda.num_states][];
        for(int k=0; k<lambda.num_states; k++){
            logPiProt[k] = new double[lambda.proteinModels[k].num_states];
            for (int i=0; i<lambda.proteinModels[k].num_states; i++) {
                logPiProt[k][i]=mylog.apply(lambda.proteinModels[k].pi[i]);
            }
        }
        // log(a[i][j]) for the generale model
        double[][] logAdNA = new double[lambda.num_states][lambda.num_states];
        for(int i=0; i<lambda.num_states; i++){
            for (int j=0; j<lambda.num_states; j++) {
                logAdNA[i][j]=mylog.apply(lambda.a[i][j]);
            }
        }

        // Needed for the algo
        double tmp, max, temp;
        int bestj, bestp;

        psiForMultipleSequencesForProtGeneModels=new ArrayList[obSeqs.size()][][][][];
        qstarForMultipleSequencesForProtGeneModels=new ArrayList[obSeqs.size()][];

        System.out.println("CHECKPOINT 1");

        //check every different sequences
        for(int r=0; r<obSeqs.size(); r++) {
            int multiple = 1;
            ArrayList obseq = (ArrayList) obSeqs.get(r);

            psiForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()][getNumStates()][3][];
            qstarForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()];

            // Two-dimensional layers [state][frame]; the loop over l below recomputes the same
            // value for each l.
            double[][] decodVarLocal = new double[getNumStates()][3];
            double[][] decodVarLocalPrevious = new double[getNumStates()][3];
            // Initialization
            for (int i = 0; i < getNumStates(); i++) {
                for(int p=0; p<3; p++){
                    decodVarLocal[i][p] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
                    decodVarLocalPrevious[i][p] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
                }
            }
            // Induction of decodVar
            for (int t = 1; t < obseq.size(); t++) {
                if (t==multiple*1000) {
                    System.out.println("decoding " + t);
                    multiple++;
                }
                for (int j = 0; j < getNumStates(); j++) {
                    psiForMultipleSequencesForProtGeneModels[r][t][j] = new ArrayList[3][lambda.proteinModels[j].num_states];
                    for(int l=0; l<lambda.proteinModels[j].num_states; l++){
                        for(int p=0; p<3; p++){
                            int previousp = p-1;
                            if(previousp==-1){
                                previousp=2;
                            }
                            tmp = -Double.POSITIVE_INFINITY;
                            max = -Double.POSITIVE_INFINITY;
                            bestj=-1;
                            bestp=-1;
                            // Unless the first nucleotide has to be emitted, staying in the same state goes on to the emission of the next NA
                            if(p != 0 || t<=1 || t>=obseq.size() - 2){
                                // Before the predecessors are scanned, staying in j with the frame
                                // advancing is scored with log 0.05, except at a codon start away
                                // from the ends.
                                tmp=decodVarLocalPrevious[j][previousp]+mylog.apply(0.05);
                                if(tmp>max){
                                    bestj=j;
                                    bestp=previousp;
                                    max=tmp;
                                }
                            }
                            for(int k=0; k<lambda.condA[j].length; k++){
                                int s = lambda.condA[j][k];
                                if(j==s){
                                    // If we are NOT coming from another gene or the last site and we are entering the gene
                                    // That means we HAVE to emit the first nucleotide
                                    if (p == 0 && t>1 && t<obseq.size() - 2) {
                                        // A self loop at a codon start adds the codon emission of
                                        // protein state 0.
                                        tmp = logAdNA[s][j] +
                                                decodVarLocalPrevious[j][previousp] +
                                                logObsForMultipleSequencesForProtGeneModels[r][t][j][0];
                                        if (tmp > max) {
                                            bestj = s;
                                            bestp = previousp;
                                            max = tmp;
                                        }
                                    }
                                }
                                else {
                                    if (s != j) {
                                        if (!codingStates.contains(new Integer(s)) || !codingStates.contains(new Integer(j))) {
                                            // A move into or out of a non-coding state: any frame
                                            // n of s, plus log 0.05.
                                            for (int n = 0; n < 3; n++) {
                                                tmp = logAdNA[s][j] +
                                                        decodVarLocalPrevious[s][n]+
                                                        mylog.apply(0.05);//the emission of NA in the chain
                                                if (tmp > max) {
                                                    bestj = s;
                                                    bestp = n;
                                                    max = tmp;
                                                }
                                            }
                                        } else if (codingStates.contains(new Integer(s)) && codingStates.contains(new Integer(j))) {
                                            // If we change of gene we have to emit the first nucleotide of the sequence
                                            if (p == 0 && t>1 && t<obseq.size() - 2) {
                                                // Between two coding states, only a codon start is
                                                // scored, with the frame cycle kept and the codon
                                                // emission of j's protein state 0.
                                                tmp = logAdNA[s][j] +
                                                        decodVarLocalPrevious[s][previousp]+
                                                        logObsForMultipleSequencesForProtGeneModels[r][t][j][0];
                                                if (tmp > max) {
                                                    bestj = s;
                                                    bestp = previousp;
                                                    max = tmp;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            ArrayList al = new ArrayList<>(3);
                            al.add(new Integer(bestj));
                            al.add(new Integer(bestp));
                            // The protein state is always recorded as 0, so the backtrack always
                            // reads back-pointers at l = 0.
                            al.add(new Integer(0));
                            psiForMultipleSequencesForProtGeneModels[r][t][j][p][l] = al;
                            decodVarLocal[j][p] = max + logObsForMultipleSequences[r][t][j];
                        }
                    }

                }
                for (int j = 0; j < getNumStates(); j++) {
                    for(int p=0; p<3; p++){
                        for(int l=0; l<lambda.proteinModels[j].num_states; l++){
                            decodVarLocalPrevious[j][p] = decodVarLocal[j][p];
                        }
                    }}
            }
            System.out.println("CHECKPOINT 2");
            temp = 0.0;
            // The seed is state 0, frame 0.
            max = decodVarLocal[0][0];
            ArrayList al = new ArrayList<>(3);
            for(int v=0; v<3;v++){
                al.add(new Integer(0));
            }
            qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
            for(int j=0; j<getNumStates(); j++){
                for(int l=0; l<lambda.proteinModels[j].num_states; l++){
                    for(int p=0; p<3; p++){
                        temp = decodVarLocal[j][p];
                        if (temp > max){
                            al = new ArrayList<>();
                            al.add(new Integer(j));
                            al.add(new Integer(p));
                            al.add(new Integer(0));
                            qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1]=al;
                            max = temp;
                        }
                    }
                }
            }

            for (int t=obseq.size()-2; t>=0; t--){
                al=qstarForMultipleSequencesForProtGeneModels[r][t+1];
                int j=(Integer)al.get(0);
                int p=(Integer)al.get(1);
                int l=(Integer)al.get(2);
                ArrayList al3=psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
                qstarForMultipleSequencesForProtGeneModels[r][t]=al3;
            }
        }
    }


/**
 * Return the log-probability when running the optimal accuracy decoding algorithm for one sequence
 * @return return the log-probability when running the optimal accuracy decoding algorithm for one sequence
 */
    public double optimalAccuracyDecoding(){

    //if doesn't have already a model (can't work, exit the program
        if(!lambda.isReady){
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }

    // Initialization of decodVar and psi
        decodVar = new double[len_obseq][getNumStates()];
        psi = new int[len_obseq][getNumStates()];
        qstar = new int[len_obseq];

        // Needed for the algo
        double tmp, max, temp;

        MyLogFunc mylog = new MyLogFunc();

        for (int i=0; i<getNumStates(); i++)  {
            // Starts each state at its log posterior at position 0.
            decodVar[0][i] = mylog.apply(gamma[0][i]);
        }
        // Induction of decodVar
        for (int t=1; t<obSeq.size(); t++)
            for (int j=0; j<getNumStates(); j++) {
                tmp = 0.0;
                // The seed -1E15 lies below any realistic sum of logs.
                max = -1E15;
                for(int k=0; k<lambda.condA[j].length; k++){
                    int i = lambda.condA[j][k];
                    double d = 1;
                    // Moving from i into j scores the previous total plus log gamma[t][j] (the
                    // multiplier d is 1), so transition probabilities matter only through condA.
                    // Example: posteriors 0.9 then 0.8 give the log of 0.9 * 0.8 = 0.72.
                    tmp = decodVar[t-1][i]+ mylog.apply(d*gamma[t][j]);
                    if(tmp > max) {
                        // psi changes only on a strict improvement, so it keeps the first best
                        // predecessor in condA order. If no candidate beats -1E15, psi keeps its
                        // initial 0.
                        psi[t][j] = i;
                        max = tmp;
                    }
                }
                decodVar[t][j] = max;
            }
        temp = 0.0;
        // Picks the best final state, with ties going to the lowest index.
        max = decodVar[len_obseq-1][0];
        qstar[len_obseq-1] = 0;
        for(int s = 1; s < getNumStates(); s++){
            temp = decodVar[len_obseq-1][s];
            if(lambda.labels[s].equals("CHAIN")){

            }
            if (temp > max){
                qstar[len_obseq-1] = s;
                max = temp;
            }
        }

        // Backtracks exactly as in myLogViterbiAlgorithm.
        for (int t=len_obseq-2; t>=0; t--)
            qstar[t] = psi[t+1][qstar[t+1]];

        // Returns the best summed log posterior.
        return(max);
    } // end of optimalAccuracyDecoding

/**
 * Run the optimal accuracy decoding algorithm for several sequences
 * @see #optimalAccuracyDecoding
 */
    public void optimalAccuracyDecodingForMultipleSequences(){

    //if doesn't have already a model (can't work, exit the program
        if(!lambda.isReady){
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }

        // The multi-sequence version of optimalAccuracyDecoding: it needs
        // gammaForMultipleSequences from computeGammaForMultipleSequences and fills the
        // per-sequence decodVar, psi and qstar arrays.
        MyLogFunc mylog = new MyLogFunc();

    // Initialization of decodVar and psi
        decodVarForMultipleSequences = new double[obSeqs.size()][][];
        psiForMultipleSequences = new int[obSeqs.size()][][];
        qstarForMultipleSequences = new int[obSeqs.size()][];

        //check every different sequences
        for(int r=0; r<obSeqs.size(); r++){

            ArrayList obseq = (ArrayList)obSeqs.get(r);

            decodVarForMultipleSequences[r] = new double[obseq.size()][getNumStates()];
            psiForMultipleSequences[r] = new int[obseq.size()][getNumStates()];
            qstarForMultipleSequences[r] = new int[obseq.size()];

            // Needed for the algo
            double tmp, max, temp;

            for (int i=0; i<getNumStates(); i++) {
                decodVarForMultipleSequences[r][0][i] = mylog.apply(gammaForMultipleSequences[r][0][i]);
            }
            // Induction of decodVar
            for (int t=1; t<obseq.size(); t++){
                for (int j=0; j<getNumStates(); j++) {
                    tmp = 0.0;
                    max = -1E15;
                    for(int k=0; k<lambda.condA[j].length; k++){
                        int i = lambda.condA[j][k];
                        double d = 1;
                        // Same scoring as the single-sequence version: previous total plus the log
                        // posterior of j at t.
                        tmp = decodVarForMultipleSequences[r][t-1][i]+ mylog.apply(d*gammaForMultipleSequences[r][t][j]);
                        if(tmp > max) {
                            psiForMultipleSequences[r][t][j] = i;
                            max = tmp;
                        }
                    }
                    decodVarForMultipleSequences[r][t][j] = max;
                }
            }
            temp = 0.0;
            // Picks the best final state; ties go to the lowest index.
            max = decodVarForMultipleSequences[r][obseq.size()-1][0];
            qstarForMultipleSequences[r][obseq.size()-1] = 0;
            for(int s = 1; s < getNumStates(); s++){
                temp = decodVarForMultipleSequences[r][obseq.size()-1][s];
                if (temp > max){
                    qstarForMultipleSequences[r][obseq.size()-1] = s;
                    max = temp;
                }
            }

            for (int t=obseq.size()-2; t>=0; t--)
                qstarForMultipleSequences[r][t] = psiForMultipleSequences[r][t+1][qstarForMultipleSequences[r][t+1]];
        }
    } 
    
    /**
     * The method which performs the optimal decoding for multiple sequences 
     * using protein state accuracy for PROTEIN GENE MODELS
     */
    public void optimalAccuracyDecodingForMultipleSequencesForProtGeneModels() {
        if (!lambda.isReady) {
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }
        
        // Runs accuracy decoding over (state, frame, protein state) triples using
        // gammaForMultipleSequencesForProtGeneModels from the protein gene forward/backward
        // passes. Scores are sums of log posteriors; the transitions only restrict which triples
        // may follow each other.
        MyLogFunc mylog = new MyLogFunc();
        // Keeps the log posteriors of every sequence, filled position by position.
        double[][][][][] loggammas = new double[obSeqs.size()][][][][];
        
        //initialize matrices and arrays used for accuracy decoding		
        psiForMultipleSequencesForProtGeneModels = new ArrayList[obSeqs.size()][][][][];
        qstarForMultipleSequencesForProtGeneModels = new ArrayList[obSeqs.size()][];
        
        /*****************************/
        /* MAIN LOOP OVER SEQUENCES */
        /*****************************/
        for (int r = 0; r < obSeqs.size(); r++) {
        	int multiple = 1;
		ArrayList obseq = (ArrayList)obSeqs.get(r);
		
		psiForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()][getNumStates()][3][];
	        qstarForMultipleSequencesForProtGeneModels[r] = new ArrayList[obseq.size()];
        	
	        loggammas[r] = new double[obseq.size()][getNumStates()][3][];
           
	        double[][][] decodVarLocal= new double[getNumStates()][3][];
	        double[][][] decodVarLocalPrevious = new double[getNumStates()][3][];
        
	        for(int i=0; i<getNumStates(); i++){
	            for(int p=0; p<3; p++){
        			decodVarLocal[i][p] = new double[lambda.proteinModels[i].num_states];
	                decodVarLocalPrevious[i][p] = new double[lambda.proteinModels[i].num_states];
	                for(int l=0; l<lambda.proteinModels[i].num_states; l++){
	                    // Every triple starts at its log posterior at position 0.
	                    decodVarLocal[i][p][l] = mylog.apply(gammaForMultipleSequencesForProtGeneModels[r][0][i][p][l]);
                           	decodVarLocalPrevious[i][p][l] = mylog.apply(gammaForMultipleSequencesForProtGeneModels[r][0][i][p][l]);
	                }
	            }
	        }
	
	        /*****************************************/
	        /* decoding, recursive computation of psi */
	        /*****************************************/	
	        for (int t = 1; t < obseq.size(); t++) {
			if (t == multiple * 1000) {
				System.out.println("decoding "+t);
				multiple++;
			}
			for (int j = 0; j < getNumStates(); j++) {
        	        	psiForMultipleSequencesForProtGeneModels[r][t][j] = new ArrayList[3][lambda.proteinModels[j].num_states];
		                loggammas[r][t][j] = new double[3][lambda.proteinModels[j].num_states];
		                for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {		                 		
		                    for (int p = 0; p < 3; p++) {
		                        // The log posterior of the target triple is taken once per (p, l),
		                        // before the candidates are scanned.
		                        loggammas[r][t][j][p][l] = mylog.apply(gammaForMultipleSequencesForProtGeneModels[r][t][j][p][l]);
		                        //previous codon position, wrapping from 0 to 2
		                        int previousp = p-1;
		                        // The frame before 0 is 2, as in the Viterbi variants.
		                        if (previousp == -1){	
		                            previousp = 2;
		                        }
		                        double tmp = Double.NEGATIVE_INFINITY;
		                        double max = Double.NEGATIVE_INFINITY;
		                        int bestj = -1;
		                        int bestp = -1;
		                        int bestl = -1;
		
		                        for (int k = 0; k < lambda.condA[j].length; k++) {
		                            int s = lambda.condA[j][k];
		                            if (j==s) {
		                                // At a codon start, the protein state follows its model's
		                                // predecessors. Unlike the Viterbi variants, no position
		                                // limit applies.
		                                if(p==0){
							//same state (j==s) at the start of a codon:
							// follow the protein model's allowed transitions
							for(int q=0; q<lambda.proteinModels[j].condA[l].length; q++){
							    int m = lambda.proteinModels[j].condA[l][q];
		                                	    tmp = decodVarLocalPrevious[j][previousp][m] + loggammas[r][t][j][p][l];
		                                	    if (tmp > max) {
		                               	        	bestj = j; bestp = previousp; bestl = m; max = tmp;
		                                	    }
							}
		                                } else if(p!=0){
		                                    	// Inside a codon, the protein state l is kept.
		                                    	tmp = decodVarLocalPrevious[j][previousp][l] + loggammas[r][t][j][p][l];
		                                    	if (tmp > max) {
		                                	    	bestj = j; bestp=previousp; bestl=l; max = tmp; 
		                                    	}
		                                }
						//different state (j!=s): any frame and protein state may precede
		                            } else if(j!=s) {
		                                // From another state, any frame and protein state may
		                                // precede.
		                                for(int m=0; m<lambda.proteinModels[s].num_states; m++){
		                                    for (int n=0; n<3; n++) { 
		                                    	tmp = decodVarLocalPrevious[s][n][m] + loggammas[r][t][j][p][l];
		                                    	if (tmp > max) {
		                                        	bestj = s; bestp = n; bestl = m; max = tmp;
		                                    	}
		                                    }
		                                }
		                            }
		                        }
		                        ArrayList al = new ArrayList(3);
		                        al.add(new Integer(bestj)); al.add(new Integer(bestp)); al.add(new Integer(bestl));
		                        psiForMultipleSequencesForProtGeneModels[r][t][j][p][l] = al;
		                        decodVarLocal[j][p][l] = max;
		                    }
		                }
		            }
			for (int j = 0; j < getNumStates(); j++) {
				for (int p = 0; p < 3; p++) {
					for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
						decodVarLocalPrevious[j][p][l] = decodVarLocal[j][p][l];
					}
				}
			}
		}
	
		// Starts at negative infinity; the zero triple stays if nothing is larger.
		double temp = Double.NEGATIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		        
		//create new arraylist containing the state index, position and protState index
		ArrayList al = new ArrayList(3);
		for (int v=0; v<3; v++) {
		al.add(new Integer(0));
		}	
		qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
		
		for (int j=0; j<getNumStates();j++) {
			for (int l=0; l<lambda.proteinModels[j].num_states; l++) {
				for (int p=0; p<3; p++) {
					temp = decodVarLocal[j][p][l];
					if (temp > max) {
						al = new ArrayList();
						al.add(new Integer(j)); al.add(new Integer(p)); al.add(new Integer(l));
						qstarForMultipleSequencesForProtGeneModels[r][obseq.size()-1] = al;
						max=temp;
					}
				}
			}
		}
		        
		for (int t=obseq.size()-2; t>=0; t--) {
			ArrayList al2 = qstarForMultipleSequencesForProtGeneModels[r][t+1];
			int j = ((Integer)al2.get(0)).intValue();
			int p = ((Integer)al2.get(1)).intValue();
			int l = ((Integer)al2.get(2)).intValue();
			ArrayList al3 = psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
			qstarForMultipleSequencesForProtGeneModels[r][t] = al3;
		}
	}       
    }

	/**
     * The method which performs the optimal decoding for multiple sequences 
     * using protein state accuracy for PROTEIN GENE MODELS of the global model
     */
    public void optimalGlobalAccuracyDecodingForMultipleSequencesForProtGeneModels(double[][][][] gammas, int endState, int indexSeq) {
		if(!lambda.isReady) {
			System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
			System.exit(1);
		}
        
		// Runs accuracy decoding for one sequence whose posteriors are passed in as
		// gammas[t][state][frame][protein state]. It keeps coding-GPCR bookkeeping as
		// viterbiGlobalForProtGeneModels does and writes the decoded path into row indexSeq.
		MyLogFunc mylog = new MyLogFunc();
		
		// in the gene model, there is only one coding state;
		// the index of its sub-model is obtained via the state mapping
		int indexCodingState = ((Integer)Model.statesMap.get("coding-GPCR")).intValue();
	
        // Replaced again below, with the sequence length as first dimension.
        double[][][][] loggammas = new double[gammas.length][][][];
        //initialize matrices and arrays used for accuracy decoding
		
        ArrayList[][][][] psi = new ArrayList[gammas.length][getNumStates()][3][];
        
        // Reallocated with indexSeq + 1 rows. Only row indexSeq is filled here, so rows stored by
        // earlier calls are dropped.
        qstarForMultipleSequencesForProtGeneModels = new ArrayList[indexSeq + 1][gammas.length];
        
		// arrays tracking, for each global state, frame and protein model state,
		// the last coding position (frame and protein state) on the best path,
		// whether coding has been entered and whether the final state has been reached
		ArrayList[][][] lastCodingPosition = new ArrayList[getNumStates()][][];
		ArrayList[][][] previousLastCodingPosition = new ArrayList[getNumStates()][][];
		boolean[][][] hasBeenInCoding = new boolean[getNumStates()][][];
		boolean[][][] previousHasBeenInCoding = new boolean[getNumStates()][][];
		boolean[][][] hasReachedFinalState = new boolean[getNumStates()][][];
		boolean[][][] previousHasReachedFinalState = new boolean[getNumStates()][][];

		double[][][] decodVarLocal= new double[getNumStates()][][];
        double[][][] decodVarLocalPrevious = new double[getNumStates()][][];
        
        for(int i=0; i<getNumStates(); i++){
            lastCodingPosition[i] = new ArrayList[3][lambda.proteinModels[i].num_states];
			previousLastCodingPosition[i] = new ArrayList[3][lambda.proteinModels[i].num_states];
			hasBeenInCoding[i] = new boolean[3][lambda.proteinModels[i].num_states];
			previousHasBeenInCoding[i] =  new boolean[3][lambda.proteinModels[i].num_states];
			hasReachedFinalState[i] = new boolean[3][lambda.proteinModels[i].num_states];
			previousHasReachedFinalState[i] =  new boolean[3][lambda.proteinModels[i].num_states];

			decodVarLocal[i] = new double[3][lambda.proteinModels[i].num_states];
		        decodVarLocalPrevious[i] = new double[3][lambda.proteinModels[i].num_states];
            for(int p=0; p<3; p++){
                for(int l=0; l<lambda.proteinModels[i].num_states; l++){
					// Every path starts outside coding, with (-1, -1) as last coding position.
					lastCodingPosition[i][p][l]= new ArrayList(); lastCodingPosition[i][p][l].add(new Integer(-1));
					lastCodingPosition[i][p][l].add(new Integer(-1));
					previousLastCodingPosition[i][p][l]= new ArrayList(); previousLastCodingPosition[i][p][l].add(new Integer(-1));
					previousLastCodingPosition[i][p][l].add(new Integer(-1));  
						
					hasBeenInCoding[i][p][l] = false;
					previousHasBeenInCoding[i][p][l] = false;
						
					hasReachedFinalState[i][p][l] = false;
					previousHasReachedFinalState[i][p][l] = false;
                }
            }
        }
        
        /*****************************************/
        /* decoding, recursive computation of psi */
        /*****************************************/
        int multiple = 1;
        loggammas = new double[gammas.length][getNumStates()][3][];
        
        for(int i=0; i<getNumStates(); i++){
            for(int p=0; p<3; p++){
        		
				decodVarLocal[i][p] = new double[lambda.proteinModels[i].num_states];
                decodVarLocalPrevious[i][p] = new double[lambda.proteinModels[i].num_states];
                for(int l=0; l<lambda.proteinModels[i].num_states; l++){
                    decodVarLocal[i][p][l] = mylog.apply(gammas[0][i][p][l]);
                    decodVarLocalPrevious[i][p][l] = mylog.apply(gammas[0][i][p][l]);
					// in the coding state, protein states with zero start probability
					// are not allowed at the first position
					if (i==indexCodingState && lambda.proteinModels[i].pi[l]==0) {
						// Protein states of the coding model with zero start probability may not
						// open the sequence.
						decodVarLocal[i][p][l]=Double.NEGATIVE_INFINITY;
						decodVarLocalPrevious[i][p][l]=Double.NEGATIVE_INFINITY;
					}
                }
            }
        }
        
        for(int t=1; t<gammas.length; t++){
            if(t==multiple * 1000) {
                System.out.println("decoding "+t);
                multiple++;
            }
            for(int j=0; j<getNumStates(); j++){
                psi[t][j] = new ArrayList[3][lambda.proteinModels[j].num_states];
                loggammas[t][j] = new double[3][lambda.proteinModels[j].num_states];
                for(int p=0; p<3; p++){
                    //previous codon position, wrapping from 0 to 2
                    int previousp = p-1;
                    if(previousp == -1){	
                        previousp=2;
                    }
                    for(int l=0; l<lambda.proteinModels[j].num_states; l++){
                        loggammas[t][j][p][l] = mylog.apply(gammas[t][j][p][l]);
                        double tmp = Double.NEGATIVE_INFINITY;
                        double max = Double.NEGATIVE_INFINITY;
                        // The best triple defaults to (0, 0, 0), which is stored when no candidate
                        // is larger than negative infinity.
                        int bestj = 0;
                        int bestp = 0;
                        int bestl = 0;
						//condA[j] holds the states that can precede state j
                        for(int k=0; k<lambda.condA[j].length; k++){
                            int s = lambda.condA[j][k];
                            if(s==j){
                                if(p==0){
							    //same state (j==s) at the start of a codon:
							    // follow the protein model's allowed transitions
							    	for(int q=0; q<lambda.proteinModels[j].condA[l].length; q++){
							        	int m = lambda.proteinModels[j].condA[l][q];
                                        // A self loop at a codon start follows the protein
                                        // predecessors of l and adds the target's log posterior.
                                        tmp = decodVarLocalPrevious[j][previousp][m] + loggammas[t][j][p][l];
                                        if (tmp > max) {
                                            bestj = j; bestp = previousp; bestl = m; max = tmp;
                                        }
									}
                                }
								else if(p!=0){
                                    tmp = decodVarLocalPrevious[j][previousp][l] + loggammas[t][j][p][l];
                                    if (tmp > max) {
                                	    bestj = j; bestp=previousp; bestl=l; max = tmp;
                                    }
                                }
                            } else if(s!=j) {
								// entering the coding state: the frame and protein state must
								// continue from the last coding position on the path, if any
                                if(j==indexCodingState){
                                    // Entering the coding state from s, over each frame n and
                                    // protein state m of s.
                                    for (int n=0; n<3; n++) { 
                                    	for (int m=0; m<lambda.proteinModels[s].num_states; m++) {
											if(previousHasBeenInCoding[s][n][m] == true){
											    // Re-entering coding after earlier coding is allowed
											    // in two ways: as a new codon (the earlier coding
											    // ended in frame 2, the new p is 0, and the protein
											    // transition from the last state to l is non-zero),
											    // or as the continuation of a broken codon (same
											    // protein state, earlier frame not 2, p equal to
											    // that frame plus 1). Example: earlier coding ended
											    // at frame 1 in protein state 5, so only (p = 2, l =
											    // 5) qualifies.
											    int lastFrame = ((Integer) previousLastCodingPosition[s][n][m].get(0)).intValue(); // frame at end of previous coding
											    int lastCodingProtState = ((Integer) previousLastCodingPosition[s][n][m].get(1)).intValue(); // protein state at end of previous coding
											    if(lambda.proteinModels[j].a[lastCodingProtState][l] != 0 && // is transition from previous state at end of coding to new state allowed
											       lastFrame == 2 && 													// did previous coding end at the 3rd position in codon
											       p == 0) 	{														// is new codon position the first in codon
											        tmp = decodVarLocalPrevious[s][n][m] + loggammas[t][j][p][l];
											    }
											    // inside a codon, only the same protein state can continue
											    else if(lastCodingProtState == l && 
														lastFrame != 2 && 								// is end position inside a codon
												        p == lastFrame + 1) {	// is the new position the next one inside the codon
												    tmp = decodVarLocalPrevious[s][n][m] + loggammas[t][j][p][l];    
												}
											}
											else if(previousHasBeenInCoding[s][n][m] == false)  {
									        // A path never in coding may enter only at an l with
									        // non-zero start probability in the coding protein
									        // model.
									        if(lambda.proteinModels[j].pi[l] == 0) {
									          tmp = Double.NEGATIVE_INFINITY;
									        }
									        else if(lambda.proteinModels[j].pi[l] > 0) {
									          tmp = decodVarLocalPrevious[s][n][m] + loggammas[t][j][p][l];
									        }
									      }
									      if (tmp > max) {
										        bestj = s; 
										        bestp = n; 
										        bestl = m; 
										        max = tmp;                         
									      }
									}
									} // end nested for
								} // end if current state is coding state
							    else if(j!=indexCodingState) { 								
                                	for(int n=0; n<3; n++){
                                    	for(int m=0; m<lambda.proteinModels[s].num_states; m++){
						                    // Other states accept any frame and protein state of
						                    // s.
						                    tmp = decodVarLocalPrevious[s][n][m] + loggammas[t][j][p][l];
                                        	if (tmp > max) {
                                            	bestj = s;
                                            	bestp = n;
                                            	bestl = m;
                                            	max = tmp;
											}
                                    	}
                                	}
								} // end if current state is not coding state
                            }
                        } // end for 0... condA
                        ArrayList al = new ArrayList();
                        al.add(new Integer(bestj)); al.add(new Integer(bestp)); al.add(new Integer(bestl));
                        psi[t][j][p][l]=al;
                        decodVarLocal[j][p][l] = max;
						// the final state is reached when coming from the coding end state, otherwise inherit it
						if ((bestj==indexCodingState)&&(bestl==endState)) {
							// The final state counts as reached when the best predecessor is the
							// coding state at endState; unlike viterbiGlobalForProtGeneModels, no
							// frame condition applies.
							hasReachedFinalState[j][p][l] = true;
						}
						else {
							hasReachedFinalState[j][p][l] = previousHasReachedFinalState[bestj][bestp][bestl];
						}
						
						// Leaving coding records the predecessor's frame and protein state. Every
						// other move, including staying in coding, inherits the predecessor's
						// record.
						if((bestj == indexCodingState) && (j != indexCodingState)){    							
							ArrayList dummy = new ArrayList(2);
						    dummy.add(new Integer(bestp)); dummy.add(new Integer(bestl));
						    lastCodingPosition[j][p][l] = dummy; //update array on position index
						    hasBeenInCoding[j][p][l] = true;
						}
						// otherwise the coding information is inherited from the best predecessor
					    else
					    {
							lastCodingPosition[j][p][l] = previousLastCodingPosition[bestj][bestp][bestl]; 
        					hasBeenInCoding[j][p][l] = previousHasBeenInCoding[bestj][bestp][bestl];
						}
                    }
                }
            }
			for(int j=0; j<getNumStates(); j++){
				for(int p=0; p<3; p++){
                	for(int l=0; l<lambda.proteinModels[j].num_states; l++){
						// Fresh copies for the previous layer, so the two layers never share list
						// objects.
						previousLastCodingPosition[j][p][l]=new ArrayList();
						previousLastCodingPosition[j][p][l].add(lastCodingPosition[j][p][l].get(0));
						previousLastCodingPosition[j][p][l].add(lastCodingPosition[j][p][l].get(1));
						previousHasBeenInCoding[j][p][l]=hasBeenInCoding[j][p][l];
						previousHasReachedFinalState[j][p][l]=hasReachedFinalState[j][p][l];
						
                    	decodVarLocalPrevious[j][p][l] = decodVarLocal[j][p][l];
                	}
            	}
        	}
        } 
        double temp = 0.0;
        double max = Double.NEGATIVE_INFINITY;
        //create new arraylist containing the state index, position and protState index
        ArrayList al = new ArrayList();
        for (int v=0; v<3; v++) {
        al.add(new Integer(0));
        }	
        qstarForMultipleSequencesForProtGeneModels[indexSeq][gammas.length-1] = al;
        for (int j=0; j<getNumStates(); j++) {
			for (int l=0; l<lambda.proteinModels[j].num_states; l++) {
				for (int p=0; p<3; p++) {
						// only paths that reached the final state may end the decoding
						if ((hasReachedFinalState[j][p][l]==true)  ||
						    ((j==indexCodingState)&&(l==endState))){
					// Only entries that reached the final state, or that sit in the coding state
					// at endState, may end the decoding.
					temp = decodVarLocal[j][p][l];
					if (temp > max) {
						al = new ArrayList();
						al.add(new Integer(j)); al.add(new Integer(p)); al.add(new Integer(l));
						qstarForMultipleSequencesForProtGeneModels[indexSeq][gammas.length-1] = al;
						max=temp;
					}
				}
			}
		    }
        }
        // Backtracks through the local psi.
        for (int t=gammas.length-2; t>=0; t--) {
            ArrayList al2 = qstarForMultipleSequencesForProtGeneModels[indexSeq][t+1];
            int j = ((Integer)al2.get(0)).intValue();
            int p = ((Integer)al2.get(1)).intValue();
            int l = ((Integer)al2.get(2)).intValue();
            ArrayList al3 = psi[t+1][j][p][l];
            qstarForMultipleSequencesForProtGeneModels[indexSeq][t] = al3;
        }
    }

	 /**
     * The method which executes the scaled forward algorithm.
     */
    public void forwardAlgo() {
          // Runs a scaled forward pass for obSeq: each position's values are divided by their sum
          // c_t so they stay in range, and the log-likelihood is the sum of the log c_t. It reads
          // the pi and a fields of this object and logObs.
          scaleFactor = new double[obSeq.size()];
   
          alpha = new double[obSeq.size()][lambda.num_states];
           
          // update alpha[0][j]   
          for (int j = 0; j < getNumStates(); j++) {
                     // Start mass: the start probability times the emission probability recovered
                     // from its log.
                     alpha[0][j] = this.pi[j]*Math.exp(this.getLogObs()[0][j]);                                  
             scaleFactor[0] += alpha[0][j];                
          } 
          for (int j = 0; j < getNumStates(); j++) {
                  // Example: unscaled values 0.02 and 0.06 give c_0 = 0.08 and scaled values 0.25
                  // and 0.75.
                  alpha[0][j] = alpha[0][j]/scaleFactor[0];
          }
          
          for (int t = 1; t < obSeq.size(); t++) {
                  for (int j = 0; j < getNumStates(); j++) { 
                for (int k = 0; k < this.lambda.condA[j].length; k++) {                        
                     int s = this.lambda.condA[j][k];
                     // alpha[t][j] starts at 0 from allocation and gathers a[s][j] times the
                     // scaled value of each predecessor s.
                     alpha[t][j] += a[s][j] * alpha[t-1][s];                                                    
                }
                alpha[t][j] *= Math.exp(this.getLogObs()[t][j]);
                scaleFactor[t] += alpha[t][j];                              
                     }
                  for (int j = 0; j < getNumStates(); j++) {
                          alpha[t][j] = alpha[t][j]/scaleFactor[t];
                     }
          }

         // Example: c_0 = 0.08 and c_1 = 0.5 give log 0.08 + log 0.5 = log 0.04, about -3.22.
         this.obsSeqProba = 0.0; // log P(O|lambda)

         for (int t = 0; t < obSeq.size(); t++) {
                  this.obsSeqProba += Math.log(scaleFactor[t]);
               }
    }




  /**
   * forward algorithm that also counts visits to the cleavage states
   *
   * @return the expected count of cleavage-state visits at the end of the sequence
   */
  public double forwardAlgoNumCleav(int number) {
    // Runs a forward pass with an extra count index r in 0..number-1, tracking how many visits to
    // the PC1-4 and PC2-4 states a path has made; it returns the expected count at the last
    // position.
    double expectation = 0.;
    double[] scaleFactor;
    double[][][] alphaNumCleav;
    double[] probaNumCleav;
    if (lambda.isReady) {
      scaleFactor = new double[obSeq.size()];
      alphaNumCleav = new double[obSeq.size()][][];
      for (int i=0;i<obSeq.size();i++) {
	alphaNumCleav[i]=new double[lambda.num_states][number];
      }
      probaNumCleav=new double[number];
    }
    else {
      System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
      System.exit(1);
      return -1;
    }   
    //init
    int indexcleav1 = ((Integer) Model.statesMap.get("PC1-4")).intValue();
    int indexcleav2 = ((Integer) Model.statesMap.get("PC2-4")).intValue();
    // a cleavage state at the first position counts one cleavage, not zero
    for (int j = 0; j < getNumStates(); ++j) {
      if (j != indexcleav1 && j != indexcleav2) {
	alphaNumCleav[0][j][0] = pi[j] * Math.exp(getLogObs()[0][j]);
	scaleFactor[0] += alphaNumCleav[0][j][0];
      }
    }
    alphaNumCleav[0][indexcleav1][1] = pi[indexcleav1] * Math.exp(getLogObs()[0][indexcleav1]);
    alphaNumCleav[0][indexcleav2][1] = pi[indexcleav2] * Math.exp(getLogObs()[0][indexcleav2]);
    scaleFactor[0] += alphaNumCleav[0][indexcleav1][1]+alphaNumCleav[0][indexcleav2][1];
    for (int j = 0; j < getNumStates(); ++j) {
      for (int r=0; r<number;r++) {	
	// A zero sum skips the division and leaves every entry at 0.
	if (scaleFactor[0] != 0) {
	  alphaNumCleav[0][j][r] = alphaNumCleav[0][j][r] / scaleFactor[0];
	}
      } 
    }
    for (int t = 1; t < obSeq.size(); ++t) {
      for (int j = 0; j < getNumStates(); ++j) {
	// A non-cleavage state keeps each path's count unchanged.
	if (j != indexcleav1 && j != indexcleav2) {
	  for (int r=0;r<number; r++){
	    for (int k = 0; k < lambda.condA[j].length; ++k) {
	      int s = lambda.condA[j][k];
	      alphaNumCleav[t][j][r] +=   a[s][j]*alphaNumCleav[t-1][s][r];
	    }
	    alphaNumCleav[t][j][r]=alphaNumCleav[t][j][r]*Math.exp(getLogObs()[t][j]);
	    scaleFactor[t] += alphaNumCleav[t][j][r];
	  }
	}
	else {
	      // entering a cleavage state shifts the count by one; the last count also keeps
	      // the paths already there, and the loop below weighs it by the emission once
	      for (int k = 0; k < lambda.condA[j].length; ++k) {
		int s = lambda.condA[j][k];
		// Paths already at count number-1 stay there when they enter a cleavage state, so the top
		// count also holds every larger number of visits.
		alphaNumCleav[t][j][number-1] +=  a[s][j]*alphaNumCleav[t-1][s][number-1];
	      }
	      // Entering a cleavage state moves mass from count r-1 to count r; count 0 of a cleavage
	      // state stays 0 after position 0.
	      for (int r=1;r<number; r++){
		for (int k = 0; k < lambda.condA[j].length; ++k) {
		  int s = lambda.condA[j][k];
		  alphaNumCleav[t][j][r] += a[s][j]*alphaNumCleav[t-1][s][r-1];
		}
		alphaNumCleav[t][j][r]=alphaNumCleav[t][j][r]*Math.exp( getLogObs()[t][j]);
		scaleFactor[t] += alphaNumCleav[t][j][r];
	      }
	}
      }
      for (int j = 0; j < getNumStates(); ++j) {
	for(int r=0;r<number; r++) {
	  if (scaleFactor[t] != 0) {
	    alphaNumCleav[t][j][r] = alphaNumCleav[t][j][r] / scaleFactor[t];
	  }
	}
      }
    }    
    // The expectation is the sum of r times the scaled mass with count r at the last position.
    // Example with number = 3 and masses 0.5, 0.3, 0.2: 0*0.5 + 1*0.3 + 2*0.2 = 0.7.
    for (int r=0;r<number; r++) {
      double sum1=0.;
      for (int j = 0;  j< getNumStates(); ++j) {
	sum1 += alphaNumCleav[obSeq.size()-1][j][r];
      }
      expectation+=sum1*new Double(r);
    }
    return  expectation;
  }

  /**
   * forward algorithm in which the given states are never visited
   *
   * @return the log likelihood of the sequence under the restricted model
   */
  public double computeProbaExcludingStates(ArrayList excludedStates) {
    // Runs a forward pass in which the named states are never visited: they get no start mass and
    // are skipped as predecessors. The return value is the log-likelihood of obSeq over such paths
    // only.
    scaleFactorBar = new double[obSeq.size()];
    alphaBar = new double[obSeq.size()][lambda.
						   num_states];
    int [] excludedIndexes = new int[excludedStates.size()];
    for (int k=0;k<excludedStates.size();k++) {
      // Names are turned into indices through the static state map; an unknown name gives null,
      // and intValue throws.
      excludedIndexes[k]=((Integer)Model.statesMap.get((String)excludedStates.get(k))).intValue();
    }
    // isExcluded[r] is true when r matches any excluded index; duplicates in the list change
    // nothing.
    boolean [] isExcluded=new boolean[lambda.num_states];
    for (int r=0;r<isExcluded.length;r++) {
      isExcluded[r]=false;
      for (int k=0;k<excludedIndexes.length;k++) {
	if (excludedIndexes[k]==r) {
	  isExcluded[r]=true;
	}
      }
    }
    //init
    for (int j = 0; j < getNumStates(); ++j) {
      if (!isExcluded[j]) {
	alphaBar[0][j] = pi[j] * Math.exp(getLogObs()[0][j]);
	scaleFactorBar[0] += alphaBar[0][j];
      }
    }    
    for (int j = 0; j < getNumStates(); ++j) {
      if (!isExcluded[j]) {
	alphaBar[0][j]=alphaBar[0][j]/ scaleFactorBar[0];
      }
    }
    // A single position needs no induction; its log-likelihood is log c_0.
    if (obSeq.size() == 1) return Math.log(scaleFactorBar[0]);
    // Inner positions run up to size-2; the last position is handled separately below with the
    // same arithmetic.
    for (int t = 1; t < obSeq.size()-1; ++t) {
      for (int j = 0; j < getNumStates(); ++j) {
	if (!isExcluded[j]) {
	  for (int k = 0; k < lambda.condA[j].length; ++k) {
	    int s = lambda.condA[j][k];
	    if(!isExcluded[s]) 
	      alphaBar[t][j] += a[s][j] * alphaBar[t - 1][s];
	  }
	  alphaBar[t][j] = alphaBar[t][j] * Math.exp(getLogObs()[t][j]);
	  scaleFactorBar[t] += alphaBar[t][j];
	}
      }
      for (int j = 0; j < getNumStates(); ++j) {
	// Excluded entries are 0, so dividing them keeps them at 0.
	alphaBar[t][j] /= scaleFactorBar[t];
      } 
    }
    for (int j = 0; j < getNumStates(); ++j) {
      if (!isExcluded[j]) {
	for (int k = 0; k < lambda.condA[j].length; ++k) {
	  int s = lambda.condA[j][k];
	  if (!isExcluded[s]) {
	    alphaBar[obSeq.size()-1][j] += a[s][j] * alphaBar[obSeq.size()-2][s];
	  }
	}
	alphaBar[obSeq.size()-1][j] = alphaBar[obSeq.size()-1][j] * Math.exp(getLogObs()[obSeq.size()-1][j]);
	scaleFactorBar[obSeq.size()-1] += alphaBar[obSeq.size()-1][j];
      }
    }
    for (int j = 0; j < getNumStates(); ++j) {
      alphaBar[obSeq.size()-1][j] = alphaBar[obSeq.size()-1][j] / scaleFactorBar[obSeq.size()-1];
    } 
    // The sum of the log scale factors gives the restricted log-likelihood.
    double proba=0.;
    for (int t = 0;t < obSeq.size(); ++t) {
      proba +=  Math.log(scaleFactorBar[t]);	
    }
    return proba;    
  }    
  
  
  
  
  
  

  /**
   * the forward algorithm
   * the model can have a mixture of continuous and discrete obs
   * @return the log likelihood of the sequence under the model
   */
  public double forwardAlgoForMultipleSequences() {
    if (!lambda.isReady) {
      System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
      System.exit(1);
    }
    // Runs a scaled forward pass over every sequence in obSeqs. It also allocates the beta and
    // scale arrays that backwardAlgoForMultipleSequences fills, and sets
    // obsSeqProbaForMultipleSequences.
    MyLogFunc myLog = new MyLogFunc();

    double overallLikelihood=0.;
    // Emissions are recomputed on each call, so parameters changed by re-estimation take effect.
    computeLogObsForMultipleSequences();
      alphaForMultipleSequences=new double[obSeqs.size()][][];
      betaForMultipleSequences=new double[obSeqs.size()][][];
      scaleFactorForMultipleSequences=new double[obSeqs.size()][];obsSeqProbaForMultipleSequences = new double[obSeqs.size()];
      for (int r=0;r<obSeqs.size();r++) {
	ArrayList obseq=(ArrayList)obSeqs.get(r);
	alphaForMultipleSequences[r] = new double[obseq.size()][lambda.
						     getNumStates()];
	betaForMultipleSequences[r] = new double[obseq.size()][
					       lambda.getNumStates()];
	scaleFactorForMultipleSequences[r]=new double[obseq.size()];
      }
    for (int r=0;r<obSeqs.size();r++) {
	ArrayList obseq=(ArrayList)obSeqs.get(r);
	for (int j = 0; j < getNumStates(); ++j) {
	  // Start mass per state, as in forwardAlgo.
	  alphaForMultipleSequences[r][0][j] = lambda.pi[j] * Math.exp(logObsForMultipleSequences[r][0][j]);
	  scaleFactorForMultipleSequences[r][0] += alphaForMultipleSequences[r][0][j];	
	}
	for (int j = 0; j < getNumStates(); ++j) {
	  alphaForMultipleSequences[r][0][j] /= scaleFactorForMultipleSequences[r][0];
	}
	for (int t = 1; t < obseq.size(); ++t) {

	  for (int j = 0; j < getNumStates(); ++j) {
	    for (int k = 0; k < lambda.condA[j].length; ++k) {
	      int s = lambda.condA[j][k];
	      // Each term a[s][j] times alpha[t-1][s] is formed as exp of a sum of logs.
	      alphaForMultipleSequences[r][t][j] += Math.exp(myLog.apply(lambda.a[s][j])+myLog.apply(alphaForMultipleSequences[r][t - 1][s]));
	    }
	    // Multiplies the summed incoming mass by the emission, again through logs.
	    alphaForMultipleSequences[r][t][j] = Math.exp(logObsForMultipleSequences[r][t][j]+myLog.apply(alphaForMultipleSequences[r][t][j]));
	    scaleFactorForMultipleSequences[r][t] += alphaForMultipleSequences[r][t][j];
	  }
	  for (int j = 0; j < getNumStates(); ++j) {
	    alphaForMultipleSequences[r][t][j] /= scaleFactorForMultipleSequences[r][t];
	  }
	}
	for (int t=0;t<obseq.size();++t) {	
	  // Each sequence's log-likelihood is the sum of its log scale factors.
	  obsSeqProbaForMultipleSequences[r] += Math.log(scaleFactorForMultipleSequences[r][t]);
	}
	// The overall value adds the per-sequence log-likelihoods, treating sequences as independent.
	overallLikelihood+=obsSeqProbaForMultipleSequences[r];
      } 
      obsSeqProbaForMultipleSequencesOverall=overallLikelihood;
      return overallLikelihood;
  }

  /**
   * the forward algorithm, using for each position the mean emission
   * probability of its discrete observations
   * @return the log likelihood of the sequence under the model
   */
  public double forwardAlgoForMultipleSequencesFast() {
    if (!lambda.isReady) {
      System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
      System.exit(1);
    }
    double somme = 0.;
    double bmoy = 0.;
    // Mean emission probability per position and state over the position's symbols, filled only
    // for discrete observations; for continuous ones the rows stay 0.
    probaObsForMultipleSequences=new double[obSeqs.size()][][];
  for (int r=0;r<obSeqs.size();r++) {
      ArrayList obseq=(ArrayList)obSeqs.get(r);
    probaObsForMultipleSequences[r]=new double[obseq.size()][lambda.a.length];
    for (int t=0;t<obseq.size();t++) {
      if (!lambda.hasContinuousObs) {                
	int [] multiob=(int [])obseq.get(t);
	for (int i = 0; i < lambda.a.length; ++i) {
	  somme = 0.;
	  bmoy = 0.;
	  for (int k=0;k<multiob.length;k++) {
	    bmoy += lambda.b[i][multiob[k]];
	    somme += 1.;
	  }
	  // Example: b values 0.1 and 0.3 for two symbols give 0.2. An empty symbol array gives 0/0,
	  // which is NaN.
	  bmoy = bmoy / somme;	
	  probaObsForMultipleSequences[r][t][i] = bmoy;
	}
      }
    }
  }

    double overallLikelihood=0.;
      alphaForMultipleSequences=new double[obSeqs.size()][][];
      betaForMultipleSequences=new double[obSeqs.size()][][];
      scaleFactorForMultipleSequences=new double[obSeqs.size()][];obsSeqProbaForMultipleSequences = new double[obSeqs.size()];
      for (int r=0;r<obSeqs.size();r++) {
	ArrayList obseq=(ArrayList)obSeqs.get(r);
	alphaForMultipleSequences[r] = new double[obseq.size()][lambda.
						     getNumStates()];
	betaForMultipleSequences[r] = new double[obseq.size()][
					       lambda.getNumStates()];
	scaleFactorForMultipleSequences[r]=new double[obseq.size()];
      }
    for (int r=0;r<obSeqs.size();r++) {
	ArrayList obseq=(ArrayList)obSeqs.get(r); 
	for (int j = 0; j < getNumStates(); ++j) {
	  // Same recursion as forwardAlgoForMultipleSequences, but on the averaged probabilities, with
	  // direct products instead of logs.
	  alphaForMultipleSequences[r][0][j] = lambda.pi[j] * probaObsForMultipleSequences[r][0][j];
	  scaleFactorForMultipleSequences[r][0] += alphaForMultipleSequences[r][0][j];	
	}

	for (int j = 0; j < getNumStates(); ++j) {
	  alphaForMultipleSequences[r][0][j] /= scaleFactorForMultipleSequences[r][0];
	}
	for (int t = 1; t < obseq.size(); ++t) {

	  for (int j = 0; j < getNumStates(); ++j) {
	    for (int k = 0; k < lambda.condA[j].length; ++k) {
	    

	      int s = lambda.condA[j][k];
	      alphaForMultipleSequences[r][t][j] += lambda.a[s][j] *alphaForMultipleSequences[r][t-1][s];
	    }
	    		
	    alphaForMultipleSequences[r][t][j] = probaObsForMultipleSequences[r][t][j] *alphaForMultipleSequences[r][t][j];
		
	    scaleFactorForMultipleSequences[r][t] += alphaForMultipleSequences[r][t][j];
	  }
	  for (int j = 0; j < getNumStates(); ++j) {
	    alphaForMultipleSequences[r][t][j] /= scaleFactorForMultipleSequences[r][t];
	  }
	}
	for (int t=0;t<obseq.size();++t) {	
	  obsSeqProbaForMultipleSequences[r] += Math.log(scaleFactorForMultipleSequences[r][t]);
	}
	overallLikelihood+=obsSeqProbaForMultipleSequences[r];
      }
      obsSeqProbaForMultipleSequencesOverall=overallLikelihood;
    return overallLikelihood;
  }

  /**
   * the forward algorithm for a model whose states each hold a protein model,
   * tracking the codon position (0 to 2)
   * @return the log likelihood of the sequences under the model
   */
  public double forwardAlgoForMultipleSequencesForProtGeneModels() {
    if (!lambda.isReady) {
      System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
      System.exit(1);
    }

    double overallLikelihood=0.;
    // Both probability tables are filled first: global emissions per position and codon emissions
    // per protein state.
    computeProbaObsForMultipleSequences();
    computeProbaObsForMultipleSequencesForProtGeneModels();      
    // alpha, beta and gamma are all allocated here, so the protein gene backward and posterior
    // methods depend on this call.
    alphaForMultipleSequencesForProtGeneModels=new double[obSeqs.size()][][][][];
    betaForMultipleSequencesForProtGeneModels=new double[obSeqs.size()][][][][];
    gammaForMultipleSequencesForProtGeneModels=new double[obSeqs.size()][][][][];
    scaleFactorForMultipleSequences=new double[obSeqs.size()][];obsSeqProbaForMultipleSequences = new double[obSeqs.size()];
      for (int r=0;r<obSeqs.size();r++) {
	int multcount=1;
	ArrayList obseq=(ArrayList)obSeqs.get(r);
	alphaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.
						     getNumStates()][3][];
	betaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][
					       lambda.getNumStates()][3][];
	gammaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][
												      lambda.getNumStates()][3][];
	scaleFactorForMultipleSequences[r]=new double[obseq.size()];
	for (int i = 0; i < getNumStates(); ++i) {
	  for(int p=0; p<3;p++) {
	    alphaForMultipleSequencesForProtGeneModels[r][0][i][p]=new double[lambda.proteinModels[i].num_states];
	    for (int j = 0; j < lambda.proteinModels[i].num_states; ++j) {
	      // Start mass of (i, p, j): global start times global emission at position 0 times
	      // protein start, the same for all three frames.
	      alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j] = lambda.pi[i] * probaObsForMultipleSequences[r][0][i]*lambda.proteinModels[i].pi[j];
	      scaleFactorForMultipleSequences[r][0] += alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j];	
	    }
	  }
	}

	for (int i = 0; i < getNumStates(); ++i) {
	  for(int p=0; p<3;p++) {
	    for (int j = 0; j < lambda.proteinModels[i].num_states; ++j) {
	      alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j] /= scaleFactorForMultipleSequences[r][0];
	    }
	  }
	}
	for (int t = 1; t < obseq.size(); ++t) {
	  // Progress print every 1000 positions.
	  if (t==1000*multcount) {
	    System.out.println("induction of forward algorithm "+t);
	    multcount++;
	  }
	  for (int j = 0; j < getNumStates(); ++j) {
	    alphaForMultipleSequencesForProtGeneModels[r][t][j]=new double[3][lambda.proteinModels[j].num_states];
	    for (int l=0;l<lambda.proteinModels[j].num_states;l++){
	      for (int p=0; p<3; p++) {
		// The frame before 0 is 2.
		int previousp=p-1;
		if (previousp==-1) {previousp=2;}
		for (int k = 0; k < lambda.condA[j].length; ++k) {
		  int s = lambda.condA[j][k];
		  double intermediateSum=0.;
		  if (s==j) {
		    // the protein model only moves on at the first codon position
		    if ( (p==0) && (t>1) && (t<obseq.size()-2)) {
		      // Staying in j at a codon start, away from the first two and last two positions,
		      // sums the protein predecessors m with their transitions and multiplies by the codon
		      // emission of l.
		      for (int q=0;q<lambda.proteinModels[j].condA[l].length;q++) {
			int m=lambda.proteinModels[j].condA[l][q];
			intermediateSum+=alphaForMultipleSequencesForProtGeneModels[r][t-1][j][previousp][m]*lambda.proteinModels[j].a[m][l];
		      }
		      intermediateSum*=probaObsForMultipleSequencesForProtGeneModels[r][t][j][l];
		    }
		    else {
		      // Otherwise, l carries over from the previous frame with no protein factor.
		      intermediateSum=alphaForMultipleSequencesForProtGeneModels[r][t-1][j][previousp][l];
		    }
		  }
		  else if  (s!=j) {
		    // Arriving from another state s sums all of s's mass, weighted by l's protein start
		    // and the fixed factor 0.05.
		    for (int m=0;m<lambda.proteinModels[s].num_states;m++) {
		      for (int n=0;n<3;n++) {
			intermediateSum+=alphaForMultipleSequencesForProtGeneModels[r][t-1][s][n][m];
		      }
		    }
		    intermediateSum= lambda.proteinModels[j].pi[l]*0.05*intermediateSum;
		  }
		  // Each candidate predecessor is weighted by the global transition from s to j.
		  alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum*lambda.a[s][j];
		}
		// The global emission of j at t multiplies the summed mass.
		alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] = alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l]*probaObsForMultipleSequences[r][t][j];
		
		scaleFactorForMultipleSequences[r][t] += alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
	      }
	    }
	  }
	  for (int j = 0; j < getNumStates(); ++j) {
	    for (int l=0;l<lambda.proteinModels[j].num_states;l++){
	      for (int p=0; p<3; p++) {
		alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] /= scaleFactorForMultipleSequences[r][t];
	      }
	    }
	  }
	}

	System.out.println("termination of forward algorithm");
	for (int t=0;t<obseq.size();++t) {	
	  obsSeqProbaForMultipleSequences[r] += Math.log(scaleFactorForMultipleSequences[r][t]);
	}
	overallLikelihood+=obsSeqProbaForMultipleSequences[r];
      }
      obsSeqProbaForMultipleSequencesOverall=overallLikelihood;
      // For each position, finds the triple with the largest scaled forward value (later ones win
      // ties); the labels are kept in loop-local strings.
      for (int r=0;r<obSeqs.size();r++) {
	ArrayList obseq=(ArrayList)obSeqs.get(r);
	for (int t=0;t<obseq.size();++t) {
	  double max=-1e10;
	  String beststate="";
	  String bestgenestate="";
	  for (int j = 0; j < getNumStates(); ++j) {
	    for (int p=0; p<3; p++) {
	      for (int l=0;l<lambda.proteinModels[j].num_states;l++){
		if (max<=alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
		  beststate=lambda.labels[j]+" "+p+" "+lambda.proteinModels[j].labels[l];
		  max=alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
		  bestgenestate=lambda.labels[j];
		}
	      }
	    }
	  }
	}
      }
      // Prints the overall log-likelihood.
      System.out.println("Final proba "+obsSeqProbaForMultipleSequencesOverall);
    return overallLikelihood;
  }

    public double forwardAlgoForMultipleSequencesForProtGeneModels2() {
        if (lambda.isReady == false) {
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }
        // A variant of the protein gene forward pass. Codon changes are allowed from t = 1;
        // carrying l inside a codon costs the factor 0.05; and arriving from another state uses
        // the codon emission at a codon start and 0.05 elsewhere.
        double overallLikelihood = 0;
        computeProbaObsForMultipleSequences();
        computeProbaObsForMultipleSequencesForProtGeneModels();
        alphaForMultipleSequencesForProtGeneModels = new double[obSeqs.size()][][][][];
        betaForMultipleSequencesForProtGeneModels = new double[obSeqs.size()][][][][];
        gammaForMultipleSequencesForProtGeneModels = new double[obSeqs.size()][][][][];
        scaleFactorForMultipleSequences = new double[obSeqs.size()][];
        obsSeqProbaForMultipleSequences = new double[obSeqs.size()];
        for (int r = 0; r < obSeqs.size(); r++) {
            int multcount = 1;
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            alphaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.getNumStates()][3][];
            betaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.getNumStates()][3][];
            gammaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.getNumStates()][3][];
            scaleFactorForMultipleSequences[r] = new double[obseq.size()];
            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    alphaForMultipleSequencesForProtGeneModels[r][0][i][p] = new double[lambda.proteinModels[i].num_states];
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j] = lambda.pi[i] * probaObsForMultipleSequences[r][0][i] * lambda.proteinModels[i].pi[j];
                        scaleFactorForMultipleSequences[r][0] += alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j];
                    }
                }
            }

            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j] /= scaleFactorForMultipleSequences[r][0];
                    }
                }
            }
            for (int t = 1; t < obseq.size(); t++) {
                if (t == 1000 * multcount) {
                    System.out.println("induction of forward algorithm " + t);
                    multcount++;
                }
                for (int j = 0; j < getNumStates(); j++) {
                    alphaForMultipleSequencesForProtGeneModels[r][t][j] = new double[3][lambda.proteinModels[j].num_states];
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            // codon position of the previous step (cycles 0, 1, 2)
                            int previousp = p - 1;
                            if (previousp == -1) {
                                previousp = 2;
                            }
                            for (int k = 0; k < lambda.condA[j].length; k++) {
                                int s = lambda.condA[j][k];
                                double intermediateSum = 0;
                                if (s == j) {
                                    if (p == 0 && (t < obseq.size() - 2)) {
                                        for (int q = 0; q < lambda.proteinModels[j].condA[l].length; q++) {
                                            int m = lambda.proteinModels[j].condA[l][q];
                                            intermediateSum += alphaForMultipleSequencesForProtGeneModels[r][t - 1][j][previousp][m] * lambda.proteinModels[j].a[m][l];
                                        }

                                        intermediateSum *= probaObsForMultipleSequencesForProtGeneModels[r][t][j][l];
                                    } else if (p != 0 || (t >= obseq.size() - 2))
                                    {
                                        // Carrying l across a frame change is weighted by 0.05.
                                        intermediateSum = alphaForMultipleSequencesForProtGeneModels[r][t - 1][j][previousp][l] * 0.05;
                                    }
                                } else if (s != j) {
                                    for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
                                        for (int n = 0; n < 3; n++) {
                                            intermediateSum += alphaForMultipleSequencesForProtGeneModels[r][t - 1][s][n][m];
                                        }
                                    }

                                    // Arriving from another state: at a codon start, l's protein
                                    // start times its codon emission; elsewhere, l's protein start
                                    // times 0.05.
                                    if (p == 0 && (t < obseq.size() - 2)) {
                                        intermediateSum *= lambda.proteinModels[j].pi[l] * probaObsForMultipleSequencesForProtGeneModels[r][t][j][l];
                                    } else if (p != 0 || (t >= obseq.size() - 2)) {
                                        intermediateSum *= lambda.proteinModels[j].pi[l] * 0.05;
                                    }
                                }
                                alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum * lambda.a[s][j];
                            }
                            alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] *= probaObsForMultipleSequences[r][t][j];
                            scaleFactorForMultipleSequences[r][t] += alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                        }
                    }
                }
                for (int j = 0; j < getNumStates(); j++) {
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] /= scaleFactorForMultipleSequences[r][t];
                        }
                    }
                }
            }
            System.out.println("termination of forward algorithm");
            for (int t = 0; t < obseq.size(); t++)
            {
                obsSeqProbaForMultipleSequences[r] += Math.log(scaleFactorForMultipleSequences[r][t]);
            }
            overallLikelihood += obsSeqProbaForMultipleSequences[r];
        }
        obsSeqProbaForMultipleSequencesOverall = overallLikelihood;
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            for (int t = 0; t < obseq.size(); t++) {
                // The long literal converts to the double -1.0E10.
                double max = -10000000000L;
                String beststate = "";
                String bestgenestate = "";
                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            if (max <= alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = lambda.labels[j] + " " + p + " " + lambda.proteinModels[j].labels[l];
                                max = alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                                bestgenestate = lambda.labels[j];
                            }
                        }
                    }
                }
            }
        }
        System.out.println("Final proba " + obsSeqProbaForMultipleSequencesOverall);
        return overallLikelihood;
    }

    /**
     * Runs the scaled backward pass for obSeq, dividing by the same scale factors as forwardAlgo,
     * so alpha times beta stays proportional to the posterior. It needs forwardAlgo's scaleFactor
     * and a zeroed beta from the constructor, setObSeq or a load, because values are added with
     * +=.
     */
    public void backwardAlgo() {

        for (int j = 0; j < getNumStates(); j++) {
            // At the last position, beta is 1/c_T for every state.
            beta[len_obseq - 1][j] = 1 / (scaleFactor[len_obseq - 1]);
        }

        for (int t = obSeq.size() - 2; t >= 0; t--)
        {
            for (int i = 0; i < getNumStates(); i++)
            {
                // condAInv[i] lists the states reachable from i.
                for (int k = 0; k < lambda.condAInv[i].length; k++)
                {
                    int j = lambda.condAInv[i][k];
                    // Sums the transition, the next emission and the next backward value over the
                    // successors j.
                    beta[t][i] += a[i][j] * Math.exp(getLogObs()[t + 1][j]) * beta[t + 1][j];
                }
                // Dividing by c_t keeps beta on the same scale as alpha at t.
                beta[t][i] /= scaleFactor[t];
            }
        }
    }

    /**
     * Needs forwardAlgoForMultipleSequences to have run: it allocates zeroed beta rows and fills
     * the scale factors and log emissions.
     */
    public void backwardAlgoForMultipleSequences() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);

            for (int j = 0; j < getNumStates(); j++) {
                this.betaForMultipleSequences[r][obseq.size() - 1][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
            }

            for (int t = obseq.size() - 2; t >= 0; t--)
            {
                for (int i = 0; i < getNumStates(); i++)
                {
                    for (int k = 0; k < lambda.condAInv[i].length; k++)
                    {
                        int j = lambda.condAInv[i][k];

                        // Math.log of a zero transition is negative infinity and exp of it is 0,
                        // so such a term adds nothing.
                        betaForMultipleSequences[r][t][i] +=  Math.exp(Math.log(lambda.a[i][j]) +logObsForMultipleSequences[r][t + 1][j]+ Math.log(betaForMultipleSequences[r][t + 1][j]));
                    }

                    betaForMultipleSequences[r][t][i] /= scaleFactorForMultipleSequences[r][t];
                }
            }
        }
    }

    /**
     * The same pass on the averaged probabilities from forwardAlgoForMultipleSequencesFast.
     */
    public void backwardAlgoForMultipleSequencesFast() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);

            for (int j = 0; j < getNumStates(); j++) {
                this.betaForMultipleSequences[r][obseq.size() - 1][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
            }

            for (int t = obseq.size() - 2; t >= 0; t--)
            {
                for (int i = 0; i < getNumStates(); i++)
                {
                    for (int k = 0; k < lambda.condAInv[i].length; k++)
                    {
                        int j = lambda.condAInv[i][k];
                        betaForMultipleSequences[r][t][i] += lambda.a[i][j] * probaObsForMultipleSequences[r][t + 1][j] * betaForMultipleSequences[r][t + 1][j];
                    }

                    betaForMultipleSequences[r][t][i] /= scaleFactorForMultipleSequences[r][t];
                }
            }
        }
    }

    /**
     * Runs the backward pass for protein gene models, mirroring
     * forwardAlgoForMultipleSequencesForProtGeneModels; it needs that method's scale factors and
     * its allocation of the beta rows.
     */
    public void backwardAlgoForMultipleSequencesForProtGeneModels() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            int multcount = 1;
            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    // The last position gets 1/c_T for every triple.
                    betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p] = new double[lambda.proteinModels[i].num_states];
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
                    }
                }
            }

            for (int t = obseq.size() - 2; t >= 0; t--) {

                // Progress print counted from the end of the sequence.
                if (obseq.size() - t == 1000 * multcount) {
                    System.out.println("induction of backward algorithm " + (obseq.size() - t));
                    multcount++;
                }
                for (int j = 0; j < getNumStates(); j++) {
                    betaForMultipleSequencesForProtGeneModels[r][t][j] = new double[3][lambda.proteinModels[j].num_states];
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            // codon position of the next step (cycles 0, 1, 2)
                            int nextp = p + 1;
                            // The frame after 2 is 0.
                            if (nextp == 3) {
                                nextp = 0;
                            }
                            for (int k = 0; k < lambda.condAInv[j].length; k++) {
                                int s = lambda.condAInv[j][k];
                                double intermediateSum = 0;

                                if (s == j) {
                                    // From frame 2, with more than three positions left, the next
                                    // position begins a codon, so each protein successor m adds
                                    // a[l][m] times its backward value and codon emission.
                                    if (p == 2 && (t < obseq.size() - 3))
                                    {
                                        for (int q = 0; q < lambda.proteinModels[j].condAInv[l].length; q++) {
                                            int m = lambda.proteinModels[j].condAInv[l][q];
                                            intermediateSum += lambda.proteinModels[j].a[l][m] * betaForMultipleSequencesForProtGeneModels[r][t + 1][j][nextp][m] * probaObsForMultipleSequencesForProtGeneModels[r][t + 1][j][m];
                                        }
                                    } else {
                                        // Otherwise, the next position keeps protein state l in
                                        // frame nextp.
                                        intermediateSum = betaForMultipleSequencesForProtGeneModels[r][t + 1][s][nextp][l];
                                    }
                                } else if (s != j) {
                                    // Moving to another state s: every frame and protein state of
                                    // s is weighted by its protein start.
                                    for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
                                        for (int n = 0; n < 3; n++) {
                                            intermediateSum += betaForMultipleSequencesForProtGeneModels[r][t + 1][s][n][m] * lambda.proteinModels[s].pi[m];
                                        }
                                    }
                                    // The fixed factor 0.05 matches the forward pass's weight for
                                    // entering a new state.
                                    intermediateSum = 0.05 * intermediateSum;
                                }

                                // Global transition from j to s and global emission of s at t+1.
                                betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum * lambda.a[j][s] * probaObsForMultipleSequences[r][t + 1][s];
                            }
                            betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] /= scaleFactorForMultipleSequences[r][t];
                        }
                    }
                }
            }
            for (int t = 0; t < obseq.size(); t++) {
                double max = -10000000000L;
                String beststate = "";
                String bestgenestate = "";

                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            if (max <= betaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = lambda.labels[j] + " " + p + " " + lambda.proteinModels[j].labels[l];
                                max = betaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                                bestgenestate = lambda.labels[j];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A variant matching forwardAlgoForMultipleSequencesForProtGeneModels2: carrying l inside a
     * codon is weighted 0.05, and moving to another state uses the codon emission at frame 0 and
     * 0.05 elsewhere.
     */
    public void backwardAlgoForMultipleSequencesForProtGeneModels2() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            int multcount = 1;
            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p] = new double[lambda.proteinModels[i].num_states];
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
                    }
                }
            }

            for (int t = obseq.size() - 2; t >= 0; t--) {

                if (obseq.size() - t == 1000 * multcount) {
                    System.out.println("induction of backward algorithm " + (obseq.size() - t));
                    multcount++;
                }
                for (int j = 0; j < getNumStates(); j++) {
                    betaForMultipleSequencesForProtGeneModels[r][t][j] = new double[3][lambda.proteinModels[j].num_states];
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            // codon position of the next step (cycles 0, 1, 2)
                            int nextp = p + 1;
                            if (nextp == 3) {
                                nextp = 0;
                            }
                            for (int k = 0; k < lambda.condAInv[j].length; k++) {
                                int s = lambda.condAInv[j][k];
                                double intermediateSum = 0;

                                if (s == j) {
                                    if (p == 2 && (t < obseq.size() - 3))
                                    {
                                        for (int q = 0; q < lambda.proteinModels[j].condAInv[l].length; q++) {
                                            int m = lambda.proteinModels[j].condAInv[l][q];
                                            intermediateSum += lambda.proteinModels[j].a[l][m] * betaForMultipleSequencesForProtGeneModels[r][t + 1][j][nextp][m] * probaObsForMultipleSequencesForProtGeneModels[r][t + 1][j][m];
                                        }
                                    } else {
                                        // Carrying l to the next frame is weighted 0.05.
                                        intermediateSum = betaForMultipleSequencesForProtGeneModels[r][t + 1][j][nextp][l]*0.05;
                                    }
                                } else if (s != j) {
                                    for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
                                        for (int n = 0; n < 3; n++) {
                                            // For frame 0 of the new state with more than three
                                            // positions left, the codon emission replaces the 0.05
                                            // weight.
                                            if (n == 0 && (t < obseq.size() - 3))
                                            {
                                                intermediateSum += probaObsForMultipleSequencesForProtGeneModels[r][t + 1][s][m] * betaForMultipleSequencesForProtGeneModels[r][t + 1][s][n][m] * lambda.proteinModels[s].pi[m];
                                            } else if (n != 0 || (t >= obseq.size() - 3)) {
                                                intermediateSum += 0.05 * betaForMultipleSequencesForProtGeneModels[r][t + 1][s][n][m] * lambda.proteinModels[s].pi[m];
                                            }
                                        }
                                    }
                                }

                                betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum * lambda.a[j][s] * probaObsForMultipleSequences[r][t + 1][s];
                            }
                            betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] /= scaleFactorForMultipleSequences[r][t];
                        }
                    }
                }
            }
            for (int t = 0; t < obseq.size(); t++) {
                double max = -10000000000L;
                String beststate = "";
                String bestgenestate = "";

                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            if (max <= betaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = lambda.labels[j] + " " + p + " " + lambda.proteinModels[j].labels[l];
                                max = betaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                                bestgenestate = lambda.labels[j];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a backward pass constrained at the end: constraint[1] of each sequence's int[] names
     * the state required at the last position. Only that state gets 1/c_T and the others keep 0,
     * so every counted path must end there.
     */
    public void backwardAlgoForMultipleSequences(ArrayList constraints) {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            int[] constraint = (int[]) constraints.get(r);

            betaForMultipleSequences[r][obseq.size() - 1][constraint[1]] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);

            for (int t = obseq.size() - 2; t >= 0; t--) {
                for (int i = 0; i < getNumStates(); i++)
                {
                    for (int k = 0; k < lambda.condAInv[i].length; k++) {
                        int j = lambda.condAInv[i][k];
                        // Same recursion as backwardAlgo, on this sequence's log emissions.
                        betaForMultipleSequences[r][t][i] += a[i][j] * Math.exp(logObsForMultipleSequences[r][t + 1][j]) * betaForMultipleSequences[r][t + 1][j];
                    }

                    betaForMultipleSequences[r][t][i] /= scaleFactorForMultipleSequences[r][t];
                }
            }
        }
    }

    /**
     * Computes the posterior per position: alpha times beta, divided by their sum over states.
     * Example: alpha 0.25, 0.75 and beta 2, 1 give 0.5 and 0.75, sum 1.25, so gamma is 0.4 and
     * 0.6.
     */
    public void computeGamma() {
		for (int t = 0; t < len_obseq; t++)
		{
			double sum = 0;

			for (int i = 0; i < getNumStates(); i++) {
				gamma[t][i] = alpha[t][i] * beta[t][i];
				sum += gamma[t][i];
			}
			for (int i = 0; i < getNumStates(); i++) {
				gamma[t][i] /= sum;
			}
		}
    }

   /**
    * The same per sequence, reading the multi-sequence forward and backward arrays.
    */
   public void computeGammaForMultipleSequences() {
        gammaForMultipleSequences = new double[obSeqs.size()][][];
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            gammaForMultipleSequences[r] = new double[obseq.size()][lambda.getNumStates()];
            for (int t = 0; t < obseq.size(); t++) {
                double sum = 0;
                for (int i = 0; i < getNumStates(); i++) {
                    gammaForMultipleSequences[r][t][i] = alphaForMultipleSequences[r][t][i] * betaForMultipleSequences[r][t][i];
                    sum += gammaForMultipleSequences[r][t][i];
                }
                for (int i = 0; i < getNumStates(); i++) {
                    gammaForMultipleSequences[r][t][i] = gammaForMultipleSequences[r][t][i] / sum;
                }
            }
        }
    }
	// Doing the above for protein gene models
    public void computeGammaForMultipleSequencesForProtGeneModels() {
        // Posteriors per triple, normalised over states, frames and protein states together at
        // each position.
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            gammaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.getNumStates()][3][];
            for (int t = 0; t < obseq.size(); t++) {
                double sum = 0;
                for (int i = 0; i < getNumStates(); i++) {
                    gammaForMultipleSequencesForProtGeneModels[r][t][i] = new double[3][lambda.proteinModels[i].num_states];
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        for (int p = 0; p < 3; p++) {
                            gammaForMultipleSequencesForProtGeneModels[r][t][i][p][j] = alphaForMultipleSequencesForProtGeneModels[r][t][i][p][j] * betaForMultipleSequencesForProtGeneModels[r][t][i][p][j];
                            sum = sum + gammaForMultipleSequencesForProtGeneModels[r][t][i][p][j];
                        }
                    }
                }
                for (int i = 0; i < getNumStates(); i++) {
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        for (int p = 0; p < 3; p++) {
                            gammaForMultipleSequencesForProtGeneModels[r][t][i][p][j] = gammaForMultipleSequencesForProtGeneModels[r][t][i][p][j] / sum;
                        }
                    }
                }
                // Per position, finds the triple with the highest posterior; the result is kept in
                // loop-local strings.
                double max = -1E10;
                String beststate = "";
                String bestgenestate = "";
                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            // on ties the later state wins
                            if (max <= gammaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = lambda.labels[j] + " " + p + " " + lambda.proteinModels[j].labels[l];
                                max = gammaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                                bestgenestate = lambda.labels[j];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forward-backward
     **/
    public double forwardBackwardTrellis() {
        // Runs forward, backward and posteriors in that order, since each step uses the arrays the
        // previous one filled, and returns the log-likelihood.
        if (lambda.isReady) {
            forwardAlgo();
            backwardAlgo();
            computeGamma();
        } else {
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
	    System.exit(1);
	}
        return obsSeqProba;
    }


    /**
     * Runs a forward pass with conservation: each emission is exp(logObs + 0.25 times the
     * conservation log score). computeConsObsLogScores must run first.
     */
    public void forwardAlgoCons() {
        scaleFactor = new double[obSeq.size()];
        alpha = new double[obSeq.size()][lambda.num_states];
        //alpha init
        for (int j = 0; j < getNumStates(); j++) {
            // The start mass uses the same combined emission.
            alpha[0][j] = pi[j] * Math.exp(1 * getLogObs()[0][j] + 0.25 * getConsObsLogScores()[0][j]);
            scaleFactor[0] += alpha[0][j];
        }
        for (int j = 0; j < getNumStates(); j++) {
            // rescaling
            alpha[0][j] = alpha[0][j] / scaleFactor[0];
        }
        // induction over the inner positions, using only the allowed transitions in condA
        for (int t = 1; t < (obSeq.size() - 1); t++) {
            for (int j = 0; j < getNumStates(); j++) {
                for (int k = 0; k < lambda.condA[j].length; k++) {
                    int s = lambda.condA[j][k];
                    alpha[t][j] = alpha[t][j] + a[s][j] * alpha[t - 1][s];
                }
                alpha[t][j] = alpha[t][j] * (Math.exp(1 * getLogObs()[t][j] + 0.25 * getConsObsLogScores()[t][j]));
                scaleFactor[t] += alpha[t][j];
            }
            for (int j = 0; j < getNumStates(); j++) {
                alpha[t][j] = alpha[t][j] / scaleFactor[t];
            }
        }

        // last position
        for (int j = 0; j < getNumStates(); j++) {
            for (int k = 0; k < lambda.condA[j].length; k++) {
                int s = lambda.condA[j][k];
                alpha[obSeq.size() - 1][j] = alpha[obSeq.size() - 1][j] + a[s][j] * alpha[obSeq.size() - 2][s];
            }
            alpha[obSeq.size() - 1][j] = alpha[obSeq.size() - 1][j] * (Math.exp(1 * getLogObs()[obSeq.size() - 1][j] + 0.25 * getConsObsLogScores()[obSeq.size() - 1][j]));
            scaleFactor[obSeq.size() - 1] += alpha[obSeq.size() - 1][j];
        }
        for (int j = 0; j < getNumStates(); j++) {
            alpha[obSeq.size() - 1][j] = alpha[obSeq.size() - 1][j] / scaleFactor[obSeq.size() - 1];
        }
        // The float literal 0.0f widens to 0.0.
        obsSeqProba = 0.0f;
        for (int t = 0; t < obSeq.size(); t++) {
            obsSeqProba += Math.log(scaleFactor[t]);
        }
    }

    /**
     * Computes the pair posteriors for each t from alpha at t, beta at t+1, the transition and the
     * emission at t+1, normalised over all pairs. Every pair is scanned, not only those in condA.
     */
    public void computeKsi() {
        double sum;
        for (int t = 0; t < len_obseq - 1; t++) {
            sum = 0.0f;
            for (int i = 0; i < getNumStates(); i++) {
                for (int j = 0; j < getNumStates(); j++) {
                    ksi[t][i][j] = alpha[t][i] * beta[t + 1][j] * lambda.getA(i, j) * Math.exp(logObs[t + 1][j]);
                    sum += ksi[t][i][j];
                }
            } //ksi
            for (int i = 0; i < getNumStates(); i++) {
                for (int j = 0; j < getNumStates(); j++) {
                    ksi[t][i][j] /= sum;
                }
            }
        }
    }

    /**
     * The multi-sequence version; the rows for the last position stay 0 because pairs end at
     * size-2.
     */
    public void computeKsiForMultipleSequences() {

        ksiForMultipleSequences = new double[obSeqs.size()][][][];
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            ksiForMultipleSequences[r] = new double[obseq.size()][lambda.getNumStates()][lambda.getNumStates()];
            for (int t = 0; t < obseq.size() - 1; t++) {
                double sum = 0.0f;
                for (int i = 0; i < getNumStates(); i++) {
                    for (int j = 0; j < getNumStates(); j++) {
                        // A zero alpha, beta or transition gives log negative infinity, and so a
                        // zero term.
                        ksiForMultipleSequences[r][t][i][j] = Math.exp(Math.log(alphaForMultipleSequences[r][t][i]) + Math.log(betaForMultipleSequences[r][t + 1][j]) + Math.log(lambda.getA(i, j)) + logObsForMultipleSequences[r][t + 1][j]);
                        sum += ksiForMultipleSequences[r][t][i][j];
                    }
                } //ksi

                for (int i = 0; i < getNumStates(); i++) {
                    for (int j = 0; j < getNumStates(); j++) {
                        ksiForMultipleSequences[r][t][i][j] = ksiForMultipleSequences[r][t][i][j] / sum;
                    }
                }
            }
        }
    }

    /**
     * Sums gamma over positions 0..t-1 for state i; position t itself is excluded.
     */
    private double sumGamma(int t, int i) {
        double sum = 0.0F;
        for (int s = 0; s < t; s++)
            sum += gamma[s][i];
        return sum;
    } //sumGamma


    /**
     * Same for ksi over positions 0..t-1.
     */
    private double sumKsi(int t, int i, int j) {
        double sum = 0.0F;
        for (int s = 0; s < t; s++)
            sum += ksi[s][i][j];
        return sum;
    } //sumKsi


    public int getNumStates() {
        return lambda.getNumStates();
    } //getNumStates


    public int getNumSymbols() {
        return lambda.getNumSymbols();
    } //getNumSymbols


    public int getLenObSeq() {
        return len_obseq;
    }

    public double getObsSeqProba() {
        return obsSeqProba;
    }

    /**
     * Defaults to XML format and a sequence length of 1.
     */
    public void loadHmm(String file) {
        loadHmm(file, 1, true);
    }

    public void loadHmm(String file, boolean bXml) {
        loadHmm(file, 1, bXml);
    }

    public void loadHmm(String file, int lobseq) {
        loadHmm(file, lobseq, true);
    }

    /**
     * Dispatches on the format flag.
     */
    public void loadHmm(String file, int lobseq, boolean bXml) {
        if (bXml) {
            loadHmmXml(file, lobseq);
        } else {
            loadHmmAscii(file, lobseq);
        }
    }

    public void loadHmmAscii(String file) {
        loadHmmAscii(file, 1);
    }

    /**
     * Loads a semi-Markov model from an ASCII file into the existing lambda, re-reads the
     * parameter references and allocates work arrays of length lobseq. obSeq becomes an empty list
     * and logObs is not recomputed, so setObSeq must follow before decoding.
     */
    public void loadHmmAscii(String file, int lobseq) {
        lambda.loadSemiModelAscii(file);
        a = lambda.getA();
        b = lambda.getB();
        pi = lambda.getPi();
        logA = lambda.getLogA();
        logPi = lambda.getLogPi();
        len_obseq = lobseq;
        alpha = new double[len_obseq][getNumStates()];
        beta = new double[len_obseq][getNumStates()];
        gamma = new double[len_obseq][getNumStates()];
        // lobseq must be at least 1, or this size is negative.
        ksi = new double[len_obseq - 1][getNumStates()][getNumStates()];
        delta = new double[len_obseq][getNumStates()];
        psi = new int[len_obseq][getNumStates()];
        qstar = new int[len_obseq];
        scaleFactor = new double[len_obseq];
        obSeq = new ArrayList();
    }

    public void loadHmmXml(String file) {
        loadHmmXml(file, 1);
    }

    /**
     * The same setup for an XML model file, through loadModelXml.
     */
    public void loadHmmXml(String file, int lobseq) {
        lambda.loadModelXml(file);
        a = lambda.getA();
        b = lambda.getB();
        pi = lambda.getPi();
        logA = lambda.getLogA();
        logPi = lambda.getLogPi();
        len_obseq = lobseq;
        alpha = new double[len_obseq][getNumStates()];
        beta = new double[len_obseq][getNumStates()];
        gamma = new double[len_obseq][getNumStates()];
        ksi = new double[len_obseq - 1][getNumStates()][getNumStates()];
        delta = new double[len_obseq][getNumStates()];
        psi = new int[len_obseq][getNumStates()];
        qstar = new int[len_obseq];
        scaleFactor = new double[len_obseq];
        obSeq = new ArrayList();
    }

    public void initializeSemiModel() {
        initializeSemiModel(true);
    }

    /**
     * Delegates to the model; the flag chooses randomised or non-randomised starting
     * probabilities.
     */
    public void initializeSemiModel(boolean bRandomize) {
        lambda.setProbability(bRandomize);
    }

    /**
     * Only lambda is replaced; a, b, pi, logA and logPi keep the previous model's references until
     * reloaded.
     */
    public void setModel(Model mod) {
        lambda = mod;
    }

    public void setObseqs(ArrayList obseqs) {
        obSeqs = obseqs;
    }

    /**
     * Sets the single sequence, recomputes logObs against lambda and reallocates every
     * per-position array; alphaBar and scaleFactorBar are left to computeProbaExcludingStates.
     */
    public void setObSeq(ArrayList seq) {
        obSeq = seq;
        len_obseq = seq.size();
        computeLogObs(obSeq);
        scaleFactor = new double[len_obseq];
        alpha = new double[len_obseq][getNumStates()];
        beta = new double[len_obseq][getNumStates()];
        gamma = new double[len_obseq][getNumStates()];
        ksi = new double[len_obseq - 1][getNumStates()][getNumStates()];
        delta = new double[len_obseq][getNumStates()];
        psi = new int[len_obseq][getNumStates()];
        qstar = new int[len_obseq];
    }

    public void setConsObs(double co[]) {
        consObs = co;
    }

    /**
     * Returns the k-th symbol at position t; each position holds an int[].
     */
    public int getObSeq(int t, int k) {
        int[] ali = (int[]) obSeq.get(t);
        return ali[k];
    }

    public ArrayList getObSeq() {
        return obSeq;
    }

    // It generates a sequence with the model
    public int[] generateSeq() {
        // Draws one symbol per position. r is uniform in [0, 1), and symbol k is picked when the
        // running sum of s_k = sum over i of b[i][k] * getPi(t, i) first exceeds r. Example: s =
        // 0.3, 0.5, 0.2 and r = 0.6 give 0.3, then 0.8 > 0.6, so k = 1. If the sum never exceeds
        // r, the entry stays 0.
        int[] seq = new int[len_obseq];
        for (int t = 0; t < len_obseq; t++) {
            double r = rand.nextDouble();
            double p = 0;
            for (int k = 0; k < getNumSymbols(); k++) {
                double s = 0;
                for (int i = 0; i < getNumStates(); i++) {
                    s += lambda.getB(i, k) * lambda.getPi(t, i);
                }
                p += s;
                if (p > r) {
                    seq[t] = k;
                    break;
                }
            }
        }
        return seq;
    }

    public double[][] formatLengthsDist(double[][] matrix) {
        // Rescales each row to non-negative values no larger than 1: a negative minimum is
        // subtracted, then a maximum above 1 divides the row. Example: -2, 0, 3 becomes 0, 2, 5
        // and then 0, 0.4, 1; a row 0.2, 0.5 is left as it is. Rows may differ in length.
        double res[][] = new double[matrix.length][];
        int len = -1;
        double max = -1000;
        double min = 1000;
        for (int i = 0; i < matrix.length; i++) {
            len = matrix[i].length;
            res[i] = new double[matrix[i].length];
            max = -1000;
            min = 1000;
            //first I translate the value to be always a positive value
            //then I just find the max and divide the rest by that
            for (int j = 0; j < len; j++) {
                res[i][j] = matrix[i][j];
                min = Math.min(min, res[i][j]);
            }
            if (min < 0) {
                for (int j = 0; j < len; j++) {
                    res[i][j] = res[i][j] - min;
                }
            }
            for (int j = 0; j < len; j++) {
                max = Math.max(max, res[i][j]);
            }
            if (max > 1) {
                for (int j = 0; j < len; j++) {
                    res[i][j] = res[i][j] / max;
                }
            }
        }
        return res;
    }

    public void computeConsObsLogScores() {
        // Maps each column's conservation score to a bin of each state's conservation row,
        // normalises over states and takes logs. The number of bins is the length of state 0's
        // row.
        consObsLogScores = new double[consObs.length][getNumStates()];
        double lenpdf = stateConservations[0].length;
        for (int t = 0; t < consObs.length; t++) {
            double sum = 0.0;
            for (int i = 0; i < getNumStates(); i++) {
                // bin of the conservation value in the state's conservation distribution
                int index = new Double(Math.floor(lenpdf * Math.ceil(consObs[t] * 1000) / 1000)).intValue() - 1;
                // Bin example: with 10 bins and a score of 0.4567, ceil(456.7)/1000 = 0.457, times
                // 10 is 4.57, floor 4, minus 1 gives bin 3. Scores that land below bin 0 are
                // clamped to 0.
                if (index < 0) {
                    index = 0;
                }
                // States without a conservation index keep 0, so after normalisation their value
                // is Math.log(0), negative infinity.
                if (lambda.getHasConsIndex()[i]) {
                    consObsLogScores[t][i] = stateConservations[i][index];
                }
                sum += consObsLogScores[t][i];
            }
            for (int i = 0; i < getNumStates(); i++) {
                // Divides by the sum over states before the log; a zero sum gives NaN.
                consObsLogScores[t][i] = Math.log(consObsLogScores[t][i] / sum);
            }
        }
        // logObs is changed in place, so a second call adds the weighted conservation again.
        if (conservationMode) {
            // weight the conservation scores into the emission log-scores
            for (int t = 0; t < logObs.length; t++) {
                for (int j = 0; j < logObs[0].length; j++) {
                    logObs[t][j] = logObs[t][j] + 0.25 * consObsLogScores[t][j];
                }
            }
        }
    }

    public void computeTotalConservation() {
        // Each column contributes 5 plus its score; for example, scores 0.2 and -1 give 5.2 + 4 =
        // 9.2.
        totalconservation = 0.0;
        for (int t = 0; t < consObs.length; t++) {
            totalconservation += 5 + consObs[t];
        }
    }

    public double[][] getConsObsLogScores() {
        return consObsLogScores;
    }

public double computeCompositionScore() {
  // For each position, averages the emission probabilities of rows 8 and 9 of lambda.b over the
  // position's symbols, then adds half the log of each mean. Symbol 21 is skipped in the sums, but
  // the divisor counts every symbol; for example, values 0.2 and 0.4 plus one symbol 21 give 0.6/3
  // = 0.2.
  ArrayList observations=obSeq;
  double frequencies[][]=lambda.b;
  MyLogFunc myLog=new MyLogFunc();
	double score=0;
	int size=observations.size();
	for (int i = 0; i < size; i++) {
		int multiObs[]=(int[])(observations.get(i));
		int len=multiObs.length;
		double sumpro=0.f;
		double sumpep=0.f;
		for (int j = 0; j < len; j++) {
			if(multiObs[j]!=21){
			sumpro+=frequencies[8][multiObs[j]];
			sumpep+=frequencies[9][multiObs[j]];
			}
		}
		sumpro/=len;
		sumpep=sumpep/len;
		score+=0.5*myLog.apply(sumpro)+0.5*(myLog.apply(sumpep));
	}
	return score;
}

public double computeBestPeptide(int numBestConsidered) {
       MyLogFunc mylogfunc = new MyLogFunc();
       // Chooses a span between candidate cleavage positions from gamma. The candidates are the
       // first numBestConsidered entries after sorting (position, PC1-4 posterior) pairs with
       // ListComparator on the posterior, plus the position with the highest CLEAV3 posterior.
       // Each pair more than one apart is scored, and the best peptide and best propeptide scores
       // are added.
       ArrayList CSal=new ArrayList();
       double lengthprotein=gamma.length;
       int csindex=-1,pepindex=-1,propepindex=-1,spindex=-1;
       // Label indices stay -1 when a label is missing, which makes the gamma reads below fail.
       for (int k = 0; k < lambda.labels.length; k++) {
           if(lambda.labels[k].equals("PC1-4")){
             csindex=k;
           }else if(lambda.labels[k].equals("PEPTIDE")){
             pepindex=k;
           }else if(lambda.labels[k].equals("PROPEP")){
             propepindex=k;
           }else if(lambda.labels[k].equals("CLEAV3")){
             spindex=k;
           }
       }
       int spCleavIndex=-1;
       double spCleavScore=0.f;
       // spCleavIndex stays -1 if every CLEAV3 posterior is 0, because the search needs a value
       // above 0.
       for(int t=0;t<lengthprotein;t++){
         if(gamma[t][spindex]>spCleavScore){
           spCleavScore=gamma[t][spindex];
           spCleavIndex=t;
         }
       }
       for(int t=0;t<len_obseq;t++){
         ArrayList al=new ArrayList(2);
         al.add(new Integer(t));
         al.add(new Double(gamma[t][csindex]));
         CSal.add(al);
       }
       ListComparator comp=new ListComparator(1);
       Collections.sort(CSal,comp);
       ArrayList bestCSindexes=new ArrayList(numBestConsidered);
       // numBestConsidered must not exceed the sequence length, or CSal.get fails.
       for(int t=0;t<numBestConsidered;t++){
        ArrayList al=(ArrayList)CSal.get(t);
        bestCSindexes.add(al.get(0));
       }
       bestCSindexes.add(new Integer(spCleavIndex));
       // Integer sort ascending, so each pair runs left to right; a repeated position gives a pair
       // of gap 0 that is skipped.
       Collections.sort(bestCSindexes);
       double bestpepscore=Double.NEGATIVE_INFINITY,bestpropepscore=Double.NEGATIVE_INFINITY,lpep=-1,rpep=-1,lpropep=-1,rpropep=-1;
       for(int i=0;i<bestCSindexes.size()-1;i++){
           int sizei=(Integer)bestCSindexes.get(i);
           for(int j=i+1;j<bestCSindexes.size();j++){
               int sizej=(Integer)bestCSindexes.get(j);
            if(sizej-sizei>1){
                   double pepscore=0.f;
                   double propepscore=0.f;
                    // Averages the log posteriors over the positions strictly between the two
                    // ends.
                    for(int k=sizei+1;k<sizej;k++){
                         pepscore+=Math.log(gamma[k][pepindex]);
                         propepscore+=Math.log(gamma[k][propepindex]);
                   }
                   // Example: candidates 10 and 20 give 9 interior positions, 11..19, averaged;
                   // the length score reads pdfLengths at index 9.
                   double len=sizej-sizei-1;
                   pepscore/=len;
                   propepscore/=len;
                   double csscore=0.f;
                   // The cleavage score uses PC1-4 at both ends, except that a left end at the
                   // signal cleavage position uses CLEAV3.
                   if(sizei!=spCleavIndex){
                     csscore=Math.log(gamma[sizei][csindex])+Math.log(gamma[sizej][csindex]);
                   }else if(sizei==spCleavIndex){
                     csscore=Math.log(gamma[sizei][spindex])+Math.log(gamma[sizej][csindex]);
                   }
                   pepscore+=csscore;
                   propepscore+=csscore;
                   double lengthsscore=mylogfunc.apply(lambda.pdfLengths[pepindex][sizej-sizei-1]);
                   pepscore+=lengthsscore;
                   propepscore+=lengthsscore;
                     if(pepscore>bestpepscore){
                       bestpepscore=pepscore;
                       // The recorded span runs from sizei + 2 to sizej.
                       lpep=sizei+2;
                       rpep=sizej;
                   }
                   if(propepscore>bestpropepscore){
                       bestpropepscore=propepscore;
                       lpropep=sizei+2;
                       rpropep=sizej;
                   }
               }
           }
       }
       double bestscore=bestpropepscore+bestpepscore;
       return bestscore;
    } // log(observations probabilities) for an array of sequences

    public double computeBestPeptide2(int numBestConsidered, int numPropepResidues) {
        MyLogFunc mylogfunc = new MyLogFunc();
        ArrayList CSal = new ArrayList();
        // Like computeBestPeptide but scores one peptide with flanking propeptide windows; the
        // last position is added as a candidate, and the best combined score is returned.
        int lengthprotein = gamma.length;
        int csindex = -1;
        int pepindex = -1;
        int propepindex = -1;
        int spindex = -1;
        for (int k = 0; k < lambda.labels.length; k++) {
            if (lambda.labels[k].equals("PC1-4")) {
                csindex = k;
            } else if (lambda.labels[k].equals("PEPTIDE")) {
                pepindex = k;
            } else if (lambda.labels[k].equals("CLEAV3")) {
                spindex = k;
            } else if (lambda.labels[k].equals("PROPEP")) {
                propepindex = k;
            }
        } // end for k
        // get sp index first
        int spCleavIndex = -1;
        double spCleavScore = 0;
        for (int t = 0; t < lengthprotein; t++) {
            if (gamma[t][spindex] > spCleavScore) {
                spCleavScore = gamma[t][spindex];
                spCleavIndex = t;
            }
        }
        for (int t = 0; t < len_obseq; t++) {
            ArrayList al = new ArrayList(2);
            al.add(new Integer(t));
            al.add(new Double(gamma[t][csindex]));
            CSal.add(al);
        }
// sorts the arraylist
        ListComparator comp = new ListComparator(1);
        Collections.sort(CSal, comp);
        ArrayList bestCSindexes = new ArrayList(numBestConsidered);
        for (int t = 0; t < numBestConsidered; t++) {
            ArrayList al = (ArrayList) CSal.get(t);
            bestCSindexes.add(al.get(0));
        }
        bestCSindexes.add(new Integer(spCleavIndex));
        // The last position is a candidate end, so a peptide may reach the end of the protein.
        bestCSindexes.add(new Integer(gamma.length - 1));
        Collections.sort(bestCSindexes);
        double bestpepscore = Double.NEGATIVE_INFINITY;
        double lpep = -1;
        double rpep = -1;
        for (int i = 0; i < bestCSindexes.size() - 1; i++) {
            int sizei = ((Integer) bestCSindexes.get(i)).intValue();
            for (int j = i + 1; j < bestCSindexes.size(); j++) {
                int sizej = ((Integer) bestCSindexes.get(j)).intValue();
                // Only pairs more than two apart are scored.
                if ((sizej - sizei) > 2) {
                    double score = 0;
                    double numresidue = 0;
                    // The peptide covers positions sizei+2 to sizej-1.
                    for (int k = sizei + 2; k < sizej; k++) {
                        score += Math.log(gamma[k][pepindex]);
                        numresidue++;
                    } // end for k
                    // The left propeptide window covers sizei-numPropepResidues-2 to sizei-3, and
                    // is used only when the span starts more than numPropepResidues past the
                    // signal cleavage. Example: numPropepResidues = 3 and sizei = 20 give
                    // positions 15, 16, 17.
                    if (sizei - spCleavIndex > numPropepResidues) {
                        for (int k = sizei - numPropepResidues - 2; k < sizei - 2; k++) {
                            score += Math.log(gamma[k][propepindex]);
                            numresidue++;
                        }
                    }
                    // The right window covers sizej+2 to sizej+numPropepResidues+1, and is used
                    // only when it fits inside the protein.
                    if (sizej + numPropepResidues + 2 <= lengthprotein) {
                        for (int k = sizej + 2; k < sizej + numPropepResidues + 2; k++) {
                            score += Math.log(gamma[k][propepindex]);
                            numresidue++;
                        }
                    }
                    // Averages over every position counted, peptide and propeptide together.
                    score /= numresidue;
                    // we compute the CS score
                    double csscore = 0;
                    double numcleav = 0;
                    // The left end scores as a cleavage site only when it lies more than one
                    // position past the signal cleavage.
                    if (sizei - spCleavIndex > 1) // that is to say the peptide is not just behind the signal peptide
                    {
                        csscore = Math.log(gamma[sizei][csindex]);
                        numcleav++;
                    }
                    if (sizej != (lengthprotein - 1)) {
                        csscore += Math.log(gamma[sizej][csindex]);
                        numcleav++;
                    }
                    // Averages over the ends that were counted; with none counted, the score stays
                    // 0.
                    if (numcleav != 0) {
                        csscore /= numcleav;
                    }
                    score += csscore;
                    // we compute the length score
                    double lengthsscore = mylogfunc.apply(lambda.pdfLengths[pepindex][sizej - sizei - 1]);
                    score += lengthsscore;
                    if (score > bestpepscore) {
                        bestpepscore = score;
                        lpep = sizei + 2;
                        rpep = sizej;
                    }
                } // end if
            } // end for j
        } // end for i
        return bestpepscore;
    }

    public ArrayList computeBestPeptide3(int numBestConsidered, String localSequence) {
        // Returns the list [best score, left bound, right bound] for a single peptide. Candidates
        // rank by the larger of the PC1-4 and PC2-4 posteriors, and the signal cleavage position
        // and the last position are added.
        MyLogFunc mylogfunc = new MyLogFunc();
        ArrayList CSal = new ArrayList();
        int lengthprotein = gamma.length;
        int cs1index = -1;
        int cs2index = -1;
        int pepindex1 = 0;
        int pepindex2 = 0;
        int pepindex = 0; // to combine them
        int propep1index = 0;
        int propep2index = 0;
        int propepindex = 0;
        int spindex = -1;
        for (int k = 0; k < lambda.labels.length; k++) {
            // This if stands apart from the else-if chain below, so PC1-4 is checked on every
            // label.
            if (lambda.labels[k].equals("PC1-4")) {
                cs1index = k;
            }
            if (lambda.labels[k].equals("PC2-4")) {
                cs2index = k;
            } else if (lambda.labels[k].equals("PEPTIDE1")) {
                pepindex1 = k;
            } else if (lambda.labels[k].equals("PEPTIDE2")) {
                pepindex2 = k;
            } else if (lambda.labels[k].equals("PEPTIDE")) {
                pepindex = k;
            } else if (lambda.labels[k].equals("CLEAV3")) {
                spindex = k;
            } else if (lambda.labels[k].equals("PROPEP1")) {
                propep1index = k;
            } else if (lambda.labels[k].equals("PROPEP2")) {
                propep2index = k;
            } else if (lambda.labels[k].equals("PROPEP")) {
                propepindex = k;
            }
        } // end for k
        // get sp index first
        int spCleavIndex = -1;
        double spCleavScore = 0;
        for (int t = 0; t < lengthprotein; t++) {
            if (gamma[t][spindex] > spCleavScore) {
                spCleavScore = gamma[t][spindex];
                spCleavIndex = t;
            }
        }
        for (int t = 0; t < len_obseq; t++) {
            ArrayList al = new ArrayList(2);
            al.add(new Integer(t));
            al.add(new Double(Math.max(gamma[t][cs1index], gamma[t][cs2index])));
            CSal.add(al);
        }
// sorts the arraylist
        ListComparator comp = new ListComparator(1);
        Collections.sort(CSal, comp);
        ArrayList bestCSindexes = new ArrayList(numBestConsidered);
        for (int t = 0; t < numBestConsidered; t++) {
            ArrayList al = (ArrayList) CSal.get(t);
            bestCSindexes.add(al.get(0));
        }
        bestCSindexes.add(new Integer(spCleavIndex));
        bestCSindexes.add(new Integer(lengthprotein - 1));
        Collections.sort(bestCSindexes);
        double bestpepscore = -10000.0;
        double cleavscore = -10000.0;
        double lpep = -1;
        double rpep = -1;
        for (int i = 0; i < bestCSindexes.size() - 1; i++) {
            int sizei = ((Integer) bestCSindexes.get(i)).intValue();
            for (int j = i + 1; j < bestCSindexes.size(); j++) {
                int sizej = ((Integer) bestCSindexes.get(j)).intValue();
                // Only spans 5 to 59 positions apart are scored.
                if (((sizej - sizei) >= 5) && ((sizej - sizei) < 60)) {
                    double score = -1000;
                    // to compute the peptide score
                    if (sizei < (lengthprotein - 2)) {
                        double moyenne = 0.0;
                        double maximum = 0.0;
                        double count = 0.0;
                        if (sizej - sizei - 4 >= 0) {
                            // The peptide score is the mean log of the largest of the three
                            // peptide posteriors over sizei+2 to sizej-3.
                            for (int r = sizei + 2; r < sizej - 2; r++) {
                                moyenne += Math.log(Math.max(Math.max(gamma[r][pepindex1], gamma[r][pepindex2]), gamma[r][pepindex]));
                                maximum = Math.log(Math.max(Math.max(Math.max(gamma[r][pepindex1], gamma[r][pepindex2]), gamma[r][pepindex]), maximum));
                                count++;
                            } // end for
                            moyenne /= count;
                        } // end if
                        else if (sizej - sizei - 4 < 0) {
                            moyenne += Math.log(Math.max(Math.max(gamma[sizei + 2][pepindex1], gamma[sizei + 2][pepindex2]), gamma[sizei + 2][pepindex]));
                        }
                        score = moyenne;
                    } //  end if
                    // to compute the CS score: careful with toleration to spCleav pb and end cleavage of the last peptide:
                    if (sizej != (lengthprotein - 1) && sizei != spCleavIndex) {
                        // For interior pairs, the cleavage score is half the log of the summed
                        // PC1-4 and PC2-4 posteriors at each end.
                        cleavscore = (0.5) * mylogfunc.apply(gamma[sizej][cs1index] + gamma[sizej][cs2index])
                                + (0.5) * mylogfunc.apply(gamma[sizei][cs1index] + gamma[sizei][cs2index]);
                    } else if (sizei == spCleavIndex) {
                        // At the signal cleavage position, the left end uses the CLEAV3 posterior
                        // summed over the seven positions sizei-6 to sizei, so sizei must be at
                        // least 6.
                        double cumulcleavscore = 0.0;
                        for (int s = sizei - 6; s < sizei + 1; s++) {
                            cumulcleavscore += gamma[s][spindex];
                        }
                        cleavscore = (0.5) * mylogfunc.apply(gamma[sizej][cs1index] + gamma[sizej][cs2index])
                                + (0.5) * mylogfunc.apply(cumulcleavscore);
                    } else if (sizej == lengthprotein - 1) {
                        // With the right end at the last position, only the left end's PC2-4
                        // posterior counts.
                        cleavscore = mylogfunc.apply(gamma[sizei][cs2index]);
                    }
                    score += cleavscore;
                    // we compute the length score
                    double lengthsscore = mylogfunc.apply(1000 * lambda.pdfLengths[pepindex][sizej - sizei - 1]) / 2;
                    score += lengthsscore;
                    if (score > bestpepscore) {
                        bestpepscore = score;
                        lpep = sizei + 2;
                        // The right bound is sizej - 1, moved up by one when that lands on the
                        // second-to-last position.
                        rpep = sizej - 1;
                        if (rpep == lengthprotein - 2) {
                            rpep += 1;
                        }
                    } // end if
                } // end if
            } // end for j
        } // end for i
        ArrayList alresult = new ArrayList();
        alresult.add(new Double(bestpepscore));
        alresult.add(new Double(lpep));
        alresult.add(new Double(rpep));
        return alresult;
    }

//one peptide chooser
    public ArrayList computeBestPeptide4(int numBestConsidered) {
        // Scores a single peptide like computeBestPeptide3, but with the PEPTIDE1/PEPTIDE2
        // posteriors and the length distribution of PEPTIDE1; the result is [best score, left
        // bound, right bound].
        MyLogFunc mylogfunc = new MyLogFunc();
        ArrayList CSal = new ArrayList();
        int lengthprotein = gamma.length;
        int cs1index = -1;
        int cs2index = -1;
        int pepindex1 = -1;
        int pepindex2 = -1;
        int propep1index = -1;
        int propep2index = -1;
        int spindex = -1;
        for (int k = 0; k < lambda.labels.length; k++) {
            if (lambda.labels[k].equals("PC1-4")) {
                cs1index = k;
            }
            if (lambda.labels[k].equals("PC2-4")) {
                cs2index = k;
            } else if (lambda.labels[k].equals("PEPTIDE1")) {
                pepindex1 = k;
            } else if (lambda.labels[k].equals("PEPTIDE2")) {
                pepindex2 = k;
            } else if (lambda.labels[k].equals("CLEAV3")) {
                spindex = k;
            } else if (lambda.labels[k].equals("PROPEP1")) {
                propep1index = k;
            } else if (lambda.labels[k].equals("PROPEP2")) {
                propep2index = k;
            }
        } // end for k
        // get sp index first
        int spCleavIndex = -1;
        double spCleavScore = 0;
        for (int t = 0; t < lengthprotein; t++) {
            if (gamma[t][spindex] > spCleavScore) {
                spCleavScore = gamma[t][spindex];
                spCleavIndex = t;
            }
        }
        for (int t = 0; t < len_obseq; t++) {
            ArrayList al = new ArrayList(2);
            al.add(new Integer(t));
            al.add(new Double(Math.max(gamma[t][cs1index], gamma[t][cs2index])));
            CSal.add(al);
        }
// sorts the arraylist
        ListComparator comp = new ListComparator(1);
        Collections.sort(CSal, comp);
// to get the most probable cleavage sites: they will be the nodes of the graph
        ArrayList bestCSindexes = new ArrayList(numBestConsidered);
        for (int t = 0; t < numBestConsidered; t++) {
            ArrayList al = (ArrayList) CSal.get(t);
            bestCSindexes.add(al.get(0));
        }
        bestCSindexes.add(new Integer(spCleavIndex));
        bestCSindexes.add(new Integer(gamma.length - 1));
        Collections.sort(bestCSindexes);
        double bestpepscore = -10000;
        double lpep = -1;
        double rpep = -1;
        double bestcleavscore = -100000;
        double bestpeplengthscore = -100000;
        double bestpeptidescore = -100000;
        double cleavscore = -100000;
        double peplengthscore = -100000;
        double peptidescore = -100000;
        for (int i = 0; i < bestCSindexes.size() - 1; i++) {
            int sizei = (Integer) bestCSindexes.get(i);
            for (int j = i + 1; j < bestCSindexes.size(); j++) {
                int sizej = ((Integer) bestCSindexes.get(j)).intValue();
                if ((sizej - sizei) > 2) {
                    double score = -1000;
                    // to compute the peptide score
                    double moyenne = 0.0;
                    double count = 0.0;
                    // The peptide mean covers sizei+2 to sizej-5 only when the gap exceeds 6;
                    // otherwise the mean stays 0 and the score keeps -1000 before the cleavage and
                    // length terms.
                    if (sizej - sizei - 6 > 0) {
                        for (int r = sizei + 2; r < sizej - 4; r++) {
                            moyenne += mylogfunc.apply(Math.max(gamma[r][pepindex1], gamma[r][pepindex2]));
                            count++;
                        } // end for
                        moyenne /= count;
                        score = moyenne;
                    } // end if (peptide too small)
                    peptidescore = moyenne;
                    // to compute the CS score: careful with toleration to spCleav pb:
                    if (sizej != (lengthprotein - 1) && sizei != spCleavIndex) {
                        // For interior pairs, the cleavage score is the mean of both ends' logs of
                        // the larger cleavage posterior.
                        cleavscore = (0.5) * (mylogfunc.apply(Math.max(gamma[sizei][cs1index], gamma[sizei][cs2index]))
                                + mylogfunc.apply(Math.max(gamma[sizej][cs1index], gamma[sizej][cs2index])));
                    } else if (sizei == spCleavIndex) {
                        cleavscore = mylogfunc.apply(Math.max(gamma[sizej][cs1index], gamma[sizej][cs2index]));
                    } else if (sizej == lengthprotein - 1) {
                        cleavscore = mylogfunc.apply(Math.max(gamma[sizei][cs1index], gamma[sizei][cs2index]));
                    }
                    score += cleavscore;
                    // we compute the length score
                    double lengthsscore = mylogfunc.apply(1000 * lambda.pdfLengths[pepindex1][sizej - sizei - 1]);
                    score += lengthsscore;
                    peplengthscore = lengthsscore;
                    if (score > bestpepscore) {
                        bestpepscore = score;
                        bestpeptidescore = peptidescore;
                        bestcleavscore = cleavscore;
                        bestpeplengthscore = peplengthscore;
                        lpep = sizei + 2;
                        rpep = sizej - 1;
                    } // end if
                } // end if j-i > 2
            } // end for j
        } // end for i
        ArrayList alresult = new ArrayList();
        alresult.add(new Double(bestpepscore));
        alresult.add(new Double(lpep));
        alresult.add(new Double(rpep));
        return alresult;
    }

    /* Computes logObs[t][i]: the mean log emission probability of state i
     over the symbols observed at position t of obSeq (symbol 22 is skipped).
     */
    public void computeLogObs(ArrayList obSeq) {
        // The parameter shadows the obSeq field; the result goes into the logObs field, one row
        // per position and one column per state (lambda.a.length).
        MyLogFunc mylog = new MyLogFunc();
        logObs = new double[obSeq.size()][lambda.a.length];
        double bmoy = 0;
        int[] multiob = null;
        for (int t = 0; t < obSeq.size(); t++) {
            multiob = (int[]) obSeq.get(t);
            for (int i = 0; i < lambda.a.length; i++) {
                double somme = 0;
                bmoy = 0;
                // We average over the observed symbols
                for (int k = 0; k < multiob.length; k++) {
                    // symbol 22 is left out
                    if (multiob[k] != 22) {
                        // Averaging logs gives the log of the geometric mean of the symbols'
                        // emission probabilities.
                        bmoy += mylog.apply(lambda.b[i][multiob[k]]);
                        somme++;
                    }

                } // end k
                // a position of symbols 22 alone favours no state: its log is 0
                if (somme > 0) bmoy /= somme;
                logObs[t][i] = bmoy;
            } // end i
        } // end t

    } // end computeLogObs

    /* Computes logObsForMultipleSequences[r][t][i] for every sequence in obSeqs,
     from the multinomial emissions or, with continuous observations,
     from the Gaussian mixtures of the model in lambda.
     */
    public void computeLogObsForMultipleSequences() {
        MyLogFunc mylog = new MyLogFunc();
        logObsForMultipleSequences = new double[obSeqs.size()][][];
        // Matrix helper for inverting the covariances.
        Algebra alg = new Algebra();

        double[][][][] cov = null;
        double[][][] mus = null;
        DenseDoubleMatrix2D[][] invCovariances = null;
        DenseDoubleMatrix1D[][] muVectors = null;
// pre-compute the mean vectors and inverse covariance matrices of the GMM
        if (lambda.hasContinuousObs) {
            // Means and inverse covariances are built once per state and component, then reused
            // for every position of every sequence.
            mus = lambda.GaussianMu;
            cov = lambda.GaussianCova;
            invCovariances = new DenseDoubleMatrix2D[lambda.num_states][lambda.numGaussianMixtureComponents];
            muVectors = new DenseDoubleMatrix1D[lambda.num_states][lambda.numGaussianMixtureComponents];
            for (int i = 0; i < lambda.num_states; i++) {
                for (int j = 0; j < lambda.numGaussianMixtureComponents; j++) {
                    DenseDoubleMatrix2D covariances = new DenseDoubleMatrix2D(lambda.dimensionOfData, lambda.dimensionOfData);
                    DenseDoubleMatrix1D muVector = new DenseDoubleMatrix1D(lambda.dimensionOfData);
                    for (int k = 0; k < lambda.dimensionOfData; k++) {
                        // set muVector
                        muVector.setQuick(k, mus[i][j][k]);
                        // set covariances
                        for (int l = 0; l < lambda.dimensionOfData; l++) {
                            covariances.setQuick(k, l, cov[i][j][k][l]);
                        }
                        // The same vector object is assigned on each pass of k; it is complete
                        // once the loop ends.
                        muVectors[i][j] = muVector;
                    }
                    // Each covariance matrix is inverted once here, instead of once per
                    // observation.
                    invCovariances[i][j] = (DenseDoubleMatrix2D) alg.inverse(covariances);
                }
            }
        }

        double somme = 0;
        double bmoy = 0;
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            logObsForMultipleSequences[r] = new double[obseq.size()][lambda.a.length];
            for (int t = 0; t < obseq.size(); t++) {
                // Unlike computeLogObs, every symbol of the position counts, including 22.
                if (!lambda.hasContinuousObs) { // we only have multinomial distributions
                    int[] multiob = (int[]) obseq.get(t);
                    for (int i = 0; i < lambda.a.length; i++) {
                        somme = 0;
                        bmoy = 0;
                        // We average over all current aminoacids
                        for (int k = 0; k < multiob.length; k++) {
                            bmoy += mylog.apply(lambda.b[i][multiob[k]]);
                            somme++;
                        } // end k
                        // An empty symbol array divides 0 by 0 and gives NaN.
                        bmoy /= somme;
                        logObsForMultipleSequences[r][t][i] = bmoy;
                    } // end i
                } else if (lambda.hasContinuousObs) {
                    double[] multiob = (double[]) obseq.get(t);
                    DenseDoubleMatrix1D multidimensionalobs = new DenseDoubleMatrix1D(multiob.length);
                    for (int p = 0; p < multiob.length; p++) {
                        multidimensionalobs.setQuick(p, multiob[p]);
                    } // end for p
                    // we have to compute the GMM
                    for (int i = 0; i < lambda.a.length; i++) {
                        // Continuous observations use the log of the state's Gaussian mixture
                        // density at the observed vector.
                        logObsForMultipleSequences[r][t][i] = mylog.apply(computeGaussianMixtureProbability(multidimensionalobs, lambda.GaussianWeights[i], muVectors[i], invCovariances[i]));
                    }
                } // end if
            } // end t
        } // end r
    } // end computeLogObsForMultipleSequences



	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//
    // algos for multiple sequences																	//
	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//


	
	/*3D array of observation probabilities per sequence, observation and state*/
	public void computeProbaObsForMultipleSequences() { // discrete or continuous obs
		
		// The probability counterpart of computeLogObsForMultipleSequences, used by the fast
		// passes and the protein gene passes.
		this.probaObsForMultipleSequences=new double[this.obSeqs.size()][][];
		Algebra alg=new Algebra();
		
		double[][][][] cov=null;
		double[][][] mus=null;
		DenseDoubleMatrix2D[][] invCovariances=null;
		DenseDoubleMatrix1D[][] muVectors=null;
		
		if (this.lambda.hasContinuousObs) {
			mus=this.lambda.GaussianMu;
			cov=this.lambda.GaussianCova;
			invCovariances=new DenseDoubleMatrix2D[this.lambda.num_states][this.lambda.numGaussianMixtureComponents];
			muVectors=new DenseDoubleMatrix1D[this.lambda.num_states][this.lambda.numGaussianMixtureComponents];
			
			for (int i=0; i<this.lambda.num_states; i++) {
				//compute invcovariance for each component
				for (int j=0; j<this.lambda.numGaussianMixtureComponents; j++) {
					DenseDoubleMatrix2D covariances=new DenseDoubleMatrix2D(this.lambda.dimensionOfData,this.lambda.dimensionOfData);
					DenseDoubleMatrix1D muVector=new DenseDoubleMatrix1D(this.lambda.dimensionOfData);
					for (int k=0; k<this.lambda.dimensionOfData; k++){
						muVector.setQuick(k, mus[i][j][k]);
						for (int l=0; l<this.lambda.dimensionOfData; l++) {
							covariances.setQuick(k, l, cov[i][j][k][l]);
						}
						muVectors[i][j]=muVector;
					}
					invCovariances[i][j]=(DenseDoubleMatrix2D) alg.inverse(covariances);
				}
				
			}
		}
		double somme=0;
		double bmoy=0;
		for (int r=0; r<this.obSeqs.size(); r++) {
			ArrayList obseq=(ArrayList) this.obSeqs.get(r);
		
			this.probaObsForMultipleSequences[r]=new double[obseq.size()][this.lambda.a.length];
			
			
			for (int t=0; t<obseq.size(); t++) {
				if (!this.lambda.hasContinuousObs) {
					int multiob[]=(int[]) obseq.get(t);
				
					for (int i=0; i<this.lambda.a.length; i++) {
						somme=0;
						bmoy=0;
						
						// symbols 22 and 21 are left out of the average
						for (int k=0; k<multiob.length; k++) {
							// Symbols 22 and 21 are skipped in both the sum and the count.
							if (multiob[k]==22 || multiob[k]==21) {}
							else {
								bmoy+=this.lambda.b[i][multiob[k]];
								somme++;
							}
						}
						// a position of left-out symbols alone favours no state: its probability is 1
						bmoy=(somme>0) ? bmoy/somme : 1;
						this.probaObsForMultipleSequences[r][t][i]=bmoy;
					}
				} else if (this.lambda.hasContinuousObs) {
					double[] multiob=(double[]) obseq.get(t);
					DenseDoubleMatrix1D multidimensionalobs=new DenseDoubleMatrix1D(multiob.length);
					for (int p=0; p<multiob.length; p++) {
						multidimensionalobs.setQuick(p, multiob[p]);
					}
					for (int i=0; i<this.lambda.a.length; i++) {
						// Continuous observations store the mixture density itself, not its log.
						this.probaObsForMultipleSequences[r][t][i]=computeGaussianMixtureProbability(multidimensionalobs, lambda.GaussianWeights[i], muVectors[i], invCovariances[i]);
					}
				}
			}
		}
	}
	
	public void resetTotalLengthTo0() {
		this.lengthOfAllSequences=0;
	}
	
	
	public void computeLogObsForMultipleSequencesForProtGeneModels(){
		// Computes codon-level log emissions. A table from the 64 codons over dnasym to one-letter
		// amino acids is built with BioJava's GeneticCodes.translate; then, for each position t
		// from 2 on, the codon of positions t-2, t-1, t is read row by row, and each protein
		// state's log emission of the translated residue is averaged.
		MyLogFunc mylog=new MyLogFunc(); 
		this.logObsForMultipleSequencesForProtGeneModels=new double[this.obSeqs.size()][][][];
		// Maps each letter in aminoAcids to its index, the column used in the protein models' b.
		HashMap symbolsMap=new HashMap(aminoAcids.length);
		
		for (int i=0; i<this.aminoAcids.length; i++) {
			symbolsMap.put(this.aminoAcids[i], new Integer(i));
		}
		
		SymbolTokenization dnaParser=null;
		SymbolTokenization protParser=null;
		FiniteAlphabet protAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("PROTEIN-TERM");
		FiniteAlphabet dnaAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("DNA");
		SymbolList codon=null;
		SymbolList aminoacid=null;
		
		// Exceptions are only printed; a failure here leaves the parser null for the loops below.
		try {
			dnaParser= dnaAlph.getTokenization("token");
			protParser=protAlph.getTokenization("token");} 
		catch(BioException ex) { 
				ex.printStackTrace();}
		
		
		//translate every codon to its amino acid
		String[][][] codons=new String[dnasym.length][dnasym.length][dnasym.length];
		
		
		for (int i=0; i<this.dnasym.length; i++) {
			for (int j=0; j<this.dnasym.length;j++) {
				for (int k=0; k<this.dnasym.length; k++) {
					try {
						codon=new SimpleSymbolList(dnaParser, dnasym[i]+dnasym[j]+dnasym[k]);}
					catch(IllegalSymbolException ex){ ex.printStackTrace();} 
					
					try{
						aminoacid=GeneticCodes.translate(codon);}
					catch(IllegalAlphabetException ex) { 
						ex.printStackTrace();}
					
					// Stores the one-letter text of the translated codon.
					codons[i][j][k]=aminoacid.seqString();
				}
			}
		}
		
		for (int r=0; r<this.obSeqs.size(); r++) {
			int multiple=1;
			ArrayList obseq=(ArrayList) this.obSeqs.get(r);
		
			// Sized size-2, so a sequence needs at least 2 positions, or the size is negative.
			this.logObsForMultipleSequencesForProtGeneModels[r]=new double[obseq.size()-2][this.lambda.a.length][];
			for (int t=2; t<obseq.size(); t++) {
				
				if (multiple*1000==t) {
					System.out.println("bp "+t);
					multiple++;
				}
				//identify codon
				int[][] multioball=new int[3][];
				// Each position holds an int[] of nucleotide indices, one per row; entry k of the
				// three positions forms one codon.
				for (int k=0; k<3; k++) {
					multioball[k]=(int[]) obseq.get(t-2+k);
				}
				//identify amino acid and store probabilities of all protein models generating this protein
				double[][] logobsaverages=new double[this.lambda.a.length][];
				for (int i=0; i<this.lambda.a.length; i++) {
					logobsaverages[i]=new double[this.lambda.proteinModels[i].num_states];
					this.logObsForMultipleSequencesForProtGeneModels[r][t-2][i]=new double[this.lambda.proteinModels[i].num_states];
				}
				
				for (int k=0; k<multioball[2].length; k++) {
					String runningAminoacid=codons[multioball[0][k]][multioball[1][k]][multioball[2][k]];
					// A translated letter absent from aminoAcids makes get return null, and
					// intValue then throws.
					int aainteger=((Integer) symbolsMap.get(runningAminoacid)).intValue();
					
					for (int i=0; i<this.lambda.a.length; i++) {
						for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
							logobsaverages[i][j]+=mylog.apply(this.lambda.proteinModels[i].b[j][aainteger]);
						}
					}
				}
				for (int i=0; i<this.lambda.a.length; i++) {
					for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
						// Divides by the number of rows at position t, giving the mean log
						// emission.
						this.logObsForMultipleSequencesForProtGeneModels[r][t-2][i][j]=logobsaverages[i][j]/(new Integer(multioball[2].length)).doubleValue();
					}
				}
			}
		}
	}

	public void computeProbaObsForMultipleSequencesForProtGeneModels(){
		
		// The probability counterpart: averages the protein states' emission probabilities of the
		// translated residues, not their logs.
		this.probaObsForMultipleSequencesForProtGeneModels=new double[this.obSeqs.size()][][][];
		HashMap symbolsMap=new HashMap(aminoAcids.length);
		
		for (int i=0; i<this.aminoAcids.length; i++) {
			symbolsMap.put(this.aminoAcids[i], new Integer(i));
		}
		
		SymbolTokenization dnaParser=null;
		SymbolTokenization protParser=null;
		FiniteAlphabet protAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("PROTEIN-TERM");
		FiniteAlphabet dnaAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("DNA");
		SymbolList codon=null;
		SymbolList aminoacid=null;
		
		try {
			dnaParser= dnaAlph.getTokenization("token");
			protParser=protAlph.getTokenization("token");} 
		catch(BioException ex) { 
				ex.printStackTrace();}
		
		
		//translate every codon to its amino acid
		String[][][] codons=new String[dnasym.length][dnasym.length][dnasym.length];
		
		
		for (int i=0; i<this.dnasym.length; i++) {
			for (int j=0; j<this.dnasym.length;j++) {
				for (int k=0; k<this.dnasym.length; k++) {
					try {
						codon=new SimpleSymbolList(dnaParser, dnasym[i]+dnasym[j]+dnasym[k]);}
					catch(IllegalSymbolException ex){ ex.printStackTrace();} 
					
					try{
						aminoacid=GeneticCodes.translate(codon);}
					catch(IllegalAlphabetException ex) { 
						ex.printStackTrace();}
					
					codons[i][j][k]=aminoacid.seqString();
				}
			}
		}
		
		for (int r=0; r<this.obSeqs.size(); r++) {
			int multiple=1;
			ArrayList obseq=(ArrayList) this.obSeqs.get(r);
		
			this.probaObsForMultipleSequencesForProtGeneModels[r]=new double[obseq.size()-2][this.lambda.a.length][];
			for (int t=2; t<obseq.size(); t++) {
				
				if (multiple*1000==t) {
					System.out.println("bp "+t);
					multiple++;
				}
				//identify codon
				int[][] multioball=new int[3][];
				for (int k=0; k<3; k++) {
					multioball[k]=(int[]) obseq.get(t-2+k);
				}
				//identify amino acid and store probabilities of all protein models generating this protein
				double[][] probaobsaverages=new double[this.lambda.a.length][];
				for (int i=0; i<this.lambda.a.length; i++) {
					probaobsaverages[i]=new double[this.lambda.proteinModels[i].num_states];
					this.probaObsForMultipleSequencesForProtGeneModels[r][t-2][i]=new double[this.lambda.proteinModels[i].num_states];
				}
				
				for (int k=0; k<multioball[2].length; k++) {
					String runningAminoacid=codons[multioball[0][k]][multioball[1][k]][multioball[2][k]];
					int aainteger=((Integer) symbolsMap.get(runningAminoacid)).intValue();
					
					for (int i=0; i<this.lambda.a.length; i++) {
						for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
							probaobsaverages[i][j]+=this.lambda.proteinModels[i].b[j][aainteger];
						}
					}
				}
				for (int i=0; i<this.lambda.a.length; i++) {
					for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
						this.probaObsForMultipleSequencesForProtGeneModels[r][t-2][i][j]=probaobsaverages[i][j]/(new Integer(multioball[2].length)).doubleValue();
					}
				}
			}
		
		}
	}

	/*Computes forward, backward, gamma and ksi, then reestimates the model*/
	public double BaumWelchAlgoForMultipleSequences() {
		/*check if it was prepared*/
		if (!this.lambda.isReady) {System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT, USE PREPAREMODEL FUNCTION FROM CLASS HMMMODEL"); System.exit(1);}
		// Accumulators for expected transition counts, symbol counts and start counts, summed over
		// all sequences.
		double[][] newA= new double[this.lambda.num_states][this.lambda.num_states];
		double[][] newB= new double[this.lambda.num_states][this.lambda.num_symbols];
		double[] newPi= new double [this.lambda.num_states];
		
		// Forward, backward, posteriors and pair posteriors must run in this order, since each
		// reads the arrays the previous one filled.
		double overLikelihood=this.forwardAlgoForMultipleSequences();
		this.backwardAlgoForMultipleSequences();
		this.computeGammaForMultipleSequences();
		this.computeKsiForMultipleSequences();
		if (this.lambda.hasContinuousObs) {
			// Gaussian mixture parameters are re-estimated from the posteriors just computed,
			// before the transition update.
			this.reestimationGammaMixtureForMultipleSequences();
		}
	
		/*Normalisation*/
		double[] normA=new double[this.lambda.num_states];
		double[] normB=new double[this.lambda.num_states];
		for (int r=0;r<obSeqs.size(); r++) {
			ArrayList obseq=(ArrayList) this.obSeqs.get(r);
			for (int i=0; i<this.lambda.num_states; i++) {
				for (int t=0; t<(obseq.size()-1); t++) {
					normA[i]+=this.gammaForMultipleSequences[r][t][i];
				}
				
				if (!this.lambda.hasContinuousObs) {
					for (int t=0; t<obseq.size(); t++) {
						int multiob[]=(int[]) obseq.get(t);
						
						for (int s=0; s<multiob.length; s++) {
							// Each symbol of the position counts separately, so a position with
							// three symbols adds gamma three times.
							newB[i][((int[])obseq.get(t))[s]]+=this.gammaForMultipleSequences[r][t][i];
							normB[i]+=this.gammaForMultipleSequences[r][t][i];
						}
					}
				}
				// Start counts add gamma at position 0 over sequences; they are divided by the
				// sequence count below.
				newPi[i]+=this.gammaForMultipleSequences[r][0][i];
				
				for (int j=0; j<this.lambda.num_states; j++) {	
					for (int t=0; t<(obseq.size()-1); t++) {
						newA[i][j]+=this.ksiForMultipleSequences[r][t][i][j];	
					}
					
					
				}
			}
		}		
		for (int i=0; i<this.lambda.num_states; i++) {
			
			double sum=0.0;
			for (int j=0; j<this.lambda.num_states; j++) {
					// The new transition is expected transitions over expected departures; for
					// example, ksi sums of 3 over a departure total of 4 give 0.75.
					this.lambda.a[i][j]=newA[i][j]/normA[i];
				
				sum+=this.lambda.a[i][j];
			}
			
			
			if (!this.lambda.hasContinuousObs) {
				 sum=0.0;
				for (int j=0; j<this.lambda.num_symbols; j++) {
						// The new emission is the weighted symbol count over the total weight of
						// state i.
						this.lambda.b[i][j]=newB[i][j]/normB[i];
					sum+=this.lambda.b[i][j];
					
				}
			}
			
			
					// pi becomes the mean posterior at position 0 across sequences.
					this.lambda.pi[i]=newPi[i]/(new Double(this.obSeqs.size()));
					
					
		}
		
		return overLikelihood;
	}
	
	
	/*Computes log observations, forward, constrained backward, gamma and ksi, then reestimates the model*/
	public double BaumWelchAlgoForMultipleSequences(ArrayList constraints) {
		/*check if it was prepared*/
		
		if (!this.lambda.isReady) {System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT"); System.exit(1);}
		// Re-estimation with end constraints: backward uses the required final states, and only
		// the first symbol of each position counts toward emissions.
		double[][] newA= new double[this.lambda.num_states][this.lambda.num_states];
		double[][] newB= new double[this.lambda.num_states][this.lambda.num_symbols];
		double[] newPi= new double [this.lambda.num_states];
		
		
		// Log emissions are computed here, and forwardAlgoForMultipleSequences computes them
		// again.
		this.computeLogObsForMultipleSequences(); // computes and stores log of observations
		
		
		double overLikelihood=this.forwardAlgoForMultipleSequences();
		
		this.backwardAlgoForMultipleSequences(constraints);
		this.computeGammaForMultipleSequences();
		this.computeKsiForMultipleSequences();
	
		/*Normalisation*/
		double[] normA=new double[this.lambda.num_states];
		double[] normB=new double[this.lambda.num_states];
		for (int r=0;r<obSeqs.size(); r++) {
			ArrayList obseq=(ArrayList) this.obSeqs.get(r);
			for (int i=0; i<this.lambda.num_states; i++) {
				for (int t=0; t<(obseq.size()-1); t++) {
					normA[i]+=this.gammaForMultipleSequences[r][t][i];
				}
				for (int t=0; t<obseq.size(); t++) {
					// Only the first symbol of each position counts toward the emission estimate.
					newB[i][((int[])obseq.get(t))[0]]+=this.gammaForMultipleSequences[r][t][i];
				}
				newPi[i]+=this.gammaForMultipleSequences[r][0][i];
				for (int j=0; j<this.lambda.num_states; j++) {	
					for (int t=0; t<(obseq.size()-1); t++) {
						newA[i][j]+=this.ksiForMultipleSequences[r][t][i][j];	
					}
				}
			}
			for (int i=0; i<this.lambda.num_states; i++) {
				for (int t=0; t<obseq.size(); t++) {
					// normB adds each position's gamma once, matching one symbol per position.
					normB[i]+=this.gammaForMultipleSequences[r][t][i];
				}
			}
		}
		
		
		for (int i=0; i<this.lambda.num_states; i++) {
			
			double sum=0.0;
			for (int j=0; j<this.lambda.num_states; j++) {
				// NaN or zero denominators skip the update, leaving the previous value in place.
				if (!Double.isNaN(normA[i]) && !Double.isNaN(newA[i][j]) && !(normA[i]==0.0)){
					
				
					this.lambda.a[i][j]=newA[i][j]/normA[i];
					
				}
				sum+=this.lambda.a[i][j];
			}
			
			
			 sum=0.0;
			for (int j=0; j<this.lambda.num_symbols; j++) {
				if (!Double.isNaN(normB[i]) && !Double.isNaN(newB[i][j]) && !(normB[i]==0.0)){
					this.lambda.b[i][j]=newB[i][j]/normB[i];
				}
				sum+=this.lambda.b[i][j];
				
			}
					
		
			// pi is updated unless the accumulated start count is NaN.
			if (!Double.isNaN(newPi[i])) {
				this.lambda.pi[i]=newPi[i]/(new Double(this.obSeqs.size()));}

		}
	
		return overLikelihood;
	}
	
	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//
    // getters																		//
	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//

	public double[][] getLogObs() {
		return this.logObs;
	}
	
	public void reinitialiseAlgos() {
		// Prints a notice only; no state is reset.
		System.out.println("reinitialiseAlgos IS NOT IMPLEMENTED");
	}
	
	
	public double computeBICScore(double nullLogLikelihood) {
		// Counts free parameters d: (symbols - 1) per state, plus the non-zero start entries minus
		// 1, plus each row's non-zero transitions minus 1. Example with 2 states and 4 symbols: 6
		// + (2 - 1) + (2 - 1) + (2 - 1) = 9 when all entries are non-zero.
		double d=(new Double(this.lambda.num_symbols-1))*(new Double(this.lambda.num_states));
		double sum=0.0;

		for (int i=0; i<this.lambda.num_states; i++) {
			if (this.lambda.pi[i]!=0) {
				sum++;
				}
			}
		
		d=d+sum-1;
		double[] r=new double[this.lambda.num_states];
			
		for (int i=0; i<this.lambda.num_states; i++) {	
			sum=0.0;
			for (int j=0; j<this.lambda.num_states; j++) {	
				if (this.lambda.a[i][j]!=0) {
					sum++;
				}
			}
			r[i]=sum;
			d+=r[i]-1;
		}
		
		double numberSequences=new Double(this.obSeqs.size());
		// BIC = -2 times the log-likelihood gain over the null model, plus d times the log of the
		// number of sequences.
		double bic=-2*(this.obsSeqProbaForMultipleSequencesOverall-nullLogLikelihood)+d*Math.log(numberSequences);
		return bic;
	
	}
	public double computeBICScoreWithLinkedStates(double nullLogLikelihood, int numLinkedStates) {
		// Emission parameters are counted for the states left after removing numLinkedStates.
		double d=(new Double(this.lambda.num_symbols-1))*(new Double(this.lambda.num_states-numLinkedStates));
		double sum=0.0;

		for (int i=0; i<this.lambda.num_states; i++) {
			if (this.lambda.pi[i]!=0) {
				sum++;
				}
			}
		
		d=d+sum-1;
		double[] r=new double[this.lambda.num_states];
			
		for (int i=0; i<this.lambda.num_states; i++) {
			// Transition rows are counted only for states 0, 1 and those above numLinkedStates +
			// 1; for example, numLinkedStates = 3 skips states 2, 3 and 4.
			if ((i<2) || (i>(numLinkedStates+1))){// linked states otherwise counted once
				sum=0.0;
				for (int j=0; j<this.lambda.num_states; j++) {	
					if (this.lambda.a[i][j]!=0) {
						sum++;
					}
				}
			r[i]=sum;
			d+=r[i]-1;
			}
		}
		
		double numberSequences=new Double(this.obSeqs.size());
		double bic=-2*(this.obsSeqProbaForMultipleSequencesOverall-nullLogLikelihood)+d*Math.log(numberSequences);
		return bic;
	
	}
	public static double[][] randomizeMatrix(int n, int m, Random generator) { //n rows, m columns
		// Each entry is an independent uniform draw in [0, 1).
		double[][] mat=new double[n][m];
		for (int i=0; i<n; i++) {
			for (int j=0; j<m; j++) {
				mat[i][j]=generator.nextDouble();
			}
		}
		return mat;
	}
	
	public static double[] randomizeVector(int n, Random generator){
		double[] vec=new double[n];
		for (int i=0; i<n; i++) {
			vec[i]=generator.nextDouble();
		}
		return vec;
	}
	
	public static double[][] normaliseMatrix (double[][] mat){
		// Uses mat[0].length for every row, so rows must be at least that long; a row summing to 0
		// gives NaN.
		double[][] res=new double[mat.length][mat[0].length];
		
		double sum=0.0;
		for (int i=0; i< mat.length; i++) {
			sum=0.0;
			for (int j=0; j< mat[0].length; j++) {
				sum+=mat[i][j];
			}
			for (int j=0; j< mat[0].length; j++) {
				res[i][j]=mat[i][j]/sum;
			}
		}
		
		return res;
	}
	
	
	public static double[] normaliseVector (double[] vec){
		// Divides by the total; an all-zero vector gives NaN.
		double[] res=new double[vec.length];
		
		double sum=0.0;
		
		for (int j=0; j< vec.length; j++) {
			sum+=vec[j];
		}
		for (int j=0; j< vec.length; j++) {
			res[j]=vec[j]/sum;
		}

		return res;
	}

    
    public static double computeGaussianMixtureProbability(DoubleMatrix1D obs, double[] c, DoubleMatrix1D[] mu, DoubleMatrix2D[] invcov) {
	// Sums over components: weight times the multivariate normal density at obs, from the inverse
	// covariance. The covariance determinant is 1 / det(inverse), and the density is (2 pi)^(-d/2)
	// |cov|^(-1/2) exp(-0.5 x' inv x) with x = obs - mu. Example: d = 1, unit variance, obs = mu
	// gives 1/sqrt(2 pi), about 0.399.
	double res=0;
        double det;
	// Kept as a double so that dimension/2 is not truncated; for example, 3/2 gives 1.5.
	double dimension = obs.size();
        Algebra alg = new Algebra();
	for(int k=0; k<c.length; k++) {
	    // get inverse covariance matrix
	    DoubleMatrix2D currinvcov= invcov[k];
	    // determinant of covariance matrix
	    det = 1/alg.det(currinvcov);
	    DoubleMatrix1D centeredObs = new DenseDoubleMatrix1D(obs.size());
	    // subtract mu
	    for(int m=0; m<obs.size(); m++) {
		centeredObs.setQuick(m, obs.getQuick(m)-mu[k].getQuick(m));
	    }
	    // The quadratic form x' inv x comes from two Algebra.mult calls: matrix times vector, then
	    // a dot product.
	    res= res+ c[k]*(1/(Math.pow(2*Math.PI, (dimension/2))* Math.sqrt(det)))*
		Math.exp(-0.5*alg.mult(alg.mult(currinvcov, centeredObs),centeredObs));
	} 
	return res;
    }

    
    public void reestimationGammaMixtureForMultipleSequences() {
	// Re-estimates the mixture weights, means and covariances of every state from the component
	// responsibilities: component k's share of the density at each observation, times the state
	// posterior gamma.
	MyLogFunc mylog = new MyLogFunc();
	gammaMixtureForMultipleSequences= new double[obSeqs.size()][][][];
	Algebra alg = new Algebra();
	// compute inverse covariance matrices: they need to be repeatedly used:
	DenseDoubleMatrix2D[][] invCovariances = new DenseDoubleMatrix2D[lambda.num_states][lambda.numGaussianMixtureComponents];
      	double[][][][] cov = lambda.GaussianCova;
	for(int i=0; i<lambda.num_states; i++) {
	    for(int j=0; j<lambda.numGaussianMixtureComponents; j++) {
		DenseDoubleMatrix2D covMat = new DenseDoubleMatrix2D(lambda.dimensionOfData, lambda.dimensionOfData);
		for(int k=0; k<lambda.dimensionOfData; k++) {
		    for(int l=0; l<lambda.dimensionOfData; l++) {
			covMat.setQuick(k,l,cov[i][j][k][l]);
		    }
		}
		// Inverse covariances are built once and reused at every position.
		invCovariances[i][j] = (DenseDoubleMatrix2D)alg.inverse(covMat);
	    }
	}
	// compute means:
	DenseDoubleMatrix1D[][] mu = new DenseDoubleMatrix1D[lambda.num_states][lambda.numGaussianMixtureComponents];
	for(int i=0; i<lambda.num_states; i++) {
	    for(int j=0; j<lambda.numGaussianMixtureComponents; j++) {
		mu[i][j]=new DenseDoubleMatrix1D(lambda.dimensionOfData);
		for(int k=0; k<lambda.dimensionOfData; k++) {
		    mu[i][j].setQuick(k,lambda.GaussianMu[i][j][k]);
		}
	    }
	}	
	// define variables used in this loop:
	double[] c=new double[lambda.numGaussianMixtureComponents];
	double[] gamm = new double[lambda.numGaussianMixtureComponents];
	double[] sumdenomc = new double[lambda.num_states];
	double[][] sumnumc = new double[lambda.num_states][lambda.numGaussianMixtureComponents];
	DenseDoubleMatrix1D[][] sumnummu = new DenseDoubleMatrix1D[lambda.num_states][lambda.numGaussianMixtureComponents];
	DenseDoubleMatrix2D[][] sumnumcov = new DenseDoubleMatrix2D[lambda.num_states][lambda.numGaussianMixtureComponents];
	for(int i=0; i<lambda.num_states; i++) {
	    for(int j=0; j<lambda.numGaussianMixtureComponents; j++) {
		sumnummu[i][j]=new DenseDoubleMatrix1D(lambda.dimensionOfData); 
		sumnumcov[i][j] = new DenseDoubleMatrix2D(lambda.dimensionOfData, lambda.dimensionOfData);
            }
	}
/// loop over all sequences
        for (int r = 0; r < obSeqs.size(); r++) {	
	     	ArrayList obseq = (ArrayList)obSeqs.get(r);
	 	gammaMixtureForMultipleSequences[r]=new double[obseq.size()][lambda.num_states][lambda.numGaussianMixtureComponents]; 
		for(int t=0; t< obseq.size(); t++) {
		    double[] multiob = (double[])obseq.get(t);
		    // for each state: compute gamma
		    for(int j=0; j<lambda.num_states; j++) {
			// Component weights of state j.
			c=lambda.GaussianWeights[j];
			gamm = new double[c.length];
			double somme = 0;
			DenseDoubleMatrix1D centeredObs = new DenseDoubleMatrix1D(lambda.dimensionOfData);
			for(int k=0; k<c.length; k++) {
			    // get inverse covariance matrix
			    DoubleMatrix2D currinvcov= invCovariances[j][k];
			    // determinant of covariance matrix
			    double det = 1/alg.det(currinvcov);
			    // subtract mu
			    for(int m=0; m<lambda.dimensionOfData; m++) {
				centeredObs.setQuick(m, multiob[m]-mu[j][k].getQuick(m));
			    }
			    // Component density, as in computeGaussianMixtureProbability; dividing by 2.0
			    // keeps the exponent fractional.
			    gamm[k] = c[k]*(1/(Math.pow(2*Math.PI, (lambda.dimensionOfData/2.0)) * Math.sqrt(det)))*
				Math.exp(-0.5*alg.mult(alg.mult(currinvcov, centeredObs),centeredObs));
			    somme+=gamm[k];
			}
			for(int k=0; k<c.length; k++) {
			    // store
			    gammaMixtureForMultipleSequences[r][t][j][k] = Math.exp(mylog.apply(gamm[k]/somme)+
										    mylog.apply(gammaForMultipleSequences[r][t][j]));
			    // Each responsibility adds to the state total, to the component total and,
			    // weighted by the observation, to the mean sum.
			    sumdenomc[j] +=gammaMixtureForMultipleSequences[r][t][j][k];
			    sumnumc[j][k] +=gammaMixtureForMultipleSequences[r][t][j][k];
			    for(int w=0; w< lambda.dimensionOfData; w++) {
				double dummy=(sumnummu[j][k].getQuick(w))+
				    (gammaMixtureForMultipleSequences[r][t][j][k]*(multiob[w]));
				sumnummu[j][k].setQuick(w,dummy);
			    }
			    // compute MX*MX' matrix
			    for(int m=0; m<lambda.dimensionOfData; m++) {
				centeredObs.setQuick(m, multiob[m]-mu[j][k].getQuick(m));
			    }
			    // The outer product of the observation centred on the old mean gives that
			    // observation's covariance contribution.
			    DenseDoubleMatrix2D covar = (DenseDoubleMatrix2D)alg.multOuter(centeredObs,centeredObs, null);
			    // Diagnostic print when a diagonal entry of the contribution falls below 1e-20.
			    if(covar.getQuick(0,0)<1e-20 || (lambda.dimensionOfData>1 && covar.getQuick(1,1)<1e-20)) {
				System.out.println("VERY SMALL NUMBERS mus");
				for(int m=0; m<lambda.dimensionOfData; m++) {
				    System.out.println("t="+t+" j="+j+" k="+k+" m="+m+" "+multiob[m]+" "+mu[j][k].getQuick(m));
				    System.out.println("corresponding gamma t="+t+" j="+j+" k="+k+" "+gammaMixtureForMultipleSequences[r][t][j][k]+
						       " somme="+somme);
				}
				
			    }
			    // Sumnumcov  is MxM matrix.
			    for(int p=0; p<sumnumcov[j][k].rows(); p++) {
				for(int q=0; q<sumnumcov[j][k].columns(); q++) {
				    double dummy = (sumnumcov[j][k].getQuick(p,q))+
					(covar.getQuick(p,q) * gammaMixtureForMultipleSequences[r][t][j][k]);
				    sumnumcov[j][k].setQuick(p,q, dummy);
				}
			    }
			}
		    }
		}
	}
	////////// update 	
	for(int j=0; j<lambda.num_states; j++) {
	    for(int k=0; k<lambda.numGaussianMixtureComponents; k++) {
		// The new weight is the component's responsibility total over the state's total.
		lambda.GaussianWeights[j][k]=sumnumc[j][k]/sumdenomc[j];
		for(int l=0; l<lambda.dimensionOfData; l++) {
		    // The new mean is the responsibility-weighted sum of observations over the component
		    // total.
		    lambda.GaussianMu[j][k][l] = (sumnummu[j][k].getQuick(l)/sumnumc[j][k]);
		    for (int s=0; s<lambda.dimensionOfData; s++) {
			// The new covariance is the responsibility-weighted sum of outer products around the
			// old means, over the component total.
			lambda.GaussianCova[j][k][l][s]=sumnumcov[j][k].getQuick(l,s)/sumnumc[j][k];
		    }
		}
	    }
	}
    }
    
    public static void printOut2DArray(double[][] mat) {
	// Prints each row with column indices, using the first row's length for every row.
	System.out.println("Printing 2D array");
	for(int i=0; i<mat.length; i++) {
	    System.out.print(i+"\t");
	    for(int j=0; j<mat[0].length; j++) {
		System.out.print(j+":"+mat[i][j]+"\t");
	    }	
	    System.out.println();
	}
    }
    public static void printOut2DMatrix(DoubleMatrix2D mat) {
	System.out.println("Printing 2D matrix");
	for(int i=0; i<mat.rows(); i++) {
	    System.out.print(i+"\t");
	    for(int j=0; j<mat.columns(); j++) {
		System.out.print(j+":"+mat.getQuick(i,j)+"\t");
	    }	
	    System.out.println();
	}
    }
    public static void printOut1DMatrix(DoubleMatrix1D mat) {
	System.out.println("Printing 1D matrix");
	for(int i=0; i<mat.size(); i++) {
	    System.out.print(i+":"+mat.getQuick(i)+"\t");	
	    System.out.println();
	}
    }
    
    /**
     * Samples a hidden state path and Gaussian observations. The returned array holds the
     * observation vectors (double[]) in element 0 and the states (Integer) in element 1.
     */
    public static ArrayList[] generateHMMContinuousSample(int sizeSequence,
							  double[] pi, 
							  double[][] transitionMat, 
							  double[][] weightvec, 
							  double[][][] mus, 
							  double[][][] sigmas,
							  RandomEngine twister) {
	
	ArrayList[] result=new ArrayList[2];
	ArrayList observations=new ArrayList();
	ArrayList hiddenstates = new ArrayList();
	int numstates= transitionMat.length;
	int numMixture= weightvec[0].length;
	int dimension=mus[0][0].length;
	int sequOfStates[]=new int[sizeSequence];
	double[] initialIntervalPoints=new double[numstates];
	double[][] transitionIntervalPoints=new double[numstates][numstates];
	double[][] weightIntervalPoints=new double[numstates][numMixture];
	// initialIntervalPoints[j] is the sum of pi[0..j-1], the left end of state j's interval.
	initialIntervalPoints[0]=0.0;
	if (numstates>=1) {
	    for(int j=1; j<numstates; j++) {
		initialIntervalPoints[j]=initialIntervalPoints[j-1]+pi[j-1];
	    }
	}
	for (int i=0; i<numstates; i++) {
	    transitionIntervalPoints[i][0]=0.0;
	    if (numstates>=1) {
		for(int j=1; j<numstates; j++) {
		    transitionIntervalPoints[i][j]=transitionIntervalPoints[i][j-1]+transitionMat[i][j-1];
		}
	    }
	}
	
	for (int i=0; i<numstates; i++) {
	    weightIntervalPoints[i][0]=0.0;
            if (numMixture>=1) {
		for(int j=1; j<numMixture; j++) {
		    weightIntervalPoints[i][j]=weightIntervalPoints[i][j-1]+weightvec[i][j-1];
		}
	    }
	}

	// Uniform draws in (0, 1) from the given engine pick states, transitions and mixture
	// components.
	Uniform stateGenerator = new Uniform(0,1.0,twister);

	// GENERATE SEQUENCE OF HIDDEN STATES
	// first, generate initial state
	double raw=stateGenerator.nextDouble();
	int state=0;
	// Defaults to the last state and switches to j when raw falls in (points[j], points[j+1]].
	// Example: pi = 0.2, 0.5, 0.3 gives points 0, 0.2, 0.7; raw 0.5 picks state 1, raw 0.9 keeps
	// state 2, raw 0.1 picks state 0.
	sequOfStates[0]=numstates-1;
	for(int j=0; j<((numstates)-1); j++) {
	    if(raw>initialIntervalPoints[j] && raw<=initialIntervalPoints[j+1]) {
		sequOfStates[0]=j;
	    }
	}
	for(int t=1; t<sizeSequence; t++) {
	    raw=stateGenerator.nextDouble();
	    // Each next state is drawn from the previous state's transition row in the same way.
	    state=sequOfStates[t-1];
	    sequOfStates[t]=numstates-1;
	    for(int j=0; j<((numstates)-1); j++) {
		if(raw>transitionIntervalPoints[state][j] && raw<=transitionIntervalPoints[state][j+1]) {
		    sequOfStates[t]=j;
		}
	    }
	}

	// GENERATE OBSERVATIONS FROM EACH STATE
	Normal gaussianGenerator=null;
	double covariance=0;
        double[] means=new double[dimension];
	for(int t=0; t<sizeSequence; t++) {
	    int currentState=sequOfStates[t];
	    double[] obsdat = new double[dimension];
	    // The mixture component is picked from the state's weight row in the same way, with the
	    // last component as default.
	    int mixtureChosen=numMixture-1;
	    double rawweight=stateGenerator.nextDouble();
	    for(int j=0; j<((numMixture)-1); j++) {
		if(rawweight>weightIntervalPoints[currentState][j] && 
		   rawweight<=weightIntervalPoints[currentState][j+1]) {
		    mixtureChosen=j;
		}
	    }
	    double dummy=1.0;
	    for(int k=0; k<dimension; k++) {	 
		// Each dimension is drawn independently with the component's mean and standard deviation,
		// so the covariance is diagonal.
		gaussianGenerator = new Normal(mus[currentState][mixtureChosen][k], sigmas[currentState][mixtureChosen][k],twister);
		double number=gaussianGenerator.nextDouble();
		obsdat[k]=number;
		dummy *=(obsdat[k]-mus[currentState][mixtureChosen][k]);
		means[k]+=(obsdat[k]-mus[currentState][mixtureChosen][k]);
	    }
	    covariance +=dummy;
	    observations.add(obsdat);
	    hiddenstates.add(new Integer(currentState));
       	}
	result[0]=observations;
	result[1]=hiddenstates;
	return result;
    }
    
    public static void resetAminoAcidList(String[] newaa) {
	// Replaces the shared static list; the codon methods build their letter-to-index maps from it,
	// so the change affects every instance.
	aminoAcids=new String[newaa.length];
	for(int i=0; i<aminoAcids.length; i++) {
	    aminoAcids[i]=newaa[i];
	}
    }
}
