/*
 * The hidden Markov model that HmmAlgorithms, PerformTrimming and Util work on: initial
 * probabilities pi, transitions a, discrete emissions b or Gaussian-mixture emissions, state
 * labels and symbols, optional explicit state lengths (semi-Markov), conservation distributions
 * and, for gene models, one protein model per state. prepareModelForAlgorithms must run before
 * the algorithms use it; the two loaders and setProbability run it themselves.
 */
package midalor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static fields are not serialized with an instance, and symbolsMap and statesMap are shared by
 * all instances. Constructing or preparing any Model therefore replaces them, and after
 * prepareModelForAlgorithms statesMap describes whichever model ran it last.
 */
public class Model implements Serializable {

    // amino acid symbols (plus gap and unknown), in the order of HmmAlgorithms.aminoAcids
    public static String[] aminoAcids = {"A", "R", "N", "D", "C", "Q", "E", "G", "H", "I", "L", "K", "M", "F", "P",
        "S", "T", "W", "Y", "V", "-", "Z"};
    // amino acid symbol -> Integer index in aminoAcids, filled by the constructor
    public static HashMap symbolsMap;
    // state label -> Integer index, for the model last prepared
    public static HashMap statesMap = new HashMap();

    public int num_states;
    public int num_symbols;
    /**
     * a[i][j] is the probability of moving from state i to state j: getPi multiplies a row vector
     * by a, and condA[j] collects the i with a[i][j] > 0.
     */
    public double[][] a;
    /**
     * b[i][k] is the probability that state i emits symbol k; it stays null for a model loaded
     * from XML without a symbols element, and setProbability then skips it.
     */
    public double[][] b;
    public double[] pi;
    public String[] labels;
    public String[] symbols;
    /**
     * Set by prepareModelForAlgorithms and never cleared here, so changing a, pi or labels
     * afterwards leaves it true while condA, logA, logPi and statesMap are stale until the next
     * preparation.
     */
    public boolean isReady = false;

    // condA[j]: the states i with a[i][j] > 0; condAInv[i]: the states j with a[i][j] > 0
    public int[][] condA;
    public int[][] condAInv;
    /**
     * Reallocated only when the state count changes, so arrays obtained from getLogA and getLogPi
     * receive new values in place on a re-preparation of the same size; both are null until the
     * first preparation.
     */
    private double[][] logA;
    private double[] logPi;

    // Gaussian mixtures: GaussianWeights[state][component], GaussianMu[state][component][dim],
    // GaussianCova[state][component][dim][dim]
    public boolean hasContinuousObs = false;
    public int dimensionOfData;
    public int numGaussianMixtureComponents;
    public double[][] GaussianWeights;
    public double[][][] GaussianMu;
    public double[][][][] GaussianCova;

    // semi-Markov: pdfLengths[state][length], null for a state without explicit lengths
    public boolean hasInhomogeneousLengths = false;
    /**
     * Index d is the probability of staying exactly d positions, so {0, 0, 0, 1} forces a length
     * of 3.
     */
    public double[][] pdfLengths;

    // per state a distribution of conservation scores over equal bins of [0,1], null for none
    public double[][] statesConservation;

    // gene models: the protein model of each state
    public Model[] proteinModels;

    /**
     * Rebuilds the static symbolsMap on every construction, mapping the 22 symbols to 0..21 (A to
     * 0, V to 19, - to 20, Z to 21); all model arrays stay null and num_states stays zero.
     */
    public Model() {
        symbolsMap = new HashMap(aminoAcids.length);
        for (int i = 0; i < aminoAcids.length; i++) {
            symbolsMap.put(aminoAcids[i], new Integer(i));
        }
    }

    /**
     * Allocates zero-filled mixture arrays sized from the arguments; a, b, pi and labels stay
     * null, and prepareModelForAlgorithms reads a.length and pi, so those must be set before it
     * runs.
     */
    public Model(boolean hasContinuousObs, int numStates, int dimensionOfData, int numGaussianMixtureComponents) {
        this();
        this.hasContinuousObs = hasContinuousObs;
        this.num_states = numStates;
        this.dimensionOfData = dimensionOfData;
        this.numGaussianMixtureComponents = numGaussianMixtureComponents;
        GaussianWeights = new double[numStates][numGaussianMixtureComponents];
        GaussianMu = new double[numStates][numGaussianMixtureComponents][dimensionOfData];
        GaussianCova = new double[numStates][numGaussianMixtureComponents][dimensionOfData][dimensionOfData];
    }

