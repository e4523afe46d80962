/*
 * Runs PerformTrimming.main on the example alignment and checks both output files column by column
 * against rules recomputed here. It also checks the usage message given with no argument.
 * SimilarityMatrix runs in a child JVM, and its Python-style triangle file and printed normalised
 * matrix are checked. The helpers turn an alignment map into column strings, one character per
 * sequence in map order.
 */
package midalor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

/** The two command-line programs, run through main as a user runs them. */
public class ProgramsTest {

    /**
     * Takes character k of every sequence in the LinkedHashMap's insertion order, so every
     * sequence must be longer than k.
     */
    static String column(LinkedHashMap ali, int k) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = ali.values().iterator(); it.hasNext();) sb.append(((String) it.next()).charAt(k));
        return sb.toString();
    }

    static List<String> columns(LinkedHashMap ali) {
        List<String> res = new ArrayList<String>();
        // The width comes from the first sequence, since all rows of an alignment share one
        // length.
        int len = ((String) ali.values().iterator().next()).length();
        for (int k = 0; k < len; k++) res.add(column(ali, k));
        return res;
    }

    /**
     * Counts different characters in a column, with a gap counting as one character.
     */
    static long distinct(String col) {
        return col.chars().distinct().count();
    }

    @Test
    public void performTrimmingDropsGappyThenVariableColumns() throws Exception {
        Path dir = Files.createTempDirectory("p1");
        Path aln = dir.resolve("example.aln");
        Files.copy(new File("data/example.aln").toPath(), aln);
        PerformTrimming.main(new String[] {aln.toString()});

        List<String> input = columns(PerformTrimming.readAlignment(aln.toString()));
        List<String> expectedIntermediate = new ArrayList<String>();
        for (String col : input) {
            // For 16 sequences, 3 gaps (3/16 = 0.1875) keep a column and 4 gaps (0.25) drop it.
            if (col.chars().filter(c -> c == '-').count() / (double) col.length() < 0.2) expectedIntermediate.add(col);
        }
        assertTrue(expectedIntermediate.size() < input.size());
        List<String> intermediate = columns(PerformTrimming.readAlignment(dir.resolve("example_intermediate.aln").toString()));
        assertEquals(expectedIntermediate, intermediate);

        // the example holds conserved columns (one residue in at least 14 of 16 sequences) and
        // variable ones (16 different residues): only the conserved ones are decoded as H
        List<String> conserved = new ArrayList<String>();
        for (String col : intermediate) {
            // Every kept column is either conserved (at most three characters) or fully variable
            // (all different), so the split below leaves no third kind.
            assertTrue(distinct(col) <= 3 || distinct(col) == col.length());
            if (distinct(col) <= 3) conserved.add(col);
        }
        List<String> fin = columns(PerformTrimming.readAlignment(dir.resolve("example_final.aln").toString()));
        assertEquals(conserved, fin);
    }

    @Test
    public void performTrimmingWithoutArgumentsPrintsUsage() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf));
        try {
            // With no arguments, main writes its usage to standard error and returns without
            // throwing.
            PerformTrimming.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString().startsWith("USAGE: CLUSTAL_ALIGNMENT_FILE"));
    }

    @Test
    public void similarityMatrixWritesPythonTriangleAndNormalises() throws Exception {
        Path dir = Files.createTempDirectory("p2");
        // Where this string is a relative path, it resolves to nested folders inside dir. As the
        // child's working directory is dir, the program finds BLOSUM62.txt there.
        Path folder = dir.resolve("D:/PEPTIDE_HORMONES");
        Files.createDirectories(folder);
        Files.copy(new File("data/BLOSUM62.txt").toPath(), folder.resolve("BLOSUM62.txt"));
        // The child reuses this JVM's classpath to find the class. Standard error is merged so
        // that any failure text shows as the message at the exit-code check.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "midalor.SimilarityMatrix")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());

        List<String> rows = Files.readAllLines(new File("data/BLOSUM62.txt").toPath());
        StringBuilder expected = new StringBuilder("[");
        // Row i of the table (row 0 is the header) contributes cells 1 to i, giving the lower
        // triangle with its diagonal. Every row, the last included, is followed by a comma.
        for (int i = 1; i < rows.size(); i++) {
            String[] cells = rows.get(i).trim().split("\\s+");
            expected.append("[").append(String.join(",", java.util.Arrays.copyOfRange(cells, 1, i + 1))).append("],");
        }
        expected.append("]");
        assertEquals(expected.toString(), new String(Files.readAllBytes(folder.resolve("BLOSUM62_python.txt"))));

        String residues = "ARNDCQEGHILKMFPSTWYV";
        for (int i = 0; i < residues.length(); i++) {
            String r = residues.substring(i, i + 1);
            // Takes the printed line that starts with residue r and a space. That line must hold r
            // followed by 1.0, the self-similarity after normalisation.
            String row = out.split("\n" + r + " ")[1].split("\n")[0];
            assertTrue(out, (" " + row).contains(" " + r + " 1.0 "));
        }
    }
}
