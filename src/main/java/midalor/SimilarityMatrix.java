/*
 * Holds one substitution matrix in currentSimilarityMatrix and transforms it. readMatrixFromFile
 * parses a labelled text matrix and reorders it into aminoAcids order, and
 * completeSubstitutionMatrix mirrors a lower triangle. Each normalisation builds a new array and
 * replaces the current one, so calls compose in the order made, e.g. normaliseBlosum then
 * normaliseBlosum2. The static residues string is set only by the constructor, so an instance must
 * exist before getResidues or main's printing reads it.
 */
package midalor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Main methods for a similarity matrix
 */
public class SimilarityMatrix {

    /**
     * The current similarity matrix
     */
    public double[][] currentSimilarityMatrix;
    /**
     * Standard amino acid alphabet without "U" for Selenocysteine
     * but with the ambiguous code "Z"
     */
    public static String[] aminoAcids = {"A", "R", "N", "D", "C", "Q", "E", "G", "H", "I", "L", "K", "M", "F", "P", "S", "T", "W", "Y", "V","Z"};

    /**
     * Associate to each amino acid symbol a number
     */
    public static HashMap symbolsMap;
    /**
     * List of all 20 standard amino acids
     */
    private static String residues ;

    /**
     * Substitution matrix for the standard amino acid alphabet (lower triangle)
     */
    public static double blosum50[][]= {  {5},
                                    {-2, 7},
                                    {-1, -1, 7},
                                    {-2, -2, 2, 8},
                                    {-1, -4, -2, -4, 13},
                                    {-1, 1, 0, 0, -3, 7},
                                    {-1, 0, 0, 2, -3, 2, 6},
                                    {0, -3, 0, -1, -3, -2, -3, 8},
                                    {-2, 0, 1, -1, -3, 1, 0, -2, 10},
                                    {-1, -4, -3, -4, -2, -3, -4, -4, -4, 5},
                                    {-2, -3, -4, -4, -2, -2, -3, -4, -3, 2, 5},
                                    {-1, 3, 0, -1, -3, 2, 1, -2, 0, -3, -3, 6},
                                    {-1, -2, -2, -4, -2, 0, -2, -3, -1, 2, 3, -2, 7},
                                    {-3, -3, -4, -5, -2, -4, -3, -4, -1, 0, 1, -4, 0, 8},
                                    {-1, -3, -2, -1, -4, -1, -1, -2, -2, -3, -4, -1, -3, -4, 10},
                                    {1, -1, 1, 0, -1, 0, -1, 0, -1, -3, -3, 0, -2, -3, -1, 5},
                                    {0, -1, 0, -1, -1, -1, -1, -2, -2, -1, -1, -1, -1, -2, -1, 2, 5},
                                    {-3, -3, -4, -5, -5, -1, -3, -3, -3, -3, -2, -3, -1, 1, -4, -4, -3, 15},
                                    {-2, -1, -2, -3, -3, -1, -2, -3, 2, -1, -1, -2, 0, 4, -3, -2, -2, 2, 8},
                                    {0, -3, -3, -4, -1, -3, -3, -4, -4, 4, 1, -3, 1, -1, -3, -2, 0, -3, -1, 5}};


    /**
     *
     * @return the current similarity matrix
     */
    public double[][] getSimilarityMatrix(){
       return currentSimilarityMatrix;

    }

    /**
     * Set the current similarity matrix
     * @param matrix the intended new similarity matrix
     */
    public void setSimilarityMatrix(double[][] matrix){
        currentSimilarityMatrix = matrix;

    }

    /**
     *
     * @return all 20 standard amino acids
     */
    public String getResidues(){
        return SimilarityMatrix.residues;
    }

    /**
     * Default constructor: sets the variable that contains the 20 standard amino acids
     */
    public SimilarityMatrix(){
        residues = "ARNDCQEGHILKMFPSTWYV";
    }


