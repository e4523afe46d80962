package midalor;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.AbstractMatrix1D;
import cern.colt.matrix.impl.AbstractMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;
import cern.jet.random.engine.RandomEngine;

import java.io.Serializable;
import java.util.ArrayList;

public class HmmAlgorithms implements Serializable {
  
    public static String[] aminoAcids = { "A", "R", "N", "D", "C", "Q", "E", "G", 
        				"H", "I", "L", "K", "M", "F", "P", "S", 
				        "T", "W", "Y", "V", "-","Z"};
    
    public double mu[][];
    public Model lambda;

    public double[][][] gammaForMultipleSequences;

    public double[][][][] gammaMixtureForMultipleSequences;

    public ArrayList obSeqs;

    public double[] pi;

    
    public static double computeGaussianMixtureProbability(DoubleMatrix1D obs, double[] c, DoubleMatrix1D[] mu, DoubleMatrix2D[] invcov) {
	double res=0;
        double det;
	new MyLogFunc();
	double dimension = new Double(((AbstractMatrix1D)obs).size()).doubleValue();
        Algebra alg = new Algebra();
	for(int k=0; k<c.length; k++) {
	    // get inverse covariance matrix
	    DoubleMatrix2D currinvcov= invcov[k];
	    // determinant of covariance matrix
	    det = 1/alg.det(currinvcov);
	    DoubleMatrix1D centeredObs = new DenseDoubleMatrix1D(((AbstractMatrix1D)obs).size());
	    // subtract mu
	    for(int m=0; m<((AbstractMatrix1D)obs).size(); m++) {
		centeredObs.setQuick(m, obs.getQuick(m)-mu[k].getQuick(m));
	    }
	    res= res+ c[k]*(1/(Math.pow(2*Math.PI, (dimension/2))* Math.sqrt(det)))*
		Math.exp(-0.5*alg.mult(alg.mult(currinvcov, centeredObs),centeredObs));
	} 
	return res;
    }

    
    public void reestimationGammaMixtureForMultipleSequences() {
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
			    gamm[k] = c[k]*(1/(Math.pow(2*Math.PI, (lambda.dimensionOfData/2.0)) * Math.sqrt(det)))*
				Math.exp(-0.5*alg.mult(alg.mult(currinvcov, centeredObs),centeredObs));
			    somme+=gamm[k];
			}
			for(int k=0; k<c.length; k++) {
			    // store
			    gammaMixtureForMultipleSequences[r][t][j][k] = Math.exp(mylog.apply(gamm[k]/somme)+
										    mylog.apply(gammaForMultipleSequences[r][t][j]));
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
			    DenseDoubleMatrix2D covar = (DenseDoubleMatrix2D)alg.multOuter(centeredObs,centeredObs, null);
			    if(covar.getQuick(0,0)<1e-20 || covar.getQuick(1,1)<1e-20) {
				System.out.println("VERY SMALL NUMBERS mus");
				for(int m=0; m<lambda.dimensionOfData; m++) {
				    System.out.println("t="+t+" j="+j+" k="+k+" m="+m+" "+multiob[m]+" "+mu[j][k].getQuick(m));
				    System.out.println("corresponding gamma t="+t+" j="+j+" k="+k+" "+gammaMixtureForMultipleSequences[r][t][j][k]+
						       " somme="+somme);
				}
				
			    }
			    // Sumnumcov  is MxM matrix.
			    for(int p=0; p<((AbstractMatrix2D)sumnumcov[j][k]).rows(); p++) {
				for(int q=0; q<((AbstractMatrix2D)sumnumcov[j][k]).columns(); q++) {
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
		lambda.GaussianWeights[j][k]=sumnumc[j][k]/sumdenomc[j];
		for(int l=0; l<lambda.dimensionOfData; l++) {
		    lambda.GaussianMu[j][k][l] = (sumnummu[j][k].getQuick(l)/sumnumc[j][k]);
		    for (int s=0; s<lambda.dimensionOfData; s++) {
			lambda.GaussianCova[j][k][l][s]=sumnumcov[j][k].getQuick(l,s)/sumnumc[j][k];
		    }
		}
	    }
	}
    }
    
    public static void printOut2DArray(double[][] mat) {
	System.out.println("Printing 2D array");
	for(int i=0; i<mat.length; i++) {
	    System.out.print(String.valueOf(i).concat("\t"));
	    for(int j=0; j<mat[0].length; j++) {
		System.out.print(String.valueOf(String.valueOf(j)).concat(":").concat(String.valueOf(String.valueOf(mat[i][j]))).concat("\t"));
	    }	
	    System.out.println();
	}
    }
    public static void printOut2DMatrix(DoubleMatrix2D mat) {
	System.out.println("Printing 2D matrix");
	for(int i=0; i<((AbstractMatrix2D)mat).rows(); i++) {
	    System.out.print(String.valueOf(i).concat("\t"));
	    for(int j=0; j<((AbstractMatrix2D)mat).columns(); j++) {
		System.out.print(String.valueOf(String.valueOf(j)).concat(":").concat(String.valueOf(String.valueOf(mat.getQuick(i,j)))).concat("\t"));
	    }	
	    System.out.println();
	}
    }
    public static void printOut1DMatrix(DoubleMatrix1D mat) {
	System.out.println("Printing 1D matrix");
	for(int i=0; i<((AbstractMatrix1D)mat).size(); i++) {
	    System.out.print(String.valueOf(i).concat(":").concat(String.valueOf(String.valueOf(mat.getQuick(i)))).concat("\t"));	
	    System.out.println();
	}
    }
    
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

	Uniform stateGenerator = new Uniform(0,1.0,twister);

	// GENERATE SEQUENCE OF HIDDEN STATES
	// first, generate initial state
	double raw=stateGenerator.nextDouble();
	int state=0;
	sequOfStates[0]=numstates-1;
	for(int j=0; j<((numstates)-1); j++) {
	    if(raw>initialIntervalPoints[j] && raw<=initialIntervalPoints[j+1]) {
		sequOfStates[0]=j;
	    }
	}
	for(int t=1; t<sizeSequence; t++) {
	    raw=stateGenerator.nextDouble();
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
	new Integer(sizeSequence).doubleValue();
	return result;
    }
    
    public static void resetAminoAcidList(String[] newaa) {
	aminoAcids=new String[newaa.length];
	for(int i=0; i<aminoAcids.length; i++) {
	    aminoAcids[i]=newaa[i];
	}
    }
}
