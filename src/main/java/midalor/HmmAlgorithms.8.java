package midalor;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class HmmAlgorithms implements Serializable {

    public Model lambda;
    public double[][] gamma; // state probability matrix
    public int len_obseq = 0;
    public ArrayList obSeqs; // "observation sequences"
    public double[][] logObs; // log(observations probabilities)
    public double[][][] logObsForMultipleSequences; // log(observations probabilities) for an array of sequences

    public double computeBestPeptide2(int numBestConsidered, int numPropepResidues) {
        MyLogFunc mylogfunc = new MyLogFunc();
        ArrayList CSal = new ArrayList();
        int lengthprotein = gamma.length;
        int csindex = -1;
        int pepindex = -1;
        int propepindex = -1;
        int spindex = -1;
        for (int k = 0; k < lambda.labels.length; k++) {
            if (lambda.labels[k].equals("PC1-4")) {
                csindex = k;
            } else if (lambda.labels[k].equals("PEPTIDE")) {
                pepindex = k;
            } else if (lambda.labels[k].equals("CLEAV3")) {
                spindex = k;
            } else if (lambda.labels[k].equals("PROPEP")) {
                propepindex = k;
            }
        } // end for k
        // get sp index first
        int spCleavIndex = -1;
        double spCleavScore = 0;
        for (int t = 0; t < lengthprotein; t++) {
            if (gamma[t][spindex] > spCleavScore) {
                spCleavScore = gamma[t][spindex];
                spCleavIndex = t;
            }
        }
        for (int t = 0; t < len_obseq; t++) {
            ArrayList al = new ArrayList(2);
            al.add(new Integer(t));
            al.add(new Double(gamma[t][csindex]));
            CSal.add(al);
        }
// sorts the arraylist
        ListComparator comp = new ListComparator(1);
        Collections.sort(CSal, comp);
        ArrayList bestCSindexes = new ArrayList(numBestConsidered);
        for (int t = 0; t < numBestConsidered; t++) {
            ArrayList al = (ArrayList) CSal.get(t);
            bestCSindexes.add((Integer) al.get(0));
        }
        bestCSindexes.add(new Integer(spCleavIndex));
        bestCSindexes.add(new Integer(gamma.length - 1));
        Collections.sort(bestCSindexes);
        double bestpepscore = 0.0;
        double lpep = -1;
        double rpep = -1;
        for (int i = 0; i < bestCSindexes.size() - 1; i++) {
            int sizei = ((Integer) bestCSindexes.get(i)).intValue();
            for (int j = i + 1; j < bestCSindexes.size(); j++) {
                int sizej = ((Integer) bestCSindexes.get(j)).intValue();
                if ((sizej - sizei) > 2) {
                    double score = 0;
                    double numresidue = 0;
                    for (int k = sizei + 2; k < sizej; k++) {
                        score += Math.log(gamma[k][pepindex]);
                        numresidue++;
                    } // end for k
                    if (sizei - spCleavIndex > numPropepResidues) {
                        for (int k = sizei - numPropepResidues - 2; k < sizei - 2; k++) {
                            score += Math.log(gamma[k][propepindex]);
                            numresidue++;
                        }
                    }
                    if (sizej + numPropepResidues + 2 <= lengthprotein) {
                        for (int k = sizej + 2; k < sizej + numPropepResidues + 2; k++) {
                            score += Math.log(gamma[k][propepindex]);
                            numresidue++;
                        }
                    }
                    score /= numresidue;
                    // we compute the CS score
                    double csscore = 0;
                    double numcleav = 0;
                    if (sizei - spCleavIndex > 1) // that is to say the peptide is not just behind the signal peptide
                    {
                        csscore = Math.log(gamma[sizei][csindex]);
                        numcleav++;
                    }
                    if (sizej != (lengthprotein - 1)) {
                        csscore += Math.log(gamma[sizej][csindex]);
                        numcleav++;
                    }
                    if (numcleav != 0) {
                        csscore /= numcleav;
                    }
                    score += csscore;
                    // we compute the length score
                    double lengthsscore = mylogfunc.apply(lambda.pdfLengths[pepindex][sizej - sizei - 1]);
                    score += lengthsscore;
                    if (score > bestpepscore) {
                        bestpepscore = score;
                        lpep = sizei + 2;
                        rpep = sizej;
                    }
                } // end if
            } // end for j
        } // end for i
        return bestpepscore;
    }

    public ArrayList computeBestPeptide3(int numBestConsidered, String localSequence) {
        MyLogFunc mylogfunc = new MyLogFunc();
        ArrayList CSal = new ArrayList();
        int lengthprotein = gamma.length;
        int cs1index = -1;
        int cs2index = -1;
        int pepindex1 = 0;
        int pepindex2 = 0;
        int pepindex = 0; // to combine them
        int propep1index = 0;
        int propep2index = 0;
        int propepindex = 0;
        int spindex = -1;
        for (int k = 0; k < lambda.labels.length; k++) {
            if (lambda.labels[k].equals("PC1-4")) {
                cs1index = k;
            }
            if (lambda.labels[k].equals("PC2-4")) {
                cs2index = k;
            } else if (lambda.labels[k].equals("PEPTIDE1")) {
                pepindex1 = k;
            } else if (lambda.labels[k].equals("PEPTIDE2")) {
                pepindex2 = k;
            } else if (lambda.labels[k].equals("PEPTIDE")) {
                pepindex = k;
            } else if (lambda.labels[k].equals("CLEAV3")) {
                spindex = k;
            } else if (lambda.labels[k].equals("PROPEP1")) {
                propep1index = k;
            } else if (lambda.labels[k].equals("PROPEP2")) {
                propep2index = k;
            } else if (lambda.labels[k].equals("PROPEP")) {
                propepindex = k;
            }
        } // end for k
        // get sp index first
        int spCleavIndex = -1;
        double spCleavScore = 0;
        for (int t = 0; t < lengthprotein; t++) {
            if (gamma[t][spindex] > spCleavScore) {
                spCleavScore = gamma[t][spindex];
                spCleavIndex = t;
            }
        }
        for (int t = 0; t < len_obseq; t++) {
            ArrayList al = new ArrayList(2);
            al.add(new Integer(t));
            al.add(new Double(Math.max(gamma[t][cs1index], gamma[t][cs2index])));
            CSal.add(al);
        }
// sorts the arraylist
        ListComparator comp = new ListComparator(1);
        Collections.sort(CSal, comp);
        ArrayList bestCSindexes = new ArrayList(numBestConsidered);
        for (int t = 0; t < numBestConsidered; t++) {
            ArrayList al = (ArrayList) CSal.get(t);
            bestCSindexes.add((Integer) al.get(0));
        }
        bestCSindexes.add(new Integer(spCleavIndex));
        bestCSindexes.add(new Integer(lengthprotein - 1));
        Collections.sort(bestCSindexes);
        double bestpepscore = -10000.0;
        double cleavscore = -10000.0;
        double lpep = -1;
        double rpep = -1;
        for (int i = 0; i < bestCSindexes.size() - 1; i++) {
            int sizei = ((Integer) bestCSindexes.get(i)).intValue();
            for (int j = i + 1; j < bestCSindexes.size(); j++) {
                int sizej = ((Integer) bestCSindexes.get(j)).intValue();
                if (((sizej - sizei) >= 5) && ((sizej - sizei) < 60)) {
                    double score = -1000;
                    // to compute the peptide score
                    if (sizei < (lengthprotein - 2)) {
                        double moyenne = 0.0;
                        double maximum = 0.0;
                        double count = 0.0;
                        if (sizej - sizei - 4 >= 0) {
                            for (int r = sizei + 2; r < sizej - 2; r++) {
                                moyenne += Math.log(Math.max(Math.max(gamma[r][pepindex1], gamma[r][pepindex2]), gamma[r][pepindex]));
                                maximum = Math.log(Math.max(Math.max(Math.max(gamma[r][pepindex1], gamma[r][pepindex2]), gamma[r][pepindex]), maximum));
                                count++;
                            } // end for
                            moyenne /= count;
                        } // end if
                        else if (sizej - sizei - 4 < 0) {
                            moyenne += Math.log(Math.max(Math.max(gamma[sizei + 2][pepindex1], gamma[sizei + 2][pepindex2]), gamma[sizei + 2][pepindex]));
                        }
                        score = moyenne;
                    } //  end if
                    // to compute the CS score: careful with toleration to spCleav pb and end cleavage of the last peptide:
                    if (sizej != (lengthprotein - 1) && sizei != spCleavIndex) {
                        cleavscore = (0.5) * mylogfunc.apply(gamma[sizej][cs1index] + gamma[sizej][cs2index])
                                + (0.5) * mylogfunc.apply(gamma[sizei][cs1index] + gamma[sizei][cs2index]);
                    } else if (sizei == spCleavIndex) {
                        double cumulcleavscore = 0.0;
                        for (int s = sizei - 6; s < sizei + 1; s++) {
                            cumulcleavscore += gamma[s][spindex];
                        }
                        cleavscore = (0.5) * mylogfunc.apply(gamma[sizej][cs1index] + gamma[sizej][cs2index])
                                + (0.5) * mylogfunc.apply(cumulcleavscore);
                    } else if (sizej == lengthprotein - 1) {
                        cleavscore = mylogfunc.apply(gamma[sizei][cs2index]);
                    }
                    score += cleavscore;
                    // we compute the length score
                    double lengthsscore = mylogfunc.apply(1000 * lambda.pdfLengths[pepindex][sizej - sizei - 1]) / 2;
                    if (score > bestpepscore) {
                        bestpepscore = score;
                        lpep = sizei + 2;
                        rpep = sizej - 1;
                        if (rpep == lengthprotein - 2) {
                            rpep += 1;
                        }
                    } // end if
                } // end if
            } // end for j
        } // end for i
        ArrayList alresult = new ArrayList();
        alresult.add(new Double(bestpepscore));
        alresult.add(new Double(lpep));
        alresult.add(new Double(rpep));
        return alresult;
    }

//one peptide chooser
    public ArrayList computeBestPeptide4(int numBestConsidered) {
        MyLogFunc mylogfunc = new MyLogFunc();
        ArrayList CSal = new ArrayList();
        int lengthprotein = gamma.length;
        int cs1index = -1;
        int cs2index = -1;
        int pepindex1 = -1;
        int pepindex2 = -1;
        int propep1index = -1;
        int propep2index = -1;
        int spindex = -1;
        for (int k = 0; k < lambda.labels.length; k++) {
            if (lambda.labels[k].equals("PC1-4")) {
                cs1index = k;
            }
            if (lambda.labels[k].equals("PC2-4")) {
                cs2index = k;
            } else if (lambda.labels[k].equals("PEPTIDE1")) {
                pepindex1 = k;
            } else if (lambda.labels[k].equals("PEPTIDE2")) {
                pepindex2 = k;
            } else if (lambda.labels[k].equals("CLEAV3")) {
                spindex = k;
            } else if (lambda.labels[k].equals("PROPEP1")) {
                propep1index = k;
            } else if (lambda.labels[k].equals("PROPEP2")) {
                propep2index = k;
            }
        } // end for k
        // get sp index first
        int spCleavIndex = -1;
        double spCleavScore = 0;
        for (int t = 0; t < lengthprotein; t++) {
            if (gamma[t][spindex] > spCleavScore) {
                spCleavScore = gamma[t][spindex];
                spCleavIndex = t;
            }
        }
        for (int t = 0; t < len_obseq; t++) {
            ArrayList al = new ArrayList(2);
            al.add(new Integer(t));
            al.add(new Double(Math.max(gamma[t][cs1index], gamma[t][cs2index])));
            CSal.add(al);
        }
// sorts the arraylist
        ListComparator comp = new ListComparator(1);
        Collections.sort(CSal, comp);
// to get the most probable cleavage sites: they will be the nodes of the graph
        ArrayList bestCSindexes = new ArrayList(numBestConsidered);
        for (int t = 0; t < numBestConsidered; t++) {
            ArrayList al = (ArrayList) CSal.get(t);
            bestCSindexes.add((Integer) al.get(0));
        }
        bestCSindexes.add(new Integer(spCleavIndex));
        bestCSindexes.add(new Integer(gamma.length - 1));
        Collections.sort(bestCSindexes);
        double bestpepscore = -10000;
        double lpep = -1;
        double rpep = -1;
        double bestcleavscore = -100000;
        double bestpeplengthscore = -100000;
        double bestpeptidescore = -100000;
        double cleavscore = -100000;
        double peplengthscore = -100000;
        double peptidescore = -100000;
        for (int i = 0; i < bestCSindexes.size() - 1; i++) {
            int sizei = (Integer) bestCSindexes.get(i);
            for (int j = i + 1; j < bestCSindexes.size(); j++) {
                int sizej = ((Integer) bestCSindexes.get(j)).intValue();
                if ((sizej - sizei) > 2) {
                    double score = -1000;
                    // to compute the peptide score
                    double moyenne = 0.0;
                    double count = 0.0;
                    if (sizej - sizei - 6 >= 0) {
                        for (int r = sizei + 2; r < sizej - 4; r++) {
                            moyenne += mylogfunc.apply(Math.max(gamma[r][pepindex1], gamma[r][pepindex2]));
                            count++;
                        } // end for
                        moyenne /= count;
                        score = moyenne;
                    } // end if (peptide too small)
                    peptidescore = moyenne;
                    // to compute the CS score: careful with toleration to spCleav pb:
                    if (sizej != (lengthprotein - 1) && sizei != spCleavIndex) {
                        cleavscore = (0.5) * (mylogfunc.apply(Math.max(gamma[sizei][cs1index], gamma[sizei][cs2index]))
                                + mylogfunc.apply(Math.max(gamma[sizej][cs1index], gamma[sizej][cs2index])));
                    } else if (sizei == spCleavIndex) {
                        cleavscore = mylogfunc.apply(Math.max(gamma[sizej][cs1index], gamma[sizej][cs2index]));
                    } else if (sizej == lengthprotein - 1) {
                        cleavscore = mylogfunc.apply(Math.max(gamma[sizei][cs1index], gamma[sizei][cs2index]));
                    }
                    score += cleavscore;
                    // we compute the length score
                    double lengthsscore = mylogfunc.apply(1000 * lambda.pdfLengths[pepindex1][sizej - sizei - 1]);
                    score += lengthsscore;
                    peplengthscore = lengthsscore;
                    if (score > bestpepscore) {
                        bestpepscore = score;
                        bestpeptidescore = peptidescore;
                        bestcleavscore = cleavscore;
                        bestpeplengthscore = peplengthscore;
                        lpep = sizei + 2;
                        rpep = sizej - 1;
                    } // end if
                } // end if j-i > 2
            } // end for j
        } // end for i
        ArrayList alresult = new ArrayList();
        alresult.add(new Double(bestpepscore));
        alresult.add(new Double(lpep));
        alresult.add(new Double(rpep));
        return alresult;
    }

    /* Computes logObs[t][i]: the mean log emission probability of state i
     over the symbols observed at position t of obSeq (symbol 22 is skipped).
     */
    public void computeLogObs(ArrayList obSeq) {
        MyLogFunc mylog = new MyLogFunc();
        logObs = new double[obSeq.size()][lambda.a.length];
        double bmoy = 0;
        int[] multiob = null;
        for (int t = 0; t < obSeq.size(); t++) {
            multiob = (int[]) obSeq.get(t);
            for (int i = 0; i < lambda.a.length; i++) {
                double somme = 0;
                bmoy = 0;
                // We average over the observed symbols
                for (int k = 0; k < multiob.length; k++) {
                    // symbol 22 is left out
                    if (multiob[k] != 22) {
                        bmoy += mylog.apply(lambda.b[i][multiob[k]]);
                        somme++;
                    }

                } // end k
                bmoy /= somme;
                logObs[t][i] = bmoy;
            } // end i
        } // end t

    } // end computeLogObs

    /* Computes logObsForMultipleSequences[r][t][i] for every sequence in obSeqs,
     from the multinomial emissions or, with continuous observations,
     from the Gaussian mixtures of the model in lambda.
     */
    public void computeLogObsForMultipleSequences() {
        MyLogFunc mylog = new MyLogFunc();
        logObsForMultipleSequences = new double[obSeqs.size()][][];
        Algebra alg = new Algebra();

        double[][][][] cov = null;
        double[][][] mus = null;
        DenseDoubleMatrix2D[][] invCovariances = null;
        DenseDoubleMatrix1D[][] muVectors = null;
// pre-compute the mean vectors and inverse covariance matrices of the GMM
        if (lambda.hasContinuousObs) {
            mus = lambda.GaussianMu;
            cov = lambda.GaussianCova;
            invCovariances = new DenseDoubleMatrix2D[lambda.num_states][lambda.numGaussianMixtureComponents];
            muVectors = new DenseDoubleMatrix1D[lambda.num_states][lambda.numGaussianMixtureComponents];
            for (int i = 0; i < lambda.num_states; i++) {
                for (int j = 0; j < lambda.numGaussianMixtureComponents; j++) {
                    DenseDoubleMatrix2D covariances = new DenseDoubleMatrix2D(lambda.dimensionOfData, lambda.dimensionOfData);
                    DenseDoubleMatrix1D muVector = new DenseDoubleMatrix1D(lambda.dimensionOfData);
                    for (int k = 0; k < lambda.dimensionOfData; k++) {
                        // set muVector
                        muVector.setQuick(k, mus[i][j][k]);
                        // set covariances
                        for (int l = 0; l < lambda.dimensionOfData; l++) {
                            covariances.setQuick(k, l, cov[i][j][k][l]);
                        }
                        muVectors[i][j] = muVector;
                    }
                    invCovariances[i][j] = (DenseDoubleMatrix2D) alg.inverse(covariances);
                }
            }
        }

        double somme = 0;
        double bmoy = 0;
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            logObsForMultipleSequences[r] = new double[obseq.size()][lambda.a.length];
            for (int t = 0; t < obseq.size(); t++) {
                if (!lambda.hasContinuousObs) { // we only have multinomial distributions
                    int[] multiob = (int[]) obseq.get(t);
                    for (int i = 0; i < lambda.a.length; i++) {
                        somme = 0;
                        bmoy = 0;
                        // We average over all current aminoacids
                        for (int k = 0; k < multiob.length; k++) {
                            bmoy += mylog.apply(lambda.b[i][multiob[k]]);
                            somme++;
                        } // end k
                        bmoy /= somme;
                        logObsForMultipleSequences[r][t][i] = bmoy;
                    } // end i
                } else if (lambda.hasContinuousObs) {
                    double[] multiob = (double[]) obseq.get(t);
                    DenseDoubleMatrix1D multidimensionalobs = new DenseDoubleMatrix1D(multiob.length);
                    for (int p = 0; p < multiob.length; p++) {
                        multidimensionalobs.setQuick(p, multiob[p]);
                    } // end for p
                    // we have to compute the GMM
                    for (int i = 0; i < lambda.a.length; i++) {
                        logObsForMultipleSequences[r][t][i] = mylog.apply(computeGaussianMixtureProbability(multidimensionalobs, lambda.GaussianWeights[i], muVectors[i], invCovariances[i]));
                    }
                } // end if
            } // end t
        } // end r
    } // end computeLogObsForMultipleSequences

} // end class HmmAlgorithms
