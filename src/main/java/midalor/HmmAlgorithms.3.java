package midalor;

import java.io.Serializable;
import java.util.ArrayList;

/** The class to implement algorithms for analysing a HMM model given a sequence of observations:
 *
 * <p> Methods which correspond to:
 * <p> Viterbi algorithm for the protein gene models = viterbiGlobalForProtGeneModels2 and viterbiGlobalForProtGeneModels3
 * <p> Optimal Accuracy decoding = optimalAccuracyDecoding and optimalAccuracyDecodingForMultipleSequences
 */
public class HmmAlgorithms implements Serializable
{
    /** the model on which we work*/
    public Model lambda;

    /** stores, for each time t in the current model, the a posteriori probabilities to
        be in any state i : gamma[t][i] is in fact P(q_t=i|O,lambda).
        <DT>Variable:</DT>
        <DD>gamma[t][i] = P(q_t=i|O,lambda)</DD>
    */
    public double[][] gamma;

    // *****************
    // *********** NEEDED IF WE USE MULTIPLE SEQUENCES
    // *****************
    /** stores, if we use multiple sequences to estimate the model, for each time t in each sequence and for the model, the a posteriori probabilities to
        be in any state i : gamma[l][t][i] is in fact P(q_t=i|O,lambda) for the sequence l.
        <DT>Variables:</DT>
        <DD>l: the sequence index</DD>
        <DD>t: the time index in the current sequence</DD>
        <DD>i: the state index</DD>
    */
    public double[][][] gammaForMultipleSequences;

    /** the log-probability of the best sequence computed from the optimal accuracy decoding algorithm.
        <DT>Variable:</DT>
        <DD>decodVar[t][i] = log-probability of the best sequence until time t and which ends in state i</DD>
        @see #optimalAccuracyDecoding
    */
    public double[][] decodVar;

    /** the max log-probability of the best sequence computed from the optimal accuracy decoding algorithm.
     * <DT>Variable:</DT>
     * <DD>decodVarForMultipleSequences[l][t][i] = max log-probability of the best sequence until time t which ends in state i for the sequence l.
     * </DD>
     * @see #optimalAccuracyDecodingForMultipleSequences
    */
    public double[][][] decodVarForMultipleSequences;

    /** keep the back-pointer of the best sequence for the Optimal Accuracy Decoding Algorithm
        <DT>Variable:</DT>
        <DD>psi[t][i] = the state index correspond to the maximum when considering the decoding variable.</DD>
        @see #optimalAccuracyDecoding
    */
    private int[][] psi;

    /** keep the back-pointer of the best sequence ending in state i for the Optimal Accuracy Decoding Algorithm for sequence l at time t
     * <DT>Variable:</DT>
     * <DD>psiForMultipleSequences[l][t][i] = the state index correspond to the maximum when considering the decoding variable decodVarForMultipleSequences[l][t][i].</DD>
     * @see #optimalAccuracyDecodingForMultipleSequences
    */
    public int[][][] psiForMultipleSequences;
    public ArrayList[][][][][] psiForMultipleSequencesForProtGeneModels;

    /** the most likely state sequence
        <DT>Variable:</DT>
        <DD>qstar[t] = state index, part of the most likely state sequence</DD>
        @see #optimalAccuracyDecoding
    */
    public int[] qstar;

    /** the most likely state sequence for each sequence l
     * <DT>Variables:</DT>
     * <DD>qstarForMultipleSequences[l][t] = state index, part of the most likely state sequence for the sequence l at time t</DD>
     * @see #optimalAccuracyDecodingForMultipleSequences
     */
    public int[][] qstarForMultipleSequences;
    public ArrayList[][] qstarForMultipleSequencesForProtGeneModels;

    /** the length of the current observation
     * <DT>Variable:</DT>
     * <DD>len_obseq = length of the current observation in obSeq.size()</DD>
     */
    public int len_obseq=0;

    /** keeps the current Observation sequence from which we want to see how close this model approximates
    */
    public ArrayList obSeq;

    /** keeps a set of observations if get more than 1 (if the estimation of the model's parameters is done over multiple sequences)
     * <DT>Variable:</DT>
     * <DD>obSeqs = array list of array list of observations (1-d) = [l][t]</DD>
     * @see #optimalAccuracyDecodingForMultipleSequences
     */
    public ArrayList obSeqs;

    /**
     * the log data if multiple sequences
     * <DT>Variable:</DT>
     * <DD>logObsForMultipleSequences = the matrix (3d) with the log of the state-dependent observation probabilities</DD>
     */
    public double[][][] logObsForMultipleSequences;
    public double[][][][] logObsForMultipleSequencesForProtGeneModels;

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

    psiForMultipleSequencesForProtGeneModels=new ArrayList[obSeqs.size()][][][][];
    qstarForMultipleSequencesForProtGeneModels=new ArrayList[obSeqs.size()][];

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
                System.out.println("decoding ".concat(String.valueOf(String.valueOf(t))));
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
                        bestl=-1;
                        for (int k = 0; k < lambda.condA[j].length; k++) {
                            int s = lambda.condA[j][k];
                            if(j==s){
                                // If we are NOT coming from another gene or the last site and we are entering the gene
                                // That means we HAVE to emit the first nucleotide
                                if (p == 0 && t>1 && t<obseq.size() - 2) {
                                    for(int q=0; q<lambda.proteinModels[j].condA[l].length; q++){
                                        int m = lambda.proteinModels[j].condA[l][q];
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
                                            for(int q=0; q<lambda.proteinModels[j].condA[l].length; q++){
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
            al=(ArrayList)qstarForMultipleSequencesForProtGeneModels[r][t+1];
            int j=(Integer)al.get(0);
            int p=(Integer)al.get(1);
            int l=(Integer)al.get(2);
            ArrayList al3=(ArrayList)psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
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
                    System.out.println("decoding ".concat(String.valueOf(String.valueOf(t))));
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
                al=(ArrayList)qstarForMultipleSequencesForProtGeneModels[r][t+1];
                int j=(Integer)al.get(0);
                int p=(Integer)al.get(1);
                int l=(Integer)al.get(2);
                ArrayList al3=(ArrayList)psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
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
            decodVar[0][i] = mylog.apply(gamma[0][i]);
        }
        // Induction of decodVar
        for (int t=1; t<obSeq.size(); t++)
            for (int j=0; j<getNumStates(); j++) {
                tmp = 0.0;
                max = -1E15;
                for(int k=0; k<lambda.condA[j].length; k++){
                    int i = lambda.condA[j][k];
                    double d = 1;
                    tmp = decodVar[t-1][i]+ mylog.apply(d*gamma[t][j]);
                    if(tmp > max) {
                        psi[t][j] = i;
                        max = tmp;
                    }
                }
                decodVar[t][j] = max;
            }
        temp = 0.0;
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

        for (int t=len_obseq-2; t>=0; t--)
            qstar[t] = psi[t+1][qstar[t+1]];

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

}
