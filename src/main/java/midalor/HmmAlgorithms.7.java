package midalor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class HmmAlgorithms implements Serializable {
    private static Random rand = new Random();
    // Model definition: lambda = (a,b,pi)
    public Model lambda;
    // Forward pass, scaled
    private double alpha[][];
    public double alphaForMultipleSequences[][][];
    // Backward pass, scaled
    private double beta[][];
    public double betaForMultipleSequences[][][];
    // gamma_t(i)
    public double gamma[][];
    public double gammaForMultipleSequences[][][];
    // P (O | lambda)
    private double obsSeqProba;
    // ksi_t(i,j)
    private double ksi[][][];
    public double ksiForMultipleSequences[][][][];
    // decoding (Viterbi algorithm)
    private double delta[][];
    private int psi[][];
    public int qstar[];
    // Length of an observation sequence
    public int len_obseq = 0;
    // for scaling
    private double scaleFactor[];
    // observation sequence. SINGLE SEQUENCE
    public ArrayList obSeq;
    // observation sequences. MULTIPLE SEQUENCES
    public ArrayList obSeqs;
    // GENE_ALPHA,BETA,GAMMA
    public double alphaForMultipleSequencesForProtGeneModels[][][][][];
    public double betaForMultipleSequencesForProtGeneModels[][][][][];
    public double gammaForMultipleSequencesForProtGeneModels[][][][][];
    public double a[][], pi[];
    public double logObs[][];
    public double logObsForMultipleSequences[][][];

    public double stateConservations[][];
    private double consObs[];
    private double consObsLogScores[][];
    public double totalconservation;
	public boolean conservationMode;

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
                double max = -1E10;
                String beststate = "";
                String bestgenestate = "";
                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            // on ties the later state wins
                            if (max <= gammaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = new StringBuffer(String.valueOf(lambda.labels[j])).append(" ").append(p).append(" ").append(lambda.proteinModels[j].labels[l]).toString();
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


    public void forwardAlgoCons() {
        double sum;
        Model model = lambda;
        MyLogFunc mylog = new MyLogFunc();
        scaleFactor = new double[obSeq.size()];
        //alpha init
        for (int j = 0; j < getNumStates(); j++) {
            alpha[0][j] = pi[j] * Math.exp(1 * getLogObs()[0][j] + 0.25 * getConsObsLogScores()[0][j]);
            scaleFactor[0] += alpha[0][j];
        }
        for (int j = 0; j < getNumStates(); j++) {
            // rescaling
            alpha[0][j] = alpha[0][j] / scaleFactor[0];
        }
        // induction over the inner positions, using only the allowed transitions in condA
        for (int t = 1; t < (obSeq.size() - 1); t++) {
            sum = 0.0;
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
            alpha[obSeq.size() - 1][j] = alpha[obSeq.size() - 1][j] * (Math.exp(1 * getLogObs()[obSeq.size() - 1][j] + getConsObsLogScores()[obSeq.size() - 1][j]));
            scaleFactor[obSeq.size() - 1] += alpha[obSeq.size() - 1][j];
        }
        for (int j = 0; j < getNumStates(); j++) {
            alpha[obSeq.size() - 1][j] = alpha[obSeq.size() - 1][j] / scaleFactor[obSeq.size() - 1];
        }
        obsSeqProba = 0.0f;
        for (int t = 0; t < obSeq.size(); t++) {
            obsSeqProba += Math.log(scaleFactor[t]);
        }
    }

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

    public void computeKsiForMultipleSequences() {

        ksiForMultipleSequences = new double[obSeqs.size()][][][];
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            ksiForMultipleSequences[r] = new double[obseq.size()][lambda.getNumStates()][lambda.getNumStates()];
            for (int t = 0; t < obseq.size() - 1; t++) {
                double sum = 0.0f;
                for (int i = 0; i < getNumStates(); i++) {
                    for (int j = 0; j < getNumStates(); j++) {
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

    private double sumGamma(int t, int i) {
        double sum = 0.0F;
        for (int s = 0; s < t; s++)
            sum += gamma[s][i];
        return sum;
    } //sumGamma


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

    public void loadHmm(String file) {
        loadHmm(file, 1, true);
    }

    public void loadHmm(String file, boolean bXml) {
        loadHmm(file, 1, bXml);
    }

    public void loadHmm(String file, int lobseq) {
        loadHmm(file, lobseq, true);
    }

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

    public void loadHmmAscii(String file, int lobseq) {
        lambda.loadSemiModelAscii(file);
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

    public void loadHmmXml(String file) {
        loadHmmXml(file, 1);
    }

    public void loadHmmXml(String file, int lobseq) {
        lambda.loadModelXml(file);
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

    public void initializeSemiModel(boolean bRandomize) {
        lambda.setProbability(bRandomize);
    }

    public void setModel(Model mod) {
        lambda = mod;
    }

    public void setObseqs(ArrayList obseqs) {
        obSeqs = obseqs;
    }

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

    public int getObSeq(int t, int k) {
        int[] ali = (int[]) obSeq.get(t);
        return ali[k];
    }

    public ArrayList getObSeq() {
        return obSeq;
    }

    // It generates a sequence with the model
    public int[] generateSeq() {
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
        consObsLogScores = new double[consObs.length][getNumStates()];
        double lenpdf = stateConservations[0].length;
        for (int t = 0; t < consObs.length; t++) {
            double sum = 0.0;
            for (int i = 0; i < getNumStates(); i++) {
                // bin of the conservation value in the state's conservation distribution
                int index = new Double(Math.floor(lenpdf * Math.ceil(consObs[t] * 1000) / 1000)).intValue() - 1;
                if (index < 0) {
                    index = 0;
                }
                if (lambda.getHasConsIndex()[i]) {
                    consObsLogScores[t][i] = stateConservations[i][index];
                }
                sum += consObsLogScores[t][i];
            }
            for (int i = 0; i < getNumStates(); i++) {
                consObsLogScores[t][i] = Math.log(consObsLogScores[t][i] / sum);
            }
        }
        double ratio = new Double(lambda.num_states) / new Double(lambda.num_symbols);
        if (conservationMode) {
            // weight the conservation scores into the emission log-scores
            for (int t = 0; t < logObs.length; t++) {
                double sum = 0.0;
                for (int j = 0; j < logObs[0].length; j++) {
                    logObs[t][j] = logObs[t][j] + 0.25 * consObsLogScores[t][j];
                    sum += Math.exp(logObs[t][j]);
                }
            }
        }
    }

    public void computeTotalConservation() {
        totalconservation = 0.0;
        for (int t = 0; t < consObs.length; t++) {
            totalconservation += 5 + consObs[t];
        }
    }

    public double[][] getConsObsLogScores() {
        return consObsLogScores;
    }

public double computeCompositionScore() {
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
       ArrayList CSal=new ArrayList();
       double lengthprotein=gamma.length;
       int csindex=-1,pepindex=-1,propepindex=-1,spindex=-1;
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
       for(int t=0;t<numBestConsidered;t++){
        ArrayList al=(ArrayList)CSal.get(t);
        bestCSindexes.add((Integer)al.get(0));
       }
       bestCSindexes.add(new Integer(spCleavIndex));
       Collections.sort(bestCSindexes);
       double bestpepscore=0.f,bestpropepscore=0.f,lpep=-1,rpep=-1,lpropep=-1,rpropep=-1;
       for(int i=0;i<bestCSindexes.size()-1;i++){
           int sizei=(Integer)bestCSindexes.get(i);
           for(int j=i+1;j<bestCSindexes.size();j++){
               int sizej=(Integer)bestCSindexes.get(j);
            if(sizej-sizei>1){
                   double pepscore=0.f;
                   double propepscore=0.f;
                    for(int k=sizei+1;k<sizej;k++){
                         pepscore+=Math.log(gamma[k][pepindex]);
                         propepscore+=Math.log(gamma[k][propepindex]);
                   }
                   double len=(double)(sizej-sizei-1);
                   pepscore/=len;
                   propepscore/=len;
                   double csscore=0.f;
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
    }
}
