/*
 * Collects static helpers and one instance matrix. determineOrganism maps a protein id to a
 * species by prefix search, smooth and gaussianKernel turn values into a normalised kernel
 * density, and computeAverage, computeVariance and computeUnbiasedVariance build on one another.
 * readSimilarityMatrix fills similarityMatrix, which computeConservationInertia then sends through
 * SimilarityMatrix's normaliseBlosum and normaliseBlosum2 to score alignment columns, so the read
 * must come first.
 */
package midalor;

import com.stevesoft.pat.Regex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** This class handles :
 * <p>
 * <ul>
 * <li> the determination of the organism of the Ensembl sequences
 * <li> evolutionary conservation computations
 * <li> reading similarity matrices
 * <li> smoothing input values with a Gaussian kernel
 * </ul>
 * </p>
 */
public class Util {

    /**
     * List of organisms in the dataset
     */
    public final static String[] orgs = {"HUMAN", "MOUSE", "RAT", "DOG", "COW", "CHICKEN", "OPOSSUM", "FROG", "MEDAKA", "FUGU",
    "ZEBRAFISH", "TETRAODON", "STICKLEBACK"};
    /**
     * Key for the "hydrophobic" field
     */
    public final static String HYDROPHOBIC = "hydro";
    /**
     * Key for the "transmembrane" field
     */
    public final static String TRANSMEMBRANE = "transmembrane";
    /**
     * Key for the "signal-anchor" field
     */
    public final static String ANCHOR = "signal-anchor (type 2 transmem)";
    /**
     * Similarity matrix
     * This structure is then normalised.
     */
    public double[][] similarityMatrix;

   /**
    * Given an Ensembl sequence ID, the method returns the
    * corresponding organism.
    * This method uses regular expressions from the Regex package "com.stevesoft.pat"
    * @param id Ensembl protein ID
    * @return organism, or "UNKNOWN"
    */
   public static String determineOrganism(String id){

        // one regex for each species' ID prefix
        Regex humanReg = new Regex("ENSP");
        Regex mouseReg = new Regex("ENSMUSP");
        Regex ratReg = new Regex("ENSRNOP");
        Regex chickenReg = new Regex("ENSGALP");
        Regex opossumReg = new Regex("ENSMODP");
        Regex frogReg = new Regex("ENSXETP");
        Regex fuguReg = new Regex("SINFRUP");
        Regex medakaReg = new Regex("ENSORLP");
        Regex stickleReg = new Regex("ENSGACP");
        Regex tetraodonReg = new Regex("GSTENP");
        Regex zebrafishReg = new Regex("ENSDARP");

        String res = "UNKNOWN";

        // Each pattern is searched anywhere in the id, not just at its start, and the first hit in
        // this chain wins; an id matching none stays UNKNOWN.
        if (humanReg.search(id)) res = "HUMAN";
        else
          if (ratReg.search(id)) res = "RAT";
        else
          if (mouseReg.search(id)) res = "MOUSE";
        else
          if (chickenReg.search(id)) res = "CHICKEN";
        else
          if (opossumReg.search(id)) res = "OPOSSUM";
        else
          if (frogReg.search(id)) res = "FROG";
        else
          if (zebrafishReg.search(id)) res = "ZEBRAFISH";
        else
          if (stickleReg.search(id)) res = "STICKLEBACK";
        else
          if (fuguReg.search(id)) res = "FUGU";
        else
          if (medakaReg.search(id)) res = "MEDAKA";
        else
          if (tetraodonReg.search(id)) res = "TETRAODON";

        return res;

    }

    /**
     * Convert input char into the index position of the corresponding
     * residue in the amino acids array ({@link Model#aminoAcids}).
     * @param letter the symbol of the amino acid we want the index of
     * @return the index of the residue in the amino acids array ({@link Model#aminoAcids}), 22 if not found
     */
    public static int checkLetter(String letter){
        // The scan has no early exit, so a symbol present twice would return its last index; an
        // unmatched letter keeps the default 22.
        int result = 22;
        for(int i=0; i<Model.aminoAcids.length; i++){
            if(Model.aminoAcids[i].equals(letter))result = i;
        }
        return result;
    }

