/*
 * Checks that the program, run for two machines against a GENE_PMIDS table with no rows, exits
 * with status 1 and logs that the table must be loaded first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 002_part alone stops on a GENE_PMIDS with no rows. */
public class EmptyTableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void emptyGenePmidsStopsWithStatus1() throws Exception {
        File dir = folder.getRoot();
        // An empty taxid array makes database run the schema but insert no rows, so GENE_PMIDS
        // exists yet holds nothing.
        String url = PrintCorrGeneRangeTest.database(dir, "Oracle", new long[0][]);
        assertEquals(1, PrintCorrGeneRangeTest.run(dir, "2", "sa", "sa", "org.h2.Driver", url, "Oracle"));
        assertTrue(PrintCorrGeneRangeTest.read(dir, "correlationGeneRange.log")
            .contains("The table GENE_PMIDS is empty. Please load this table before you can execute this program"));
    }
}