    // ========== Getters =======

    public double[][] getA() {
        return a;
    }

    public double[][] getB() {
        return b;
    }

    public double[] getPi() {
        return pi;
    }

    public double getA(int i, int j) {
        return a[i][j];
    }

    public double getB(int i, int k) {
        return b[i][k];
    }

    public int getNumStates() {
        return num_states;
    }

    public int getNumSymbols() {
        return num_symbols;
    }

    public double[][] getLogA() {
        return logA;
    }

    public double[] getLogPi() {
        return logPi;
    }

    // probability of state i at position t when starting from pi: (pi.A^t)_i
    public double getPi(int t, int i) {
        // Propagates the distribution t times through a, at num_states squared products per step;
        // t = 0 returns pi[i] itself. For the coin model, pi {0.6, 0.4} with rows {0.8, 0.2} and
        // {0.3, 0.7}, one step gives 0.6·0.8 + 0.4·0.3 = 0.6 and 0.6·0.2 + 0.4·0.7 = 0.4, so that
        // pi is already stationary.
        double[] p = pi;
        for (int s = 0; s < t; s++) {
            double[] next = new double[p.length];
            for (int k = 0; k < p.length; k++) {
                for (int j = 0; j < p.length; j++) {
                    next[j] += p[k] * a[k][j];
                }
            }
            p = next;
        }
        return p[i];
    }

    // per state, P(length <= d) at index d; empty for a state without explicit lengths
    public double[][] getLengthProbs() {
        // Rows are cumulative sums of pdfLengths: {0, 0.1, 0.1, 0.3, 0.3, 0.1, 0.1} becomes {0,
        // 0.1, 0.2, 0.5, 0.8, 0.9, 1.0}. A state without explicit lengths gets an empty row rather
        // than null, so callers can loop on res[i].length without a null test.
        double[][] res = new double[num_states][];
        boolean[] explicit = getHasInhomLengths();
        for (int i = 0; i < num_states; i++) {
            res[i] = new double[explicit[i] ? pdfLengths[i].length : 0];
            double sum = 0;
            for (int d = 0; d < res[i].length; d++) {
                sum += pdfLengths[i][d];
                res[i][d] = sum;
            }
        }
        return res;
    }

    public boolean[] getHasInhomLengths() {
        boolean[] res = new boolean[num_states];
        for (int i = 0; i < num_states; i++) {
            // Only the presence of a row decides; the hasInhomogeneousLengths flag is not
            // consulted, so a model built in code with pdfLengths but without the flag still
            // reports its explicit states.
            res[i] = pdfLengths != null && pdfLengths[i] != null;
        }
        return res;
    }

    public double[][] getStatesConservation() {
        return statesConservation;
    }

    // mean of each state's conservation distribution, over the bin centres
    public double[] getStatesConservationMu() {
        if (statesConservation == null) {
            return null;
        }
        // Bin k of n is represented by its centre (k + 0.5) / n, and the row weights are used as
        // given, without dividing by their sum. For {0.05, 0.1, 0.25, 0.6} the centres are 0.125,
        // 0.375, 0.625 and 0.875, and the mean is 0.725; a state with a null row keeps mean 0.
        double[] mu = new double[num_states];
        for (int i = 0; i < num_states; i++) {
            if (statesConservation[i] != null) {
                int n = statesConservation[i].length;
                for (int k = 0; k < n; k++) {
                    mu[i] += statesConservation[i][k] * (k + 0.5) / n;
                }
            }
        }
        return mu;
    }

    // standard deviation of each state's conservation distribution, over the bin centres
    public double[] getStatesConservationSigma() {
        if (statesConservation == null) {
            return null;
        }
        double[] mu = getStatesConservationMu();
        // Weighted spread of the bin centres around the mean from getStatesConservationMu: for two
        // bins {0.5, 0.5} the centres 0.25 and 0.75 lie 0.25 from the mean 0.5, giving sigma 0.25;
        // a null row keeps 0.
        double[] sigma = new double[num_states];
        for (int i = 0; i < num_states; i++) {
            if (statesConservation[i] != null) {
                int n = statesConservation[i].length;
                for (int k = 0; k < n; k++) {
                    double x = (k + 0.5) / n - mu[i];
                    sigma[i] += statesConservation[i][k] * x * x;
                }
                sigma[i] = Math.sqrt(sigma[i]);
            }
        }
        return sigma;
    }

