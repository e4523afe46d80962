package midalor;

import java.io.Serializable;
import java.util.ArrayList;

public class HmmAlgorithms implements Serializable{
  public Model lambda;

  private double[][] alpha;
  public double[][][] alphaForMultipleSequences;
  private double[][] alphaBar;
  public double[][][] betaForMultipleSequences;
  public double[] obsSeqProbaForMultipleSequences;
  public double obsSeqProbaForMultipleSequencesOverall;
  public double[][] scaleFactorForMultipleSequences;
  private double[] scaleFactorBar;

  /**
   * sequence of obs
   */
  public ArrayList obSeq;

  /**
   * sequences of obs
   */
  public ArrayList obSeqs;


  /**sequences alpha
   *dimensions
   *num sequence
   *position
   *state of the main model
   *position of codon (from 0 to 2)
   *state within the protein model
   */
  public double[][][][][] alphaForMultipleSequencesForProtGeneModels;
  public double[][][][][] betaForMultipleSequencesForProtGeneModels;
  public double[][][][][] gammaForMultipleSequencesForProtGeneModels;


  /**
   * transition matrix
   * trans from state i to state j = a[i][j]
   */
  public double[][] a;

  /**
   * initial probabilities vector
   * init proba for state j = pi[j]
   */
  public double[] pi;


  public double[][][]logObsForMultipleSequences;
  public double[][][]probaObsForMultipleSequences;
  public double[][][][]probaObsForMultipleSequencesForProtGeneModels;




  /**
   * forward algorithm that also counts visits to the cleavage states
   *
   * @return the expected count of cleavage-state visits at the end of the sequence
   */
  public double forwardAlgoNumCleav(int number) {
    double sum = 0.;
    double expectation = 0.;
    MyLogFunc myLog = new MyLogFunc();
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
    for (int j = 0; j < getNumStates(); ++j) {
	alphaNumCleav[0][j][0] = pi[j] * Math.exp(getLogObs()[0][j]);
	scaleFactor[0] += alpha[0][j];
    }
    alphaNumCleav[0][indexcleav1][1] = pi[indexcleav1] * Math.exp(getLogObs()[0][indexcleav1]);
    alphaNumCleav[0][indexcleav2][1] = pi[indexcleav2] * Math.exp(getLogObs()[0][indexcleav2]);
    scaleFactor[0] += alphaNumCleav[0][indexcleav1][1]+alphaNumCleav[0][indexcleav2][1];
    for (int j = 0; j < getNumStates(); ++j) {
      for (int r=0; r<number;r++) {	
	if (scaleFactor[0] != 0) {
	  alphaNumCleav[0][j][r] = alphaNumCleav[0][j][r] / scaleFactor[0];
	}
      } 
    }
    for (int t = 1; t < obSeq.size(); ++t) {
      for (int j = 0; j < getNumStates(); ++j) {
	if (j != indexcleav1 && j != indexcleav2) {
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
	}
	else {
	      // entering a cleavage state shifts the count by one
	      for (int k = 0; k < lambda.condA[j].length; ++k) {
		int s = lambda.condA[j][k];
		alphaNumCleav[t][j][number-1] +=  a[s][j]*alphaNumCleav[t-1][s][number-1];
	      }
	      alphaNumCleav[t][j][number-1]=alphaNumCleav[t][j][number-1]*Math.exp(getLogObs()[t][j]);
	      scaleFactor[t] += alphaNumCleav[t][j][number-1];	      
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
    double sum = 0.;
    scaleFactorBar = new double[obSeq.size()];
    alphaBar = new double[obSeq.size()][lambda.
						   num_states];
    int [] excludedIndexes = new int[excludedStates.size()];
    for (int k=0;k<excludedStates.size();k++) {
      excludedIndexes[k]=((Integer)Model.statesMap.get((String)excludedStates.get(k))).intValue();
    }
    boolean [] isExcluded=new boolean[lambda.num_states];
    for (int r=0;r<isExcluded.length;r++) {
      isExcluded[r]=false;
      for (int k=0;k<excludedIndexes.length;k++) {
	if (excludedIndexes[k]==r) {
	  isExcluded[r]=true;
	}
      }
    }
    Model l = lambda;
    MyLogFunc myLog = new MyLogFunc();
    //init
    double rest = 0;    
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
    double sum = 0.;
    Model l = lambda;
    MyLogFunc myLog = new MyLogFunc();

    double overallLikelihood=0.;
    obSeqs=obSeqs;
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
	      alphaForMultipleSequences[r][t][j] += Math.exp(myLog.apply(lambda.a[s][j])+myLog.apply(alphaForMultipleSequences[r][t - 1][s]));
	    }
	    alphaForMultipleSequences[r][t][j] = Math.exp(logObsForMultipleSequences[r][t][j]+myLog.apply(alphaForMultipleSequences[r][t][j]));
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
	  bmoy = bmoy / somme;	
	  probaObsForMultipleSequences[r][t][i] = bmoy;
	}
      }
    }
  }

    double sum = 0.;
    Model l = lambda;
    MyLogFunc myLog = new MyLogFunc();

    double overallLikelihood=0.;
    obSeqs=obSeqs;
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
    double sum = 0.;
    Model model = lambda;
    MyLogFunc myLog = new MyLogFunc();

    double overallLikelihood=0.;
    obSeqs=obSeqs;
    computeProbaObsForMultipleSequences();
    computeProbaObsForMultipleSequencesForProtGeneModels();      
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
	  if (t==1000*multcount) {
	    System.out.println("induction of forward algorithm "+t);
	    multcount++;
	  }
	  for (int j = 0; j < getNumStates(); ++j) {
	    alphaForMultipleSequencesForProtGeneModels[r][t][j]=new double[3][lambda.proteinModels[j].num_states];
	    for (int l=0;l<lambda.proteinModels[j].num_states;l++){
	      for (int p=0; p<3; p++) {
		int previousp=p-1;
		if (previousp==-1) {previousp=2;}
		for (int k = 0; k < lambda.condA[j].length; ++k) {
		  int s = lambda.condA[j][k];
		  double intermediateSum=0.;
		  if (s==j) {
		    // the protein model only moves on at the first codon position
		    if ( (p==0) && (t>1) && (t<obseq.size()-2)) {
		      for (int q=0;q<lambda.proteinModels[j].condA[l].length;q++) {
			int m=lambda.proteinModels[j].condA[l][q];
			intermediateSum+=alphaForMultipleSequencesForProtGeneModels[r][t-1][j][previousp][m]*lambda.proteinModels[j].a[m][l];
		      }
		      intermediateSum*=probaObsForMultipleSequencesForProtGeneModels[r][t][j][l];
		    }
		    else {
		      intermediateSum=alphaForMultipleSequencesForProtGeneModels[r][t-1][j][previousp][l];
		    }
		  }
		  else if  (s!=j) {
		    double mymax=-1e10;
		    for (int m=0;m<lambda.proteinModels[s].num_states;m++) {
		      for (int n=0;n<3;n++) {
			intermediateSum+=alphaForMultipleSequencesForProtGeneModels[r][t-1][s][n][m];
		      }
		    }
		    intermediateSum= lambda.proteinModels[j].pi[l]*0.05*intermediateSum;
		  }
		  alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum*lambda.a[s][j];
		}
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
      System.out.println("Final proba "+obsSeqProbaForMultipleSequencesOverall);
    return overallLikelihood;
  }
}