    /**
     * Normalise each row with its max.
     * NB. To be used for a PSSM.
     * @param matrix a matrix of possibly different-sized sequences
     * @return the normalised matrix
     */

    public static double[][] normaliseMatrix(double[][] matrix){
        //a matrix can contain sequences of DIFFERENT lengths
        int l = matrix.length;
        // Each row is divided by its own maximum, which starts at 0: {2,4} gives {0.5,1}, while a
        // row with no positive value divides by zero, giving infinities or NaN.
        double[][] normMatrix = new double[l][];
        //select row of the matrix
        for(int i=0; i<l; i++){
            int c = matrix[i].length;
            normMatrix[i] = new double[c];
            double max = 0;
            //look for max in that row
            for(int j=0; j<c; j++) max = Math.max(max, matrix[i][j]);
            //divide by max to normalise the corresponding row in normMatrix
            for(int j=0; j<c; j++) normMatrix[i][j] = matrix[i][j]/max;
      }
      return normMatrix;
   }

    /**
     * Smooth values with a Gaussian kernel
     * @param y input values
     * @param sigma defines the height and the width of the kernel
     * @param n number of points to use in the distribution
     * @param norm whether the abscissa is scaled between the min and the max of the values
     * @return TreeMap object
     */

    public static final TreeMap smooth(ArrayList y, double sigma, double n, boolean norm)
{
  // Counts y into n bins, convolves the counts with a Gaussian of width sigma over bin indices,
  // and scales the result to sum to 1; the returned TreeMap holds abscissas in ascending order.
  HashMap res = new HashMap();
  HashMap res2 = new HashMap();
  // collections sorting
  Collections.sort(y);
  // max and min of the values
  double max=((Double)Collections.max(y)).doubleValue();
  double min = ((Double)Collections.min(y)).doubleValue();
  double step = (max-min)/n;
  // equal values leave no range to divide; any width puts them all in the first bin
  if(step==0) step=1;

  // Without norm the bins are unit-wide from 1 whatever the data range; with norm, values 0 to 10
  // and n 5 give step 2.
  if(!norm){
            min=1;
            max=n;
            step=1;
        }
  System.out.println(""+min+" "+max+" "+step+" "+n);
  int i = 0;
  int z=-1;
  // pre-load of the distribution with zero values
  HashMap u=new HashMap();
  for(int r=0;r<n;r++)
  {
      u.put(new Double(r),new Double(0.0));
      res.put(new Double(r),new Double(0.0));
  }
  for(int t=0; t<y.size(); t++)
  {
    double val = ((Double)y.get(i)).doubleValue();
    // z is shared across values and only grows, so each sorted value reaches the smallest z
    // with min+z*step above it; with min 1 and step 1 a value of 3 lands in bin 3. With norm the
    // bins run from min, so the value lands in bin z-1: min in bin 0.
    while((min+z*step)<=val)
    {
      z++;
    }
    int bin = norm ? z-1 : z;
    // A value past the last bin, such as max with norm, is counted in bin n-1.
    double key = bin<n ? bin : n-1;
    u.put(new Double(key),new Double(((Double)u.get(new Double(key))).doubleValue()+1));
    i++;
  }
  double tot=0.0;
  for(int t=0; t<n; t++)
  {
      res.put(new Double(t),new Double(0.0));
      for(int r=0;r<n;r++)
      {
          double value = ((Double)res.get(new Double(t))).doubleValue();
          // Each output point t sums every bin count weighted by the kernel at distance t-r, with
          // bin indices as positions.
          value+=((Double)u.get(new Double(r))).doubleValue()*gaussianKernel(sigma,t,r);
          res.put(new Double(t),new Double(value));
       }
      tot+=((Double)res.get(new Double(t))).doubleValue();
  }
  for(int t=0; t<n; t++){
     // Dividing by tot makes the values sum to 1; if every count were zero, tot would be 0 and
     // each value NaN.
     res.put(new Double(t),new Double(((Double)res.get(new Double(t))).doubleValue()/tot));
  }
  //normalise abscissa
  if(norm){
      // Point t is keyed at (t+1)/n, so n 5 gives keys 0.2 to 1.0; without norm the keys run from
      // 1 to n.
      for(int t=0; t<n; t++)
          res2.put(new Double(new Double(t+1).doubleValue()/n), res.get(new Double(t)));
    }
  else if(!norm){
      for(int t=0; t<n; t++)
          res2.put(new Double(new Double(t+1).doubleValue()), res.get(new Double(t)));
    }
  TreeMap res3 = new TreeMap(res2);
  return res3;
}

