package midalor;

import java.io.Serializable;
import java.util.ArrayList;

public class HmmAlgorithms implements Serializable{

    /** array of alpha variables */
    private double[][] alpha;

    /**
     * The arrays of QStar for global decoding on multiple sequences
     */
    public ArrayList[][] qstarForMultipleSequencesForProtGeneModels;

    /** storage for scaling coefficients */
    private double[] scaleFactor;
        
    /** The observation sequence */
	public ArrayList obSeq;
	
    /** The observation sequences */
    public ArrayList obSeqs;

    /** Posterior probabilities per sequence, position, state, frame and protein state */
    public double[][][][][] gammaForMultipleSequencesForProtGeneModels;
        
    public double[][] a;         // Transition probability
                    
    public double[] pi;         // Initial state probability

    public Model lambda; 
    
    /**
     * The method which performs the optimal decoding for multiple sequences 
     * using protein state accuracy for PROTEIN GENE MODELS
     */
    public void optimalAccuracyDecodingForMultipleSequencesForProtGeneModels() {
        if (!lambda.isReady) {
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }
        
        MyLogFunc mylog = new MyLogFunc();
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
		                        loggammas[r][t][j][p][l] = mylog.apply(gammaForMultipleSequencesForProtGeneModels[r][t][j][p][l]);
		                        //previous codon position, wrapping from 0 to 2
		                        int previousp = p-1;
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
		                                    	tmp = decodVarLocalPrevious[j][previousp][l] + loggammas[r][t][j][p][l];
		                                    	if (tmp > max) {
		                                	    	bestj = j; bestp=previousp; bestl=l; max = tmp; 
		                                    	}
		                                }
						//different state (j!=s): any frame and protein state may precede
		                            } else if(j!=s) {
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
        
		MyLogFunc mylog = new MyLogFunc();
		
		// in the gene model, there is only one coding state;
		// the index of its sub-model is obtained via the state mapping
		int indexCodingState = ((Integer)Model.statesMap.get("coding-GPCR")).intValue();
	
        double[][][][] loggammas = new double[gammas.length][][][];
        //initialize matrices and arrays used for accuracy decoding
		
        ArrayList[][][][] psi = new ArrayList[gammas.length][getNumStates()][3][];
        
        qstarForMultipleSequencesForProtGeneModels = new ArrayList[1][gammas.length];
        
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
                                    for (int n=0; n<3; n++) { 
                                    	for (int m=0; m<lambda.proteinModels[s].num_states; m++) {
											if(previousHasBeenInCoding[s][n][m] == true){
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
							hasReachedFinalState[j][p][l] = true;
						}
						else {
							hasReachedFinalState[j][p][l] = previousHasReachedFinalState[bestj][bestp][bestl];
						}
						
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
          double sum;
          Model model;
          MyLogFunc mylog;

          sum = 0.0;
          model = this.lambda;
          mylog = new MyLogFunc();     
          scaleFactor = new double[obSeq.size()];
   
          alpha = new double[obSeq.size()][lambda.num_states];
           
          // update alpha[0][j]   
          for (int j = 0; j < getNumStates(); j++) {
                     alpha[0][j] = this.pi[j]*Math.exp(this.getLogObs()[0][j]);                                  
             scaleFactor[0] += alpha[0][j];                
          } 
          for (int j = 0; j < getNumStates(); j++) {
                  alpha[0][j] = alpha[0][j]/scaleFactor[0];
          }
          
          for (int t = 1; t < obSeq.size(); t++) {
                  for (int j = 0; j < getNumStates(); j++) { 
                for (int k = 0; k < this.lambda.condA[j].length; k++) {                        
                     int s = this.lambda.condA[j][k];
                     alpha[t][j] += a[s][j] * alpha[t-1][s];                                                    
                }
                alpha[t][j] *= Math.exp(this.getLogObs()[t][j]);
                scaleFactor[t] += alpha[t][j];                              
                     }
                  for (int j = 0; j < getNumStates(); j++) {
                          alpha[t][j] = alpha[t][j]/scaleFactor[t];
                     }
          }

         this.obsSeqProba = 0.0; // log P(O|lambda)

         for (int t = 0; t < obSeq.size(); t++) {
                  this.obsSeqProba += Math.log(scaleFactor[t]);
               }
    }

    /** The log probability of the given sequence. */
    private double obsSeqProba;
	
    /** A 2-dimensional array of psi variables */
    private int[][] psi;

    /** Arrays of Psi for accuracy decoding on multiple sequences for PROTEIN GENE MODELS */
    public ArrayList[][][][][] psiForMultipleSequencesForProtGeneModels;
	
}
