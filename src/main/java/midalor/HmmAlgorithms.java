package midalor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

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
    private double[][] cumulLengthProbas;
    private int[][] durations;// for semi-markov
    public int[] minLength;// min lengths of each state
    public int[] maxLength;// max length of each state
    

	// The model
  	public Model lambda;

    // ============ Decoding ===========

    // Forward procedure
    private double[][] alpha;
    public double[][][] alphaForMultipleSequences;
    
    private double[][] alphaBar;

    public double[][][] alphaBarForMultipleSequences;
    
    
    // Backward procedure
    private double[][] beta;
    public double[][][] betaForMultipleSequences;
    

    // Decoding: forward + backward
    public double[][] gamma;
    
    
    public double[][][] gammaForMultipleSequences;
    
    // for mixture model
    public double[][][][] gammaMixtureForMultipleSequences;
  

    // probability of obs seq (emission by the model, aka likelihood)
    private double obsSeqProba;

    public double[] obsSeqProbaForMultipleSequences;
    
    public double obsSeqProbaForMultipleSequencesOverall;
    

    // joint "double state" probabilities, indexed by time and pair of states
    private double[][][] ksi;
    
    
    
    public double[][][][] ksiForMultipleSequences;

    // Used for viterbi algorithm
    private double[][] delta;
    
    
    public double[][][] deltaForMultipleSequences;

    public double[][] decodVar;
    
    public double[][][] decodVarForMultipleSequences;
    

    // Used for viterbi algorithm
    private int[][] psi;
    public int[][][] psiForMultipleSequences;
    public ArrayList[][][][][] psiForMultipleSequencesForProtGeneModels;

    // Used for viterbi algorithm
    // The single best path for the observed sequence
    public int[] qstar;
    public int[][] qstarForMultipleSequences;
    public ArrayList[][] qstarForMultipleSequencesForProtGeneModels;
    

    // scaling variables
    private double[] scaleFactor;
    
    public double[][] scaleFactorForMultipleSequences;
    

    private double[] scaleFactorBar;
    public double[][] scaleFactorBarForMultipleSequences;
    

    // length of observed sequence
    public int len_obseq = 0;

    // a sample of observations
    public ArrayList obSeq;
    
    
    public ArrayList obSeqs;
    

    // name of the model file
    private transient String file_name = null;
    
    public double[][][][][] alphaForMultipleSequencesForProtGeneModels;
    public double[][][][][] betaForMultipleSequencesForProtGeneModels;
    public double[][][][][] gammaForMultipleSequencesForProtGeneModels;
    
    // hmm's parameters
    public double[][] a;
    public double[][] b;
    public double[] pi;

    public double[][] logA;
    public double[] logPi;

    public double[][] logObs;
    
    public double[][][] logObsForMultipleSequences;

    public double[][][] probaObsForMultipleSequences;
    
    public double[][][][] logObsForMultipleSequencesForProtGeneModels;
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
	public int lengthOfAllSequences;
	

    // ========== Construction =======


    // empty instance
    public HmmAlgorithms() {
    }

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
        this.lambda.num_states = model.getNumStates();
    }

    // initialise the hmm by randomising the model's parameters
      public HmmAlgorithms(boolean hasContinuousObs, int numStates, int numSymbols, int dimensionOfData, int numGaussianMixtureComponents) {
    
       Model model = new Model();
       model.hasContinuousObs = hasContinuousObs;
        Random generator = new Random();
        model.a = normaliseMatrix( randomizeMatrix(numStates, numStates, generator));// rand() as weight for transition
        model.b = normaliseMatrix(randomizeMatrix(numStates, numSymbols, generator));
        model.pi = normaliseVector(randomizeVector(numStates, generator));
        // for mixture probabilities
        model.numGaussianMixtureComponents = numGaussianMixtureComponents;
        // initialise the mixture variables
        model.dimensionOfData = dimensionOfData;
        model.GaussianWeights = normaliseMatrix(randomizeMatrix(numStates, numGaussianMixtureComponents, generator));
        model.GaussianMu = new double[numStates][numGaussianMixtureComponents][dimensionOfData];
        model.GaussianCova = new double[numStates][numGaussianMixtureComponents][dimensionOfData][dimensionOfData];

        model.num_states = numStates;
        this.lambda = model;

        this.consmu = model.getStatesConservationMu();
        this.conssigma = model.getStatesConservationSigma();
        this.stateConservations = model.getStatesConservation();
    }
    
	
	  public HmmAlgorithms(Model model, ArrayList obseq, boolean conservationMode, boolean hasInhomogeneousLengths) {
		  	this.conservationMode = conservationMode;
	        this.lambda = model;
	        this.lambda.hasInhomogeneousLengths = hasInhomogeneousLengths;
	        this.hasInhomogeneousLengths = hasInhomogeneousLengths;
	        this.a = model.getA();
	        this.b = model.getB();
	        this.pi = model.getPi();

	        this.obSeq = obseq;
	        this.len_obseq = obseq.size();

	        this.logA = model.getLogA();
	        this.logPi = model.getLogPi();
	        

	        computeLogObs(obSeq);

	        this.consmu = model.getStatesConservationMu();
	        this.conssigma = model.getStatesConservationSigma();
	        this.stateConservations = model.getStatesConservation();

	        // for basic decoding
	        this.alpha = new double[len_obseq][getNumStates()];
	        this.alphaBar = new double[len_obseq][getNumStates()];
	        this.beta = new double[len_obseq][getNumStates()];
	        this.gamma = new double[len_obseq][getNumStates()];
	        this.ksi = new double[len_obseq - 1][getNumStates()][getNumStates()];

	        // for the Viterbi algorithm
	        this.delta = new double[len_obseq][getNumStates()];
	        this.psi = new int[len_obseq][getNumStates()];
	        this.qstar = new int[len_obseq];

	        if(this.lambda.hasInhomogeneousLengths) {
				this.cumulLengthProbas = Util.normaliseMatrix(model.getLengthProbs());
	        }
	        this.lambda.num_states = model.getNumStates();
	    }
   
   
    // =============== Viterbi Algorithm =======================
    
   public void myComputeLogDelta(int t, int i) {
	   
	   MyLogFunc myLog = new MyLogFunc();
	   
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
			delta[t][i] = max + logObs[t][i];
			psi[t][i] = index;

		} 

		else {
			delta[0][i] += logPi[i] + logObs[0][i];
			psi[0][i] = 0;
		}

	}
   
   
   public double myLogViterbiAlgorithm() {

		if (!lambda.isReady) {
			System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
			System.exit(1);
		}

		delta = new double[len_obseq][getNumStates()];
		psi = new int[len_obseq][getNumStates()];
		qstar = new int[len_obseq];

		
		
		for (int t = 0; t < obSeq.size(); t++) {
			for (int s = 0; s < getNumStates(); s++)
				myComputeLogDelta(t, s);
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
   
   
   // =============== Semi-Markov Viterbi Algorithm =================
   public void myComputeSemiDelta(int t, int i) {
		boolean isInhomogeneous = false;

		Model model = lambda;

		// label indices of the membrane-related states
		int indexTrans = -1;
		int indexhydroSP = -1;
		int indexAnchor = -1;
		for (int r = 0; r < model.getNumStates(); r++) {
			if ("transmembrane".equals(model.labels[r]))
				indexTrans = r;
			else if ("hydro".equals(model.labels[r]))
				indexhydroSP = r;
			else if ("signal-anchor (type 2 transmem)".equals(model.labels[r]))
				indexAnchor = r;
		}


		MyLogFunc myLog = new MyLogFunc();
		
		if (t > 0) {
			double tmp = 0;
			double max = -1E17;
			int duration = 0;
			int index = 0;
			double[][] normalisedA = new double[getNumStates()][getNumStates()];
			
			
			

			int k;
			for (int j = 0; j < lambda.condA[i].length; j++) {
				k = lambda.condA[i][j];

				isInhomogeneous = lambda.getHasInhomLengths()[k];
				if (k != i) {

					if (isInhomogeneous) {
						if (cumulLengthProbas[k][durations[t - 1][k]] > 0.99)
							normalisedA[k][i] = 1e-99;
						else
							normalisedA[k][i] = (1 - (1 - cumulLengthProbas[k][durations[t - 1][k]]) / (1 - cumulLengthProbas[k][durations[t - 1][k] - 1])) * (lambda.getA(k, i) / (1 - lambda.getA(k, k)));
					} 
					
					else 
					{
						normalisedA[k][i] = lambda.getA(k, i);
					}


					tmp = delta[t - 1][k] + myLog.apply(normalisedA[k][i]);
					if (tmp > max) {
						max = tmp;
						index = k;
						duration = 1;
					}
				} 
				
				else if (k == i) {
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
				delta[t][i] = max + logObs[t][i];
				psi[t][i] = index;
				durations[t][i] = duration;

			}

		} else if (t == 0) {
			delta[0][i] = logPi[i] + logObs[0][i];
			psi[0][i] = 0;
			durations[0][i] = 1;
		}

	}

	public double myLogSemiViterbi() {

		durations = new int[getLenObSeq()][getNumStates()];

		for (int t = 0; t < obSeq.size(); t++) {
			for (int s = 0; s < getNumStates(); s++) {
				myComputeSemiDelta(t, s);
			}
		}

		

	double temp = 0;
		double max;
		max = delta[len_obseq - 1][0];
		qstar[len_obseq - 1] = 0;
		for (int s = 1; s < getNumStates(); s++) {
			if (lambda.getHasInhomLengths()[s]) {
				double proba = 0;
				if (cumulLengthProbas[s][durations[len_obseq - 1][s]] > 0.99)
					proba = 1e-99;
				else
					proba = 1 - (1 - cumulLengthProbas[s][durations[len_obseq - 1][s] + 1]) / (1 - cumulLengthProbas[s][durations[len_obseq - 1][s]]);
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

public void myComputeConsDelta(int t, int i) {
	
	 MyLogFunc myLog = new MyLogFunc();
	 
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
			delta[t][i] = max + logObs[t][i] + consObsLogScores[t][i];
			psi[t][i] = index;

		} 

		else {
			delta[0][i] += logPi[i] + logObs[0][i] + consObsLogScores[t][i];
			psi[0][i] = 0;
		}

	}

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
				temp = delta[len_obseq - 1][s] + Math.log(1 - (1 - cumulLengthProbas[s][durations[len_obseq - 1][s] + 1]) / (1 - cumulLengthProbas[s][durations[len_obseq - 1][s]]));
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

	public void myComputeSemiConsDelta(int t, int i) {
		boolean isInhomogeneous = false;

		Model model = lambda;
		
		MyLogFunc myLog = new MyLogFunc();

		if (t > 0) {
			double tmp = 0;
			double max = -1E17;
			int duration = 0;
			int index = 0;
			double[][] normalisedA = new double[getNumStates()][getNumStates()];

			int k;
			for (int j = 0; j < lambda.condA[i].length; j++) {
				k = lambda.condA[i][j];
				isInhomogeneous = lambda.getHasInhomLengths()[k];
				if (k != i) {
					if (isInhomogeneous) {
						normalisedA[k][i] = 1 - (1 - cumulLengthProbas[k][durations[t - 1][k] + 1]) / (1 - cumulLengthProbas[k][durations[t - 1][k]]);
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
						normalisedA[i][i] = (1 - cumulLengthProbas[i][durations[t - 1][i] + 1]) / (1 - cumulLengthProbas[i][durations[t - 1][i]]);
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
				delta[t][i] = max + logObs[t][i] + consObsLogScores[t][i];
				psi[t][i] = index;
				durations[t][i] = duration;

			}

		} else if (t == 0) {
			delta[0][i] = logPi[i] + logObs[0][i] + consObsLogScores[0][i];
			psi[0][i] = 0;
			durations[0][i] = 1;
		}

	}
}