 /**
  * <p>
  * Given a value x, the width of a Gaussian kernel(sigma) and
  * the centre of the kernel, the method returns the Gaussian kernel function value.
  * $mathjax
  *   (\frac{1}{\sqrt{2\pi}\sigma}e^-\frac{(x-\mu)^2}{2\sigma ^2 })
  * </p>
  * @param sigma width of the kernel for the Gaussian function
  * @param ax the value x we want to evaluate
  * @param x0 the centre of the kernel
  * @return the Gaussian kernel function value
 */
public static double gaussianKernel(double sigma, double ax, double x0)
{
  //Gaussian kernel centred at x0 evaluated at ax
  double result = (1/(Math.sqrt(2*Math.PI)*sigma))*Math.exp((-0.5*(ax-x0)*(ax-x0))/(sigma*sigma));
  // With sigma 1 and ax equal to x0 the value is 1/sqrt(2π), about 0.399; one sigma away it is
  // multiplied by exp(-0.5).
  return result;
}

    /**
     * Read a similarity matrix from a file
     * and keep it in {@link Util#similarityMatrix} structure.
     *
     * NB. The function relies on a particular file format
     * (the first line is a list of residues)
     * @param filename name of file to read from
     *
     */

    public void readSimilarityMatrix(String filename){
        // Parsing matches SimilarityMatrix.readMatrixFromFile: header labels size the matrix and
        // the first token of each data line is skipped as its label.
        double[][] result = null;
        double[][] result2 = null;
        BufferedReader in = null;
        String[] arrayAminoAcids = null;
        Pattern pattern = Pattern.compile("\\s+");
        try{
            //matrix file
            in = new BufferedReader(new FileReader(filename));
            //get first line (contains amino acids labels)
            String line = in.readLine();
            int indexline = 0;
            // parse file
            while( line != null){
                String[] splits = pattern.split(line);
                //ensures contiguous arrays with non-empty content
                ArrayList alsplits = new ArrayList();
                for(int i=0; i<splits.length; i++)if(!(splits[i].equals("")))alsplits.add(splits[i]);
                splits = new String[alsplits.size()];
                for(int i=0; i<splits.length; i++) splits[i] = (String)alsplits.get(i);
                    /*the first line holds the labels:
                     the arrays are sized on their number
                    */
                    if(indexline==0){
                        result = new double[splits.length][splits.length];
                        arrayAminoAcids = new String[splits.length];
                        for(int i=0; i<splits.length; i++) arrayAminoAcids[i]=splits[i];
                    }
                    else if(indexline>0){
                      //file contains aminoacids labels->skip first value
                      for(int i=1; i<splits.length;i++){
                        result[indexline-1][i-1] = new Double(splits[i]).doubleValue();
                      }
                    }
                    indexline++;
                line = in.readLine();
            }
                //map substitution scores to their amino acid symbols
                new Model();
                // Cells move to the indices Model.symbolsMap gives their labels, so stored order
                // follows that map, not the file; a label missing from it gives null and unboxing
                // throws.
                HashMap map = Model.symbolsMap;
                result2 = new double[result.length][result.length];
                for(int i=0; i < result.length; i++){
                    for(int j=0; j < result.length; j++){
                        int newi = ((Integer)map.get(arrayAminoAcids[i])).intValue();
                        int newj = ((Integer)map.get(arrayAminoAcids[j])).intValue();
                        result2[newi][newj]=result[i][j];
                    }
                }
            in.close();
            } catch (IOException ex) { ex.printStackTrace(); }
            // An IOException only prints its trace, and result2, possibly null, still becomes
            // similarityMatrix.
            this.setSimilarityMatrix(result2);
    }

