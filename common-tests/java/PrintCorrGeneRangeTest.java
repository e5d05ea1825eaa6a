import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the module's PrintCorrGeneRange as a user does: a java process of its own in a temporary
 * folder, on an H2 file database made from schema.sql. The parent pom adds this class to every part.
 */
public class PrintCorrGeneRangeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Taxid 7 with genes 10, 13, ..., 37; taxid 9606 with 500 to 504; taxid 10090 with 900 to 915 by 5. */
    static final long[][] SMALL = {
        {7, 10, 10, 3}, {9606, 500, 5, 1}, {10090, 900, 4, 5}};

    /** Taxid t with genes t*10000+1 to t*10000+k. */
    static final long[][] MANY = {
        {7, 70001, 300, 1}, {562, 5620001, 50, 1}, {9606, 96060001, 1200, 1},
        {10090, 100900001, 20, 1}, {10116, 101160001, 600, 1}};

    /**
     * Creates GENE_PMIDS in an H2 file database in dir and fills it; each taxid is given as taxid,
     * first gene, gene count and step. Returns the JDBC URL in the given compatibility mode.
     */
    static String database(File dir, String mode, long[][] taxids) throws Exception {
        String url = "jdbc:h2:file:" + new File(dir, "genes").getAbsolutePath() + ";MODE=" + mode;
        try (Connection conn = DriverManager.getConnection(url, "sa", "sa")) {
            RunScript.execute(conn, Files.newBufferedReader(Path.of("..", "schema.sql")));
            PreparedStatement insert = conn.prepareStatement(
                "INSERT INTO GENE_PMIDS (GPI_LOCAL_TAXID, GPI_GENEID) VALUES (?, ?)");
            for (long[] taxid : taxids) {
                for (long i = 0; i < taxid[2]; i++) {
                    insert.setLong(1, taxid[0]);
                    insert.setLong(2, taxid[1] + i * taxid[3]);
                    insert.addBatch();
                }
            }
            insert.executeBatch();
        }
        return url;
    }

    /** Starts the program in dir with the test class path and returns its exit status. */
    static int run(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "PrintCorrGeneRange"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "console.txt")).start().waitFor();
    }

    static String read(File dir, String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    /** The expected TaxIdRanges.txt: its header and the given rows, columns split by spaces. */
    static String ranges(String... rows) {
        StringBuilder file = new StringBuilder("StartTaxid\tEndTaxid\tStart-GeneId\tEndGeneId\n");
        for (String row : rows) {
            file.append(row.replace(' ', '\t')).append('\n');
        }
        return file.toString();
    }

    @Test
    public void tooFewArgumentsStopWithStatus1() throws Exception {
        File dir = folder.getRoot();
        assertEquals(1, run(dir, "1", "sa", "sa", "org.h2.Driver", "jdbc:h2:mem:"));
        assertTrue(read(dir, "correlationGeneRange.log").contains("Insufficient arguments"));
    }

    @Test
    public void missingDriverFailedConnectionAndUnknownDatabaseTypeAreFatal() throws Exception {
        File dir = folder.getRoot();
        String url = database(dir, "Oracle", SMALL);

        run(dir, "2", "sa", "sa", "org.example.NoSuchDriver", url, "Oracle");
        assertTrue(read(dir, "correlationGeneRange.log")
            .contains("FatalException: exception.FatalException: driver org.example.NoSuchDriver not found"));
        assertEquals("", read(dir, "TaxIdRanges.txt"));

        run(dir, "2", "sa", "wrong", "org.h2.Driver", url, "Oracle");
        assertTrue(read(dir, "correlationGeneRange.log")
            .contains("FatalException: exception.FatalException: SQLException: "));
        assertEquals("", read(dir, "TaxIdRanges.txt"));

        assertEquals(1, run(dir, "2", "sa", "sa", "org.h2.Driver", url, "Sybase"));
        assertTrue(read(dir, "correlationGeneRange.log")
            .contains("SQLException occured: java.sql.SQLException: Unsupported database type: Sybase"));
        assertEquals(ranges(), read(dir, "TaxIdRanges.txt"));
    }

    /** Covers a cut inside the first taxid on its first gene, a second cut in it, and the last machine. */
    @Test
    public void mysqlAndOracleLookupsGiveTheSameRanges() throws Exception {
        File dir = folder.getRoot();
        String expected = ranges("7 7 10 10", "7 7 13 16", "7 10090 19 915");

        assertEquals(0, run(dir, "3", "sa", "sa", "org.h2.Driver", database(dir, "MySQL", SMALL), "MySQL"));
        assertEquals(expected, read(dir, "TaxIdRanges.txt"));

        String oracle = database(folder.newFolder(), "Oracle", SMALL);
        assertEquals(0, run(dir, "3", "sa", "sa", "org.h2.Driver", oracle, "Oracle"));
        assertEquals(expected, read(dir, "TaxIdRanges.txt"));
    }

    /** Whole taxids used up before a cut, several cuts in one taxid, the last machine taking the rest. */
    @Test
    public void rangesCrossWholeTaxidsAndCutOneSeveralTimes() throws Exception {
        File dir = folder.getRoot();
        assertEquals(0, run(dir, "8", "sa", "sa", "org.h2.Driver", database(dir, "Oracle", MANY), "Oracle"));
        assertEquals(ranges(
            "7 9606 70001 96060061", "9606 9606 96060062 96060169", "9606 9606 96060170 96060290",
            "9606 9606 96060291 96060430", "9606 9606 96060431 96060602", "9606 9606 96060603 96060851",
            "9606 10116 96060852 101160104", "10116 10116 101160105 101160600"),
            read(dir, "TaxIdRanges.txt"));
    }

    /** With fewer gene pairs than machines each machine needs none, and the first ends on taxid 5's only gene. */
    @Test
    public void aMachineThatUsesUpItsTaxidEndsInIt() throws Exception {
        File dir = folder.getRoot();
        long[][] taxids = {{5, 50, 1, 1}, {7, 70, 2, 1}};
        assertEquals(0, run(dir, "2", "sa", "sa", "org.h2.Driver", database(dir, "Oracle", taxids), "Oracle"));
        assertEquals(ranges("5 5 50 50", "7 7 70 71"), read(dir, "TaxIdRanges.txt"));
    }
}