    public boolean[] getHasConsIndex() {
        boolean[] res = new boolean[num_states];
        for (int i = 0; i < num_states; i++) {
            res[i] = statesConservation != null && statesConservation[i] != null;
        }
        return res;
    }

    // ========== Preparation =======

    // computes condA, condAInv, log a and log pi (protein models first) and fills statesMap
    public void prepareModelForAlgorithms() {
        // Protein models are prepared before this model because each preparation replaces the
        // static statesMap; doing them first leaves statesMap holding this model's labels.
        if (proteinModels != null) {
            for (int k = 0; k < proteinModels.length; k++) {
                proteinModels[k].prepareModelForAlgorithms();
            }
        }
        MyLogFunc mylog = new MyLogFunc();
        // The state count comes from a.length, not from num_states, and pi needs at least as many
        // entries.
        int n = a.length;
        condA = new int[n][];
        condAInv = new int[n][];
        if (logA == null || logA.length != n) {
            logA = new double[n][n];
            logPi = new double[n];
        }
        for (int i = 0; i < n; i++) {
            ArrayList pred = new ArrayList();
            ArrayList succ = new ArrayList();
            for (int j = 0; j < n; j++) {
                // condA[i] gathers the predecessors of i from column i and condAInv[i] the
                // successors from row i, both in increasing state order; with a = {{0.8, 0.2}, {0,
                // 1}}, condA[0] is {0} and condAInv[1] is {1}.
                if (a[j][i] > 0) pred.add(new Integer(j));
                if (a[i][j] > 0) succ.add(new Integer(j));
                logA[i][j] = mylog.apply(a[i][j]);
            }
            condA[i] = toArray(pred);
            condAInv[i] = toArray(succ);
            logPi[i] = mylog.apply(pi[i]);
        }
        // Rebuilt from scratch so that labels of an earlier model do not linger; with null labels
        // it stays empty, and a repeated label maps to its last index.
        statesMap = new HashMap();
        for (int i = 0; labels != null && i < labels.length; i++) {
            statesMap.put(labels[i], new Integer(i));
        }
        isReady = true;
    }

    private static int[] toArray(ArrayList list) {
        int[] res = new int[list.size()];
        for (int k = 0; k < res.length; k++) {
            res[k] = ((Integer) list.get(k)).intValue();
        }
        return res;
    }