    /**
     * Set the {@link Util#similarityMatrix} structure
     * @param simMat new similarity matrix
     */
   public void setSimilarityMatrix(double[][] simMat){
        similarityMatrix = simMat;
   }

    /**
     * The method computes evolutionary conservation for each column of a
     * multiple alignment, as the average normalised similarity
     * over all pairs of standard residues in the column
     * (1 when the column has no such pair).
     * @param multiAli a multiple alignment, a list of int[] columns of residue indices
     * @return the conservation of each column
     */

    public double[] computeConservationInertia(ArrayList multiAli){

        // The SimilarityMatrix gets a reference to similarityMatrix, but both normalisations build
        // new arrays, so this field stays unchanged; it must be set first, e.g. by
        // readSimilarityMatrix.
        SimilarityMatrix simmat = new SimilarityMatrix();
        simmat.setSimilarityMatrix(similarityMatrix);
        simmat.normaliseBlosum();
        simmat.normaliseBlosum2();
        // normBlosum is row min-max scaling followed by row cosine similarity, so it is symmetric
        // with entries in 0 to 1.
        double[][] normBlosum = simmat.getSimilarityMatrix();
        double[] conservation = new double[multiAli.size()];

        //for each residue in the multiAli
        for(int i=0; i<multiAli.size(); i++){
        //positions (aligned residues) for protein homologs at column i
            int[] column = (int[])multiAli.get(i);
            double num = 0;
            double cons = 0;
         /*for column, i.e. a residue and its homologs
         * compute the average similarity
         */
            for(int j=0; j<column.length; j++){
                //only standard residues are compared
                int res1 = column[j];
                // Indices of 20 or more, such as the 22 checkLetter uses for an unknown letter,
                // are skipped, and each unordered pair j<k is counted once.
                if(res1<20)for(int k=j+1; k<column.length; k++){
                    int res2 = column[k];
                    if(res2<20){
                        // The smaller index is used as row; normBlosum is symmetric, so this only
                        // fixes which copy is read.
                        if(res1<res2)
                            cons+=normBlosum[res1][res2];
                        else
                            cons+=normBlosum[res2][res1];
                        num++;
                    }
                }
           }
            // Column {0,3,22} has one standard pair, so cons is normBlosum[0][3]; a column with
            // fewer than two standard residues scores 1.
            if(num!=0)cons = cons/num;
          else if(num==0) cons = 1;

            conservation[i]=cons;
        }
        return conservation;
    }


    /**
     * <p>
     * Calculate the average of a list of Double objects
     * $mathjax
     * 		$$\bar{X} = \frac{1}{n} \sum_{i = 1}^n X_i$$
     * </p>
     * @param list a list of Double objects
     * @return the average of the Double object values
     	 */
    public static double computeAverage(ArrayList list){

        double mean = 0;
        for(int i=0; i<list.size(); i++){
            mean = mean+((Double)list.get(i)).doubleValue();
        }

        // An empty list gives 0/0, NaN.
        mean=mean/(new Double(list.size()).doubleValue());

        return mean;

    }

    /**
   	 * <p>
   	 * Calculate the variance of an ArrayList of Double objects
   	 * $mathjax
   	 * 	$$Var = \frac{\sum_{i = 1}^N (x_i - \bar{x})^2}{N}$$
     * </p>
   	 * @param list list of Double objects
   	 * @return variance of the Double object values
   	 */
   	public static double computeVariance(ArrayList list){

   		double mean = computeAverage(list);
   		double var = 0;

   		for(int i=0; i<list.size(); i++){
   			double val = ((Double)list.get(i)).doubleValue();
   			var = var+((val-mean)*(val-mean));
   		}
   		// Divides by N, the population variance: {1,3} has mean 2, squared deviations 1 and 1,
   		// variance 1.
   		var = var/(new Double(list.size()).doubleValue());
   		return var;

   	}

        /**
         * Scales the population variance by n/(n-1), so {1,3} gives 1*2/1 = 2; a single value
         * gives 0/0, NaN.
         */
        public static double computeUnbiasedVariance(ArrayList list){

            double n = new Double(list.size()).doubleValue();
            return computeVariance(list)*n/(n-1);

        }


}
