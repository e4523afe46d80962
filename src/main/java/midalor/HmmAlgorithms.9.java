package midalor;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.GeneticCodes;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;

public class HmmAlgorithms implements Serializable{
		
	
	public Model lambda;//hmm

	

	/*(sequence)(observation-t)(state)*/
	public double[][][] gammaForMultipleSequences;
	
	public double obsSeqProbaForMultipleSequencesOverall;
	
	/*Ksi*/
	public double[][][][] ksiForMultipleSequences;


	
	public ArrayList obSeqs;

	public double[][] logObs;
	
	public double[][][] probaObsForMultipleSequences;
	
	public double[][][][] logObsForMultipleSequencesForProtGeneModels;
	public double[][][][] probaObsForMultipleSequencesForProtGeneModels;
	
	
	public int lengthOfAllSequences;

	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//
    // algos for multiple sequences																	//
	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//


	
	/*3D array of observation probabilities per sequence, observation and state*/
	public void computeProbaObsForMultipleSequences() { // discrete or continuous obs
		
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
							if (multiob[k]==22 || multiob[k]==21) {}
							else {
								bmoy+=this.lambda.b[i][multiob[k]];
								somme++;
							}
						}
						bmoy/=somme;
						this.probaObsForMultipleSequences[r][t][i]=bmoy;
					}
				} else if (this.lambda.hasContinuousObs) {
					double[] multiob=(double[]) obseq.get(t);
					DenseDoubleMatrix1D multidimensionalobs=new DenseDoubleMatrix1D(multiob.length);
					for (int p=0; p<multiob.length; p++) {
						multidimensionalobs.setQuick(p, multiob[p]);
					}
					for (int i=0; i<this.lambda.a.length; i++) {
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
		MyLogFunc mylog=new MyLogFunc(); 
		this.logObsForMultipleSequencesForProtGeneModels=new double[this.obSeqs.size()][][][];
		HashMap symbolsMap=new HashMap(aminoAcids.length);
		
		for (int i=0; i<this.aminoAcids.length; i++) {
			symbolsMap.put(this.aminoAcids[i], new Integer(i));
		}
		
		SymbolTokenization dnaParser=null;
		SymbolTokenization protParser=null;
		FiniteAlphabet protAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("PROTEIN-TERM");
		FiniteAlphabet dnaAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("DNA");
		SymbolList codon=null;;
		SymbolList aminoacid=null;
		
		try {
			dnaParser= ((Alphabet)dnaAlph).getTokenization("token");
			protParser=((Alphabet)protAlph).getTokenization("token");} 
		catch(BioException ex) { 
				((Throwable)ex).printStackTrace();}
		
		
		//translate every codon to its amino acid
		String[][][] codons=new String[dnasym.length][dnasym.length][dnasym.length];
		
		
		for (int i=0; i<this.dnasym.length; i++) {
			for (int j=0; j<this.dnasym.length;j++) {
				for (int k=0; k<this.dnasym.length; k++) {
					try {
						codon=new SimpleSymbolList(dnaParser, String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.dnasym[i])))).append(this.dnasym[j]).append(this.dnasym[k]))));}
					catch(IllegalSymbolException ex){ ((Throwable)ex).printStackTrace();} 
					
					try{
						aminoacid=GeneticCodes.translate(codon);}
					catch(IllegalAlphabetException ex) { 
						((Throwable)ex).printStackTrace();}
					
					codons[i][j][k]=aminoacid.seqString();
				}
			}
		}
		
		double somme=0;
		double moy=0;
		
		for (int r=0; r<this.obSeqs.size(); r++) {
			int multiple=1;
			ArrayList obseq=(ArrayList) this.obSeqs.get(r);
		
			this.logObsForMultipleSequencesForProtGeneModels[r]=new double[obseq.size()-2][this.lambda.a.length][];
			for (int t=2; t<obseq.size(); t++) {
				
				if (multiple*1000==t) {
					System.out.println("bp "+String.valueOf(t));
					multiple++;
				}
				//identify codon
				int[][] multioball=new int[3][];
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
					int aainteger=((Integer) symbolsMap.get(runningAminoacid)).intValue();
					
					for (int i=0; i<this.lambda.a.length; i++) {
						for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
							logobsaverages[i][j]+=mylog.apply(this.lambda.proteinModels[i].b[j][aainteger]);
						}
					}
				}
				for (int i=0; i<this.lambda.a.length; i++) {
					for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
						this.logObsForMultipleSequencesForProtGeneModels[r][t-2][i][j]=logobsaverages[i][j]/(new Integer(multioball[2].length)).doubleValue();
					}
				}
			}
		}
	}

	public void computeProbaObsForMultipleSequencesForProtGeneModels(){
		
		this.probaObsForMultipleSequencesForProtGeneModels=new double[this.obSeqs.size()][][][];
		HashMap symbolsMap=new HashMap(aminoAcids.length);
		
		for (int i=0; i<this.aminoAcids.length; i++) {
			symbolsMap.put(this.aminoAcids[i], new Integer(i));
		}
		
		SymbolTokenization dnaParser=null;
		SymbolTokenization protParser=null;
		FiniteAlphabet protAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("PROTEIN-TERM");
		FiniteAlphabet dnaAlph=(FiniteAlphabet) AlphabetManager.alphabetForName("DNA");
		SymbolList codon=null;;
		SymbolList aminoacid=null;
		
		try {
			dnaParser= ((Alphabet)dnaAlph).getTokenization("token");
			protParser=((Alphabet)protAlph).getTokenization("token");} 
		catch(BioException ex) { 
				((Throwable)ex).printStackTrace();}
		
		
		//translate every codon to its amino acid
		String[][][] codons=new String[dnasym.length][dnasym.length][dnasym.length];
		
		
		for (int i=0; i<this.dnasym.length; i++) {
			for (int j=0; j<this.dnasym.length;j++) {
				for (int k=0; k<this.dnasym.length; k++) {
					try {
						codon=new SimpleSymbolList(dnaParser, String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.dnasym[i])))).append(this.dnasym[j]).append(this.dnasym[k]))));}
					catch(IllegalSymbolException ex){ ((Throwable)ex).printStackTrace();} 
					
					try{
						aminoacid=GeneticCodes.translate(codon);}
					catch(IllegalAlphabetException ex) { 
						((Throwable)ex).printStackTrace();}
					
					codons[i][j][k]=aminoacid.seqString();
				}
			}
		}
		
		double somme=0;
		double moy=0;
		
		for (int r=0; r<this.obSeqs.size(); r++) {
			int multiple=1;
			ArrayList obseq=(ArrayList) this.obSeqs.get(r);
		
			this.probaObsForMultipleSequencesForProtGeneModels[r]=new double[obseq.size()-2][this.lambda.a.length][];
			for (int t=2; t<obseq.size(); t++) {
				
				if (multiple*1000==t) {
					System.out.println("bp "+String.valueOf(t));
					multiple++;
				}
				//identify codon
				int[][] multioball=new int[3][];
				for (int k=0; k<3; k++) {
					multioball[k]=(int[]) obseq.get(t-2+k);
				}
				//identify amino acid and store probabilities of all protein models generating this protein
				double[][] logobsaverages=new double[this.lambda.a.length][];
				for (int i=0; i<this.lambda.a.length; i++) {
					logobsaverages[i]=new double[this.lambda.proteinModels[i].num_states];
					this.probaObsForMultipleSequencesForProtGeneModels[r][t-2][i]=new double[this.lambda.proteinModels[i].num_states];
				}
				
				for (int k=0; k<multioball[2].length; k++) {
					String runningAminoacid=codons[multioball[0][k]][multioball[1][k]][multioball[2][k]];
					int aainteger=((Integer) symbolsMap.get(runningAminoacid)).intValue();
					
					for (int i=0; i<this.lambda.a.length; i++) {
						for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
							logobsaverages[i][j]+=this.lambda.proteinModels[i].b[j][aainteger];
						}
					}
				}
				for (int i=0; i<this.lambda.a.length; i++) {
					for (int j=0; j<this.lambda.proteinModels[i].num_states; j++) {
						this.probaObsForMultipleSequencesForProtGeneModels[r][t-2][i][j]=logobsaverages[i][j]/(new Integer(multioball[2].length)).doubleValue();
					}
				}
			}
		
		}
	}

	/*Computes forward, backward, gamma and ksi, then reestimates the model*/
	public double BaumWelchAlgoForMultipleSequences() {
		/*check if it was prepared*/
		if (!this.lambda.isReady) {System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT, USE PREPAREMODEL FUNCTION FROM CLASS HMMMODEL"); System.exit(1);}
		double[][] newA= new double[this.lambda.num_states][this.lambda.num_states];
		double[][] newB= new double[this.lambda.num_states][this.lambda.num_symbols];
		double[] newPi= new double [this.lambda.num_states];
		
		double overLikelihood=this.forwardAlgoForMultipleSequences();
		this.backwardAlgoForMultipleSequences();
		this.computeGammaForMultipleSequences();
		this.computeKsiForMultipleSequences();
		if (this.lambda.hasContinuousObs) {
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
							newB[i][((int[])obseq.get(t))[s]]+=this.gammaForMultipleSequences[r][t][i];
							normB[i]+=this.gammaForMultipleSequences[r][t][i];
						}
					}
				}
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
					this.lambda.a[i][j]=newA[i][j]/normA[i];
				
				sum+=this.lambda.a[i][j];
			}
			
			
			if (!this.lambda.hasContinuousObs) {
				 sum=0.0;
				for (int j=0; j<this.lambda.num_symbols; j++) {
						this.lambda.b[i][j]=newB[i][j]/normB[i];
					sum+=this.lambda.b[i][j];
					
				}
			}
			
			
					this.lambda.pi[i]=newPi[i]/(new Double(this.obSeqs.size()));
					
					
		}
		
		return overLikelihood;
	}
	
	
	/*Computes log observations, forward, constrained backward, gamma and ksi, then reestimates the model*/
	public double BaumWelchAlgoForMultipleSequences(ArrayList constraints) {
		/*check if it was prepared*/
		
		if (!this.lambda.isReady) {System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT"); System.exit(1);}
		double[][] newA= new double[this.lambda.num_states][this.lambda.num_states];
		double[][] newB= new double[this.lambda.num_states][this.lambda.num_symbols];
		double[] newPi= new double [this.lambda.num_states];
		
		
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
					normB[i]+=this.gammaForMultipleSequences[r][t][i];
				}
			}
		}
		
		
		for (int i=0; i<this.lambda.num_states; i++) {
			
			double sum=0.0;
			for (int j=0; j<this.lambda.num_states; j++) {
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
		System.out.println("reinitialiseAlgos IS NOT IMPLEMENTED");
	}
	
	
	public double computeBICScore(double nullLogLikelihood) {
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
		double bic=-2*(this.obsSeqProbaForMultipleSequencesOverall-nullLogLikelihood)+d*Math.log(numberSequences);
		return bic;
	
	}
	public double computeBICScoreWithLinkedStates(double nullLogLikelihood, int numLinkedStates) {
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
	
	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//
    // general																		//
	//	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	<><><>	//
	public static String[] aminoAcids={"A","R","N","D","C","Q","E","G","H","I","L","K","M","F","P","S","T","W","Y","V","-","Z"};
	
	public static final String[] dnasym={"A","C","G","T"};
	public static double[][] randomizeMatrix(int n, int m, Random generator) { //n rows, m columns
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
}