    // random (or equal) a, b and pi, rows summing to 1; zero transitions stay zero. The values are
    // written into the existing arrays, which HmmAlgorithms shares
    public void setProbability(boolean bRandomize) {
        // The generator is unseeded, so randomized values differ between runs. Only nonzero
        // transitions get a new value, so the zero pattern of a survives, while all entries of b
        // and pi are reassigned whatever their old value. Without randomizing, row {0.8, 0.2}
        // becomes {0.5, 0.5} and row {0, 1} stays {0, 1}.
        Random generator = new Random();
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                if (a[i][j] > 0) a[i][j] = bRandomize ? generator.nextDouble() : 1;
            }
            normalise(a[i]);
            // b is indexed by a's row index, so it needs at least as many rows as a; a null b, as
            // in Gaussian models, is skipped.
            if (b != null) setRow(b[i], generator, bRandomize);
        }
        setRow(pi, generator, bRandomize);
        // Re-preparing refreshes logA and logPi in place, since their sizes are unchanged.
        prepareModelForAlgorithms();
    }

    private static void setRow(double[] row, Random generator, boolean bRandomize) {
        for (int k = 0; k < row.length; k++) row[k] = bRandomize ? generator.nextDouble() : 1;
        normalise(row);
    }

    private static void normalise(double[] row) {
        // Copies the normalised values back into the same array instead of replacing it, so every
        // holder of a reference to a row, to pi or to b sees the new values.
        System.arraycopy(HmmAlgorithms.normaliseVector(row), 0, row, 0, row.length);
    }

    // ========== Model files =======

    // splits a line of the text layout on tabs, leaving out empty cells
    private static String[] cells(String line) {
        // Empty and blank cells are dropped, so leading or repeated tabs do not shift the columns:
        // "\tfair\t\tloaded" gives {"fair", "loaded"}.
        ArrayList res = new ArrayList();
        String[] parts = line.split("\t");
        for (int k = 0; k < parts.length; k++) {
            if (parts[k].trim().length() > 0) res.add(parts[k].trim());
        }
        return (String[]) res.toArray(new String[res.size()]);
    }

    private static double[] values(String[] cells, int from) {
        // Parsing starts at index from; callers pass 1 to skip a row's leading label cell, and a
        // row with fewer cells than from throws NegativeArraySizeException.
        double[] res = new double[cells.length - from];
        for (int k = 0; k < res.length; k++) {
            res[k] = Double.parseDouble(cells[from + k]);
        }
        return res;
    }

    // reads the text layout written by PerformTrimming.printModel, plus an optional
    // STATE LENGTH DISTRIBUTIONS section (label, then the probabilities of lengths 0, 1, 2, ...)
    public void loadSemiModelAscii(String file) {
        // Sections are recognised by their trimmed header lines and read in file order, and other
        // lines are skipped. Later sections depend on earlier ones: each sizes its arrays by
        // num_states from INITIAL PROBABILITIES VECTOR, GAUSSIAN MEANS divides by the component
        // count from WEIGHT VECTOR, and GAUSSIAN COVARIANCES uses the dimension from GAUSSIAN
        // MEANS.
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                String section = line.trim();
                if (section.equals("INITIAL PROBABILITIES VECTOR")) {
                    labels = cells(in.readLine());
                    // num_states is the number of label cells, and pi is read from the next line
                    // with no label to skip.
                    num_states = labels.length;
                    pi = values(cells(in.readLine()), 0);
                } else if (section.equals("OBSERVATION MATRIX")) {
                    hasContinuousObs = false;
                    symbols = cells(in.readLine());
                    num_symbols = symbols.length;
                    b = new double[num_states][];
                    for (int i = 0; i < num_states; i++) {
                        // Each row begins with its state label, which is skipped; row i belongs to
                        // the i-th label only by its order.
                        b[i] = values(cells(in.readLine()), 1);
                    }
                } else if (section.equals("WEIGHT VECTOR")) {
                    hasContinuousObs = true;
                    // The header line holds one cell per mixture component, so its length is the
                    // component count.
                    numGaussianMixtureComponents = cells(in.readLine()).length;
                    GaussianWeights = new double[num_states][];
                    for (int i = 0; i < num_states; i++) {
                        GaussianWeights[i] = values(cells(in.readLine()), 1);
                    }
                } else if (section.equals("GAUSSIAN MEANS")) {
                    // The header row has dimensionOfData + 1 cells per component, so with 2
                    // components and 6 header cells the dimension is 6 / 2 - 1 = 2.
                    dimensionOfData = cells(in.readLine()).length / numGaussianMixtureComponents - 1;
                    GaussianMu = new double[num_states][numGaussianMixtureComponents][dimensionOfData];
                    for (int i = 0; i < num_states; i++) {
                        double[] v = values(cells(in.readLine()), 1);
                        for (int k = 0; k < v.length; k++) {
                            // A state's row lists the means component by component: with dimension
                            // 2, value 3 lands in component 1, coordinate 1.
                            GaussianMu[i][k / dimensionOfData][k % dimensionOfData] = v[k];
                        }
                    }
                } else if (section.equals("GAUSSIAN COVARIANCES")) {
                    in.readLine();
                    GaussianCova = new double[num_states][numGaussianMixtureComponents][dimensionOfData][dimensionOfData];
                    for (int i = 0; i < num_states; i++) {
                        for (int j = 0; j < dimensionOfData; j++) {
                            String[] c = cells(in.readLine());
                            // Only the last components × dimension cells are parsed, so any
                            // leading label cells are skipped; line j holds row j of every
                            // component's matrix side by side. With dimension 2, value 2 of a line
                            // goes to component 1, row j, column 0.
                            double[] v = values(c, c.length - numGaussianMixtureComponents * dimensionOfData);
                            for (int k = 0; k < v.length; k++) {
                                GaussianCova[i][k / dimensionOfData][j][k % dimensionOfData] = v[k];
                            }
                        }
                    }
                } else if (section.equals("TRANSITION MATRIX")) {
                    // Skips the column-label line; each following row drops its leading label.
                    in.readLine();
                    a = new double[num_states][];
                    for (int i = 0; i < num_states; i++) {
                        a[i] = values(cells(in.readLine()), 1);
                    }
                } else if (section.equals("STATE LENGTH DISTRIBUTIONS")) {
                    pdfLengths = new double[num_states][];
                    hasInhomogeneousLengths = true;
                    // Rows are read until a blank line or the end of the file, each placed by its
                    // label; states not listed keep a null row and count as having no explicit
                    // lengths. An unknown label throws IllegalArgumentException, which the
                    // IOException handler does not catch, so it leaves the method.
                    while ((line = in.readLine()) != null && cells(line).length > 0) {
                        String[] c = cells(line);
                        pdfLengths[indexOf(labels, c[0])] = values(c, 1);
                    }
                }
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        prepareModelForAlgorithms();
    }

    private static int indexOf(String[] array, String s) {
        for (int k = 0; k < array.length; k++) {
            if (array[k].equals(s)) return k;
        }
        throw new IllegalArgumentException("unknown state " + s);
    }

    private static double[] values(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants, so the first matching element anywhere
        // below parent is used. A missing tag yields null, an empty one a zero-length array, and
        // the text is split on runs of whitespace.
        if (nodes.getLength() == 0) return null;
        String text = nodes.item(0).getTextContent().trim();
        return text.length() == 0 ? new double[0] : values(text.split("\\s+"), 0);
    }

    // reads the XML layout: <model><symbols>..</symbols><state label=".."><pi/><transitions/>
    // <emissions/> or <mixture weight=".."><mean/><covariance/></mixture>, optional <lengths/></state></model>
    public void loadModelXml(String file) {
        try {
            // States are taken in document order from anywhere in the tree, and that order defines
            // the state indices that transitions and emissions refer to.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
            NodeList symbolNodes = root.getElementsByTagName("symbols");
            if (symbolNodes.getLength() > 0) {
                symbols = symbolNodes.item(0).getTextContent().trim().split("\\s+");
                num_symbols = symbols.length;
            }
            NodeList states = root.getElementsByTagName("state");
            num_states = states.getLength();
            labels = new String[num_states];
            pi = new double[num_states];
            a = new double[num_states][];
            // Without a symbols element b stays null, so the model is read without discrete
            // emissions.
            b = symbolNodes.getLength() > 0 ? new double[num_states][] : null;
            pdfLengths = new double[num_states][];
            for (int i = 0; i < num_states; i++) {
                Element state = (Element) states.item(i);
                labels[i] = state.getAttribute("label");
                pi[i] = values(state, "pi")[0];
                a[i] = values(state, "transitions");
                if (b != null) b[i] = values(state, "emissions");
                pdfLengths[i] = values(state, "lengths");
                // The flag turns true once any state has a lengths element and is never cleared
                // here.
                hasInhomogeneousLengths |= pdfLengths[i] != null;
                NodeList mixtures = state.getElementsByTagName("mixture");
                if (mixtures.getLength() > 0) {
                    // The component count and the dimension come from the first state's mixtures,
                    // and later states read that many components.
                    if (i == 0) {
                        hasContinuousObs = true;
                        numGaussianMixtureComponents = mixtures.getLength();
                        dimensionOfData = values((Element) mixtures.item(0), "mean").length;
                        GaussianWeights = new double[num_states][numGaussianMixtureComponents];
                        GaussianMu = new double[num_states][numGaussianMixtureComponents][];
                        GaussianCova = new double[num_states][numGaussianMixtureComponents][dimensionOfData][dimensionOfData];
                    }
                    for (int k = 0; k < numGaussianMixtureComponents; k++) {
                        Element mixture = (Element) mixtures.item(k);
                        GaussianWeights[i][k] = Double.parseDouble(mixture.getAttribute("weight"));
                        GaussianMu[i][k] = values(mixture, "mean");
                        double[] cov = values(mixture, "covariance");
                        for (int l = 0; l < cov.length; l++) {
                            // Covariance values are row-major: with dimension 2, {1, 0.5, 0.5, 2}
                            // fills the rows {1, 0.5} and {0.5, 2}.
                            GaussianCova[i][k][l / dimensionOfData][l % dimensionOfData] = cov[l];
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        prepareModelForAlgorithms();
    }
}