    /**
     * Reads a similarity matrix (e.g. BLOSUM62) from a text file and
     * saves it to the currentSimilarityMatrix structure
     * @param filename path to the file
     */
    public void readMatrixFromFile(String filename){
        // symbolsMap is rebuilt on every call and maps each aminoAcids symbol to its position, "A"
        // to 0 up to "Z" to 20; being static, it is shared by all instances.
        symbolsMap = new HashMap(aminoAcids.length);
        for(int i=0; i<aminoAcids.length; i++){
          symbolsMap.put(aminoAcids[i], new Integer(i));
        }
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
                // Splitting on whitespace leaves an empty first token when a line starts with
                // spaces, so empty tokens are dropped to make labels and values start at index 0.
                for(int i=0; i<splits.length; i++)if(!(splits[i].equals("")))alsplits.add(splits[i]);
                splits = new String[alsplits.size()];
                for(int i=0; i<splits.length; i++) splits[i] = (String)alsplits.get(i);
                    /*the first line holds the labels:
                     the arrays are sized on their number
                    */
                    if(indexline==0){
                        // The n header labels size an n-by-n buffer, and the k-th data line fills
                        // row k-1, so the file may hold at most n data lines of one label and n
                        // values each.
                        result = new double[splits.length][splits.length];
                        arrayAminoAcids = new String[splits.length];
                        for(int i=0; i<splits.length; i++) arrayAminoAcids[i]=splits[i];
                    }
                    else if(indexline>0){
                      //file contains aminoacids labels->skip first value
                      for(int i=1; i<splits.length;i++){
                        // Token i goes to column i-1 because token 0 of a data line is its row
                        // label, which is read but not compared with the header.
                        result[indexline-1][i-1] = new Double(splits[i]).doubleValue();
                      }
                    }
                    indexline++;
                line = in.readLine();
            }
                //map substitution scores to their amino acid symbols
                HashMap map = symbolsMap;
                result2 = new double[result.length][result.length];
                for(int i=0; i < result.length; i++){
                    for(int j=0; j < result.length; j++){
                        // Each cell moves to the indices its labels have in symbolsMap, so the
                        // stored matrix follows aminoAcids order whatever the file order; an
                        // unknown label gives null and unboxing throws, and mapped indices must
                        // stay below the label count.
                        int newi = ((Integer)map.get(arrayAminoAcids[i])).intValue();
                        int newj = ((Integer)map.get(arrayAminoAcids[j])).intValue();
                        result2[newi][newj]=result[i][j];
                    }
                }
            in.close();
            } catch (IOException ex) { ex.printStackTrace(); }
            // After an IOException only the trace is printed, and result2, possibly null, still
            // replaces the current matrix.
            setSimilarityMatrix(result2);
    }

     /**
     * Takes the lower triangular part of the current matrix and completes it, keeping symmetry:
     * fullMat[i][j] will equal fullMat[j][i].
     * The full matrix replaces the current similarity matrix.
     */
    public void completeSubstitutionMatrix(){
        // Works on a jagged lower triangle such as blosum50, since mat[i][j] is read only with j
        // at most i. Example: rows {5} and {-2,7} become {{5,-2},{-2,7}}.
        double[][] mat = currentSimilarityMatrix;
        int length = mat.length;
        double[][]fullMat = new double[length][length];
        for(int i=0;i<length;++i){
          for(int j=0;j<length;j++){
              if(i<j)
                fullMat[i][j]=mat[j][i];
              else
                fullMat[i][j]=mat[i][j];
          }
        }
        this.currentSimilarityMatrix=fullMat;
    }

    /**
     * Reads a similarity matrix from a fixed file, writes it for Python,
     * then normalises it following Karlin's and Altschul's method
     * and prints it with the sum of each row
     * @param args not used
     */
    public static void main(String[] args){
        SimilarityMatrix simmat = new SimilarityMatrix();
        simmat.readMatrixFromFile("D:/PEPTIDE_HORMONES/BLOSUM62.txt");
        //write same matrix to a text file without column identifiers
        //and using numbers separated by "," for Python
        simmat.writeBlosumForPython("D:/PEPTIDE_HORMONES/BLOSUM62_python.txt");
        simmat.karlinlikeNormalisation();
        double[][] matrix = simmat.getSimilarityMatrix();
        System.out.print("   ");
        // Labels come from residues, whose order matches the first 20 aminoAcids, so this printing
        // assumes at most 20 rows and columns.
        for(int i=0; i<matrix.length; i++)System.out.print(residues.substring(i,i+1)+"    ");
        System.out.println();
        for(int i=0; i<matrix.length; i++){
            System.out.print(residues.substring(i,i+1)+" ");
            double sum = 0;
            for(int j=0; j<matrix[i].length;j++){
                System.out.print(residues.substring(j,j+1)+" "+matrix[i][j]+" ");
                sum += matrix[i][j];
             }
             // After the normalisation every entry lies in 0 to 1, so a row sum lies between 0 and
             // the row length.
             System.out.println("SUM:"+residues.substring(i,i+1)+" "+sum);
             System.out.println();
        }

    }

    /**
     * Min-max scales each row by itself. Both bounds start at 0, so min is never above 0 nor max
     * below it; row {-2,0,6} becomes 0, 0.25, 1, and an all-zero row gives 0/0, NaN.
     */
    public void normaliseBlosum(){
        double[][] matrix = currentSimilarityMatrix;
        int l = matrix.length;
        double[][] normMatrix = new double[l][];
        for(int i=0; i<l; i++){
            int c = matrix[i].length;
            normMatrix[i] = new double[c];
            double max = 0;
            double min = 0;
            for(int j=0; j<c; j++){
                max = Math.max(max, matrix[i][j]);
                min = Math.min(min,matrix[i][j]);
            }

            for(int j=0; j<c; j++) normMatrix[i][j] = (matrix[i][j]-min)/((max-min));
        }
        setSimilarityMatrix(normMatrix);
    }

    /**
     * Turns rows into unit vectors and stores their pairwise cosine similarities, a symmetric
     * result with 1 on the diagonal for any row with nonzero norm.
     */
    public void normaliseBlosum2(){
        double[][] matrix = getSimilarityMatrix();
        int l = matrix.length;
        double[][] normMatrix = new double[l][];
        double[][] result = new double[l][];
        for(int i=0; i<l; i++){
            int c = matrix[i].length;
            normMatrix[i] = new double[c];
            result[i] = new double[c];
            double min = 0;
            double sum = 0;
            for(int j=0; j<c; j++){
                // Shifting by the row minimum, never above 0, makes every entry non-negative, so
                // the later dot products lie between 0 and 1.
                min = Math.min(min,matrix[i][j]);
            }
            for(int j=0; j<c; j++){
                sum+=(matrix[i][j]-min)*(matrix[i][j]-min);
            }
            for(int j=0; j<c; j++){
                // Dividing by the Euclidean norm gives length 1; shifted row {3,4} has norm 5 and
                // becomes {0.6,0.8}.
                normMatrix[i][j]=(matrix[i][j]-min)/Math.sqrt(sum);
            }
        }
        for(int i=0; i<l; i++){
            int c = matrix[i].length;
            for(int k=0; k<l; k++){
            for(int j=0; j<c; j++){
                // j runs over row i's length, so every row k must be at least as long, as in a
                // square matrix.
                result[i][k]+=normMatrix[i][j]*normMatrix[k][j];
            }
           }
        }
        setSimilarityMatrix(result);
    }

    /**
     * Normalise a similarity matrix following the Karlin and Altschul method:
     *
     *
     * <p>
     *  S[i,j]/SQRT(S[i,i]*S[j,j])
     * </p>
     * then min-max normalise each row
     */
    public void karlinlikeNormalisation(){
        double[][] matrix = getSimilarityMatrix();
        double[][] result = new double[matrix.length][];
        double[][] result2 = new double[matrix.length][];

        for(int i=0; i<matrix.length;i++){
            result[i] = new double[matrix[i].length];
            result2[i] = new double[matrix[i].length];
            //normalise row i (line i)
            for(int j=0; j<matrix[i].length;j++){
                // Diagonal entries become 1 when positive; S[i][j]=2, S[i][i]=4, S[j][j]=9 gives
                // 2/6, about 0.333, while a diagonal product of zero or below divides by zero or
                // takes the root of a negative, NaN.
                result[i][j] = (matrix[i][j]/Math.sqrt(matrix[i][i]*matrix[j][j]));
            }
            //min-max normalisation of the line
            double max = 0;
            // The bounds start at 0, so a row of all-positive values maps 0, not its smallest
            // value, to 0; results stay within 0 to 1.
            double min = 0;
            for(int j=0; j<matrix[i].length;j++){
                max = Math.max(max, result[i][j]);
                min = Math.min(min, result[i][j]);
            }
            //update result2 structure with the new min-max normalised line
            for(int j=0; j<matrix[i].length;j++){
                result2[i][j]=(result[i][j]-min)/(max-min);
            }
        }
        setSimilarityMatrix(result2);
    }


    /**
     * Writes the lower triangle of the similarity matrix as integers with no amino acid labels,
     * using "," to separate values and rows,
     * which are delimited by "[]" (as for Python matrix)
     * @param fileName path to file to write to
     */
    public void writeBlosumForPython(String fileName){
        BufferedWriter out = null;
        try{
            out = new BufferedWriter(new PrintWriter(new FileWriter(fileName)));
            out.write("[");
            for(int i=0; i<this.currentSimilarityMatrix.length; i++){
               out.write("[");
                // Only j up to i is written, the lower triangle with diagonal like blosum50, and
                // intValue drops fractions toward zero, so -1.7 becomes -1.
                for(int j=0; j<i+1; j++){
                    if(j!=0)
                        out.write(","+new Double(currentSimilarityMatrix[i][j]).intValue());
                    else
                        out.write(String.valueOf(new Double(currentSimilarityMatrix[i][j]).intValue()));
                }
               // Every row, the last one too, is followed by a comma, which a Python list literal
               // accepts: {{4,-1},{-1,5}} is written as [[4],[-1,5],].
               out.write("],");
            }
            out.write("]");
            out.close();
       } catch (IOException ex){
                ex.printStackTrace();
        }
    }

}
