package midalor;

import java.io.Serializable;
import java.util.ArrayList;

public class HmmAlgorithms implements Serializable {

	public Model lambda;
	
	public ArrayList[][][][][] psiForMultipleSequencesForProtGeneModels; 
	public ArrayList[][] qstarForMultipleSequencesForProtGeneModels;
	public ArrayList obSeqs;
	public double[][][] logObsForMultipleSequences;
	public double[][][][] logObsForMultipleSequencesForProtGeneModels;


	
    public void viterbiForProtGeneModels() {
    	if (!lambda.isReady) {
			System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
			System.exit(1);
			
		}
    	
    	MyLogFunc mylog = new MyLogFunc();
    	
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
	    	
	    	for (int i = 0; i < getNumStates(); i++) {
	    		for (int p = 0; p < 3; p++) {
	    			decodVarLocal[i][p] = new double[lambda.proteinModels[i].num_states];
	    			decodVarLocalPrevious[i][p] = new double[lambda.proteinModels[i].num_states];
	    			for (int l = 0; l < lambda.proteinModels[i].num_states; l++) {
	    		       	decodVarLocal[i][p][l] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
	    		       	decodVarLocalPrevious[i][p][l] = logPidNA[i] + logObsForMultipleSequences[r][0][i];
	    			}
	    		}
	    	}
	    	
	    	for (int t = 1; t < obseq.size(); t++) {
	    		
	    		if (t == multiple * 1000) {
	    			System.out.println("decoding ".concat(String.valueOf(String.valueOf(t))));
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
	    				
	    					double tmp = Double.NEGATIVE_INFINITY;
	    					double max = Double.NEGATIVE_INFINITY;
	       					ArrayList al;
	       					int bestj = -1;
	    					int bestp = -1;
	    					int bestl = -1;
	    					
	    					for (int k = 0; k < lambda.condA[j].length; k++) {
//	    						 s is candidate for previous state
	    						int s = lambda.condA[j][k];
	    						
//	    						 if previous state is the same (self loop) 
	    						if (j == s) {
//	    							 at the first codon position the protein state may change
	    							if (p == 0 && t > 1 && t < (obseq.size()-2)) {
	    								boolean hasfoundmax = false;
	    								// previous protein state m has to be candidate for protein state l in nonframeshift/frameshift model j
	    								for (int q = 0; q < lambda.proteinModels[j].condA[l].length; q++ ) {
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
	
	    					al = new ArrayList(3);
	    			
	    					al.add(new Integer(bestj));
	    					al.add(new Integer(bestp));
	    					al.add(new Integer(bestl));

	    					psiForMultipleSequencesForProtGeneModels[r][t][j][p][l] = al;
	    					decodVarLocal[j][p][l] = max + logObsForMultipleSequences[r][t][j];
	    										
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
	    		
	//   	        find optimum at time T
	
	    	double temp = 0;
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

 
    
    public void viterbiGlobalForProtGeneModels(int endState) {
    	if (!lambda.isReady) {
			System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
			System.exit(1);
			
		}

    	
    	MyLogFunc mylog = new MyLogFunc();
     		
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
	    		       	decodVarLocal[i][p][l] = logPidNA[i] + logPiProt[i][l] + logObsForMultipleSequences[r][0][i];
	    		       	decodVarLocalPrevious[i][p][l] = logPidNA[i] + logPiProt[i][l] + logObsForMultipleSequences[r][0][i];

	    			}
	    		}
	    	}
	    	for (int t = 1; t < obseq.size(); t++) {
	    		
	    		if (t == multiple * 1000) {
	    			System.out.println("decoding ".concat(String.valueOf(String.valueOf(t))));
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
	    					double max = -1000000000000000.0;
	       					ArrayList al;
	       					int bestj = 0;
	    					int bestp = 0;
	    					int bestl = 0;
	    					
	    					for (int k = 0; k < lambda.condA[j].length; k++) {
//	    						 s is candidate for previous state
	    						int s = lambda.condA[j][k];
	    						
	    						tmp = logAdNA[s][j];
//	    						 if previous state is the same (self loop) 
	    						if (j == s) {
//	    							 at the first codon position the protein state may change
	    							if (p == 0 && t < (obseq.size()-2)) {
	    								// previous protein state m has to be candidate for protein state l in nonframeshift/frameshift model j
	    								for (int q = 0; q < lambda.proteinModels[j].condA[l].length; q++ ) {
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
		    							for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
		    								for (int n = 0; n < 3; n++) {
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
		    								  
		    								  tmp = logAdNA[s][j];
		    								  
		    								}
		    							}
	    							} else if (j != indexCodingState ){    	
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
	    					decodVarLocal[j][p][l] = max + logObsForMultipleSequences[r][t][j];
	    						    					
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
		    					lastCodingPosition[j][p][l] = previousLastCodingPosition[bestj][bestp][bestl];
		    					hasBeenInCoding[j][p][l] = previousHasBeenInCoding[bestj][bestp][bestl];

	    					}
	    										
	    				}
	    			}
	    			

	    		}
	    		
	    		for (int j = 0; j < getNumStates(); j++) {

	    			for (int p = 0; p < 3; p++) {	
	    				for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {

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
	    				 
	    				// only paths that have reached the final coding state are candidates
	    				if ( !(hasReachedFinalState[j][p][l]) && !(j == indexCodingState && l == endState) ) {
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
	    		ArrayList al2 = qstarForMultipleSequencesForProtGeneModels[r][t+1];
	        	int j = ((Integer) al2.get(0)).intValue();
	        	int p = ((Integer) al2.get(1)).intValue();
	        	int l = ((Integer) al2.get(2)).intValue();
	
	        	ArrayList al3 = psiForMultipleSequencesForProtGeneModels[r][t+1][j][p][l];
	        	qstarForMultipleSequencesForProtGeneModels[r][t] = al3;
	    	}
    	} // ends r loop over train seqs

    	
    }
    
}
