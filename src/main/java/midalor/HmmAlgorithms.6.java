package midalor;

import java.io.Serializable;
import java.util.ArrayList;

public class HmmAlgorithms implements Serializable
{
    public Model lambda;

    private double[][] alpha;
    private double[][] beta;
    public double[][][] betaForMultipleSequences;
    public double[][] gamma;
    public double[] obsSeqProbaForMultipleSequences;
    public double obsSeqProbaForMultipleSequencesOverall;
    private double[] scaleFactor;
    public double[][] scaleFactorForMultipleSequences;
    public int len_obseq = 0;
    public ArrayList obSeq;
    public ArrayList obSeqs;

    public double[][][][][] alphaForMultipleSequencesForProtGeneModels;
    public double[][][][][] betaForMultipleSequencesForProtGeneModels;
    public double[][][][][] gammaForMultipleSequencesForProtGeneModels;
    public double[][] a;
    public double[][][] logObsForMultipleSequences;
    public double[][][] probaObsForMultipleSequences;
    public double[][][][] probaObsForMultipleSequencesForProtGeneModels;

    public double forwardAlgoForMultipleSequencesForProtGeneModels2() {
        if (lambda.isReady == false) {
            System.err.println("THE MODEL HAS TO BE READY BEFORE YOU USE IT");
            System.exit(1);
        }
        double sum = 0;
        Model model = lambda;
        MyLogFunc mylogfunc = new MyLogFunc();
        double overallLikelihood = 0;
        obSeqs = obSeqs;
        computeProbaObsForMultipleSequences();
        computeProbaObsForMultipleSequencesForProtGeneModels();
        alphaForMultipleSequencesForProtGeneModels = new double[obSeqs.size()][][][][];
        betaForMultipleSequencesForProtGeneModels = new double[obSeqs.size()][][][][];
        gammaForMultipleSequencesForProtGeneModels = new double[obSeqs.size()][][][][];
        scaleFactorForMultipleSequences = new double[obSeqs.size()][];
        obsSeqProbaForMultipleSequences = new double[obSeqs.size()];
        for (int r = 0; r < obSeqs.size(); r++) {
            int multcount = 1;
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            alphaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.getNumStates()][3][];
            betaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.getNumStates()][3][];
            gammaForMultipleSequencesForProtGeneModels[r] = new double[obseq.size()][lambda.getNumStates()][3][];
            scaleFactorForMultipleSequences[r] = new double[obseq.size()];
            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    alphaForMultipleSequencesForProtGeneModels[r][0][i][p] = new double[lambda.proteinModels[i].num_states];
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j] = lambda.pi[i] * probaObsForMultipleSequences[r][0][i] * lambda.proteinModels[i].pi[j];
                        scaleFactorForMultipleSequences[r][0] += alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j];
                    }
                }
            }

            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        alphaForMultipleSequencesForProtGeneModels[r][0][i][p][j] /= scaleFactorForMultipleSequences[r][0];
                    }
                }
            }
            for (int t = 1; t < obseq.size(); t++) {
                if (t == 1000 * multcount) {
                    System.out.println("induction of forward algorithm ".concat(String.valueOf(String.valueOf(t))));
                    multcount++;
                }
                for (int j = 0; j < getNumStates(); j++) {
                    alphaForMultipleSequencesForProtGeneModels[r][t][j] = new double[3][lambda.proteinModels[j].num_states];
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            // codon position of the previous step (cycles 0, 1, 2)
                            int previousp = p - 1;
                            if (previousp == -1) {
                                previousp = 2;
                            }
                            for (int k = 0; k < lambda.condA[j].length; k++) {
                                int s = lambda.condA[j][k];
                                double intermediateSum = 0;
                                if (s == j) {
                                    if (p == 0 && (t < obseq.size() - 2)) {
                                        for (int q = 0; q < lambda.proteinModels[j].condA[l].length; q++) {
                                            int m = lambda.proteinModels[j].condA[l][q];
                                            intermediateSum += alphaForMultipleSequencesForProtGeneModels[r][t - 1][j][previousp][m] * lambda.proteinModels[j].a[m][l];
                                        }

                                        intermediateSum *= probaObsForMultipleSequencesForProtGeneModels[r][t][j][l];
                                    } else if (p != 0 || (t >= obseq.size() - 2))
                                    {
                                        intermediateSum = alphaForMultipleSequencesForProtGeneModels[r][t - 1][j][previousp][l] * 0.05;
                                    }
                                } else if (s != j) {
                                    double mymax = Double.NEGATIVE_INFINITY;
                                    for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
                                        for (int n = 0; n < 3; n++) {
                                            intermediateSum += alphaForMultipleSequencesForProtGeneModels[r][t - 1][s][n][m];
                                        }
                                    }

                                    if (p == 0 && (t < obseq.size() - 2)) {
                                        intermediateSum *= lambda.proteinModels[j].pi[l] * probaObsForMultipleSequencesForProtGeneModels[r][t][j][l];
                                    } else if (p != 0 || (t >= obseq.size() - 2)) {
                                        intermediateSum *= lambda.proteinModels[j].pi[l] * 0.05;
                                    }
                                }
                                alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum * lambda.a[s][j];
                            }
                            alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] *= probaObsForMultipleSequences[r][t][j];
                            scaleFactorForMultipleSequences[r][t] += alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                        }
                    }
                }
                for (int j = 0; j < getNumStates(); j++) {
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l] /= scaleFactorForMultipleSequences[r][t];
                        }
                    }
                }
            }
            System.out.println("termination of forward algorithm");
            for (int t = 0; t < obseq.size(); t++)
            {
                obsSeqProbaForMultipleSequences[r] += Math.log(scaleFactorForMultipleSequences[r][t]);
            }
            overallLikelihood += obsSeqProbaForMultipleSequences[r];
        }
        obsSeqProbaForMultipleSequencesOverall = overallLikelihood;
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            for (int t = 0; t < obseq.size(); t++) {
                double max = -10000000000L;
                String beststate = "";
                String bestgenestate = "";
                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            if (max <= alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(lambda.labels[j]))).append(" ").append(p).append(" ").append(lambda.proteinModels[j].labels[l])));
                                max = alphaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                                bestgenestate = lambda.labels[j];
                            }
                        }
                    }
                }
            }
        }
        System.out.println("Final proba ".concat(String.valueOf(String.valueOf(obsSeqProbaForMultipleSequencesOverall))));
        return overallLikelihood;
    }

    public void backwardAlgo() {
        double sum = 0;

        for (int j = 0; j < getNumStates(); j++) {
            beta[len_obseq - 1][j] = 1 / (scaleFactor[len_obseq - 1]);
        }

        for (int t = obSeq.size() - 2; t >= 0; t--)
        {
            for (int i = 0; i < getNumStates(); i++)
            {
                for (int k = 0; k < lambda.condAInv[i].length; k++)
                {
                    int j = lambda.condAInv[i][k];
                    beta[t][i] += a[i][j] * Math.exp(getLogObs()[t + 1][j]) * beta[t + 1][j];
                }
                beta[t][i] /= scaleFactor[t];
            }
        }
    }

    public void backwardAlgoForMultipleSequences() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);

            for (int j = 0; j < getNumStates(); j++) {
                this.betaForMultipleSequences[r][obseq.size() - 1][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
            }

            for (int t = obseq.size() - 2; t >= 0; t--)
            {
                for (int i = 0; i < getNumStates(); i++)
                {
                    for (int k = 0; k < lambda.condAInv[i].length; k++)
                    {
                        int j = lambda.condAInv[i][k];

                        betaForMultipleSequences[r][t][i] +=  Math.exp(Math.log(lambda.a[i][j]) +logObsForMultipleSequences[r][t + 1][j]+ Math.log(betaForMultipleSequences[r][t + 1][j]));
                    }

                    betaForMultipleSequences[r][t][i] /= scaleFactorForMultipleSequences[r][t];
                }
            }
        }
    }

    public void backwardAlgoForMultipleSequencesFast() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);

            for (int j = 0; j < getNumStates(); j++) {
                this.betaForMultipleSequences[r][obseq.size() - 1][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
            }

            for (int t = obseq.size() - 2; t >= 0; t--)
            {
                for (int i = 0; i < getNumStates(); i++)
                {
                    for (int k = 0; k < lambda.condAInv[i].length; k++)
                    {
                        int j = lambda.condAInv[i][k];
                        betaForMultipleSequences[r][t][i] += lambda.a[i][j] * probaObsForMultipleSequences[r][t + 1][j] * betaForMultipleSequences[r][t + 1][j];
                    }

                    betaForMultipleSequences[r][t][i] /= scaleFactorForMultipleSequences[r][t];
                }
            }
        }
    }

    public void backwardAlgoForMultipleSequencesForProtGeneModels() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            int multcount = 1;
            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p] = new double[lambda.proteinModels[i].num_states];
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
                    }
                }
            }

            for (int t = obseq.size() - 2; t >= 0; t--) {

                if (obseq.size() - t == 1000 * multcount) {
                    System.out.println("induction of backward algorithm ".concat(String.valueOf(String.valueOf(obseq.size() - t))));
                    multcount++;
                }
                for (int j = 0; j < getNumStates(); j++) {
                    betaForMultipleSequencesForProtGeneModels[r][t][j] = new double[3][lambda.proteinModels[j].num_states];
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            // codon position of the next step (cycles 0, 1, 2)
                            int nextp = p + 1;
                            if (nextp == 3) {
                                nextp = 0;
                            }
                            for (int k = 0; k < lambda.condAInv[j].length; k++) {
                                int s = lambda.condAInv[j][k];
                                double intermediateSum = 0;

                                if (s == j) {
                                    if (p == 2 && (t < obseq.size() - 3))
                                    {
                                        if (p == 2 && (t < obseq.size() - 3))
                                        {
                                            for (int q = 0; q < lambda.proteinModels[j].condAInv[l].length; q++) {
                                                int m = lambda.proteinModels[j].condAInv[l][q];
                                                intermediateSum += lambda.proteinModels[j].a[l][m] * betaForMultipleSequencesForProtGeneModels[r][t + 1][j][nextp][m] * probaObsForMultipleSequencesForProtGeneModels[r][t + 1][j][m];
                                            }
                                        }
                                    } else {
                                        intermediateSum = betaForMultipleSequencesForProtGeneModels[r][t + 1][s][nextp][l];
                                    }
                                } else if (s != j) {
                                    double mymax = -10000000000L;
                                    for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
                                        for (int n = 0; n < 3; n++) {
                                            double sum = betaForMultipleSequencesForProtGeneModels[r][t + 1][s][n][m] * lambda.proteinModels[s].pi[m];
                                            intermediateSum += betaForMultipleSequencesForProtGeneModels[r][t + 1][s][n][m] * lambda.proteinModels[s].pi[m];
                                        }
                                    }
                                    intermediateSum = 0.05 * intermediateSum;
                                }

                                betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum * lambda.a[j][s] * probaObsForMultipleSequences[r][t + 1][s];
                            }
                            betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] /= scaleFactorForMultipleSequences[r][t];
                        }
                    }
                }
            }
            for (int t = 0; t < obseq.size(); t++) {
                double max = -10000000000L;
                String beststate = "";
                String bestgenestate = "";

                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            if (max <= betaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = lambda.labels[j] + " " + p + " " + lambda.proteinModels[j].labels[l];
                                max = betaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                                bestgenestate = lambda.labels[j];
                            }
                        }
                    }
                }
            }
        }
    }

    public void backwardAlgoForMultipleSequencesForProtGeneModels2() {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            int multcount = 1;
            for (int i = 0; i < getNumStates(); i++) {
                for (int p = 0; p < 3; p++) {
                    betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p] = new double[lambda.proteinModels[i].num_states];
                    for (int j = 0; j < lambda.proteinModels[i].num_states; j++) {
                        betaForMultipleSequencesForProtGeneModels[r][obseq.size() - 1][i][p][j] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);
                    }
                }
            }

            for (int t = obseq.size() - 2; t >= 0; t--) {

                if (obseq.size() - t == 1000 * multcount) {
                    System.out.println("induction of backward algorithm ".concat(String.valueOf(String.valueOf(obseq.size() - t))));
                    multcount++;
                }
                for (int j = 0; j < getNumStates(); j++) {
                    betaForMultipleSequencesForProtGeneModels[r][t][j] = new double[3][lambda.proteinModels[j].num_states];
                    for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                        for (int p = 0; p < 3; p++) {
                            // codon position of the next step (cycles 0, 1, 2)
                            int nextp = p + 1;
                            if (nextp == 3) {
                                nextp = 0;
                            }
                            for (int k = 0; k < lambda.condAInv[j].length; k++) {
                                int s = lambda.condAInv[j][k];
                                double intermediateSum = 0;

                                if (s == j) {
                                    if (p == 2 && (t < obseq.size() - 3))
                                    {
                                        if (p == 2 && (t < obseq.size() - 3))
                                        {
                                            for (int q = 0; q < lambda.proteinModels[j].condAInv[l].length; q++) {
                                                int m = lambda.proteinModels[j].condAInv[l][q];
                                                intermediateSum += lambda.proteinModels[j].a[l][m] * betaForMultipleSequencesForProtGeneModels[r][t + 1][j][nextp][m] * probaObsForMultipleSequencesForProtGeneModels[r][t + 1][j][m];
                                            }
                                        }
                                    } else {
                                        intermediateSum = betaForMultipleSequencesForProtGeneModels[r][t + 1][j][nextp][l]*0.05;
                                    }
                                } else if (s != j) {
                                    double mymax = Double.NEGATIVE_INFINITY;
                                    for (int m = 0; m < lambda.proteinModels[s].num_states; m++) {
                                        for (int n = 0; n < 3; n++) {
                                            if (n == 0 && (t < obseq.size() - 3))
                                            {
                                                intermediateSum += probaObsForMultipleSequencesForProtGeneModels[r][t + 1][s][m] * betaForMultipleSequencesForProtGeneModels[r][t + 1][s][n][m] * lambda.proteinModels[s].pi[m];
                                            } else if (n != 0 || (t >= obseq.size() - 3)) {
                                                intermediateSum += 0.05 * betaForMultipleSequencesForProtGeneModels[r][t + 1][s][n][m] * lambda.proteinModels[s].pi[m];
                                            }
                                        }
                                    }
                                }

                                betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] += intermediateSum * lambda.a[j][s] * probaObsForMultipleSequences[r][t + 1][s];
                            }
                            betaForMultipleSequencesForProtGeneModels[r][t][j][p][l] /= scaleFactorForMultipleSequences[r][t];
                        }
                    }
                }
            }
            for (int t = 0; t < obseq.size(); t++) {
                double max = -10000000000L;
                String beststate = "";
                String bestgenestate = "";

                for (int j = 0; j < getNumStates(); j++) {
                    for (int p = 0; p < 3; p++) {
                        for (int l = 0; l < lambda.proteinModels[j].num_states; l++) {
                            if (max <= betaForMultipleSequencesForProtGeneModels[r][t][j][p][l]) {
                                beststate = lambda.labels[j] + " " + p + " " + lambda.proteinModels[j].labels[l];
                                max = betaForMultipleSequencesForProtGeneModels[r][t][j][p][l];
                                bestgenestate = lambda.labels[j];
                            }
                        }
                    }
                }
            }
        }
    }

    public void backwardAlgoForMultipleSequences(ArrayList constraints) {
        for (int r = 0; r < obSeqs.size(); r++) {
            ArrayList obseq = (ArrayList) obSeqs.get(r);
            int[] constraint = (int[]) constraints.get(r);

            betaForMultipleSequences[r][obseq.size() - 1][constraint[1]] = 1 / (scaleFactorForMultipleSequences[r][obseq.size() - 1]);

            for (int t = obseq.size() - 2; t >= 0; t--) {
                for (int i = 0; i < getNumStates(); i++)
                {
                    for (int k = 0; k < lambda.condAInv[i].length; k++) {
                        int j = lambda.condAInv[i][k];
                        betaForMultipleSequences[r][t][i] += a[i][j] * Math.exp(logObsForMultipleSequences[r][t + 1][j]) * betaForMultipleSequences[r][t + 1][j];
                    }

                    betaForMultipleSequences[r][t][i] /= scaleFactorForMultipleSequences[r][t];
                }
            }
        }
    }

    public void computeGamma() {
		for (int t = 0; t < len_obseq; t++)
		{
			double sum = 0;

			for (int i = 0; i < getNumStates(); i++) {
				gamma[t][i] = alpha[t][i] * beta[t][i];
				sum += gamma[t][i];
			}
			for (int i = 0; i < getNumStates(); i++) {
				gamma[t][i] /= sum;
			}
		}
    }

}
