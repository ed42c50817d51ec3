/*
 * Runs InvoiceSender against an H2 database file in the base class's folder. The tests check the
 * requests table, the .resp files in output and the lines collected in csv. The last test drives
 * DatabaseHandler directly: it logs rows, changes their query status and reads back which
 * transactions are still open.
 */
package com.renvidor.navonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class DatabaseTest extends StubTestBase {
    private static final String CREATE = "INV-2026-001.xml";

    /**
     * The form taken by -db and by DatabaseHandler, without the jdbc: prefix; row adds that prefix
     * for DriverManager.
     */
    private String db() {
        return "h2:" + dir + "/db";
    }

    /** querystatus and queryattemptno of the row logged for the file's call. */
    private String row(String filename) throws SQLException {
        // Connects with user sa and a null password.
        try (Connection conn = DriverManager.getConnection("jdbc:" + db(), "sa", null);
             PreparedStatement stmt = conn.prepareStatement("SELECT querystatus, queryattemptno FROM requests WHERE filename LIKE ?")) {
            // The leading % matches any stored filename that ends with the given name.
            stmt.setString(1, "%" + filename);
            final ResultSet rs = stmt.executeQuery();
            rs.next();
            // Returns status and attempt count joined by a slash; for example PROCESSING/1 means
            // the status is PROCESSING after one query.
            return rs.getString(1) + "/" + rs.getInt(2);
        }
    }

    private String response(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "output/" + name + ".resp").toPath()), StandardCharsets.UTF_8);
    }

    private String transactionId(int line) {
        return csv.get(line).split(",")[5];
    }

    @Test
    public void sentInvoicesAreQueriedUntilFinalWithResponsesNamedAfterTheFiles() throws Exception {
        // The first run sends and queries once, which gives PROCESSING/1 and a response holding
        // the transaction id and PROCESSING.
        sample(CREATE);
        run("-db", db());
        final String first = transactionId(0);
        assertEquals("PROCESSING/1", row(CREATE));
        assertEquals(first + ",PROCESSING,,0,\n", response(CREATE));
        new File(dir, "output/" + CREATE + ".resp").delete();

        sample("MODIFY_INV-2026-002.xml");
        // With -rfo the earlier CREATE is queried again and reaches DONE/2, and its response is
        // rewritten. The MODIFY is still processing, so the output folder holds only the CREATE
        // response.
        run("-db", db(), "-rfo");
        assertEquals("DONE/2", row(CREATE));
        assertEquals("PROCESSING/1", row("MODIFY_INV-2026-002.xml"));
        assertArrayEquals(new String[] {CREATE + ".resp"}, list("output"));
        assertEquals(first + ",DONE,,0,\n", response(CREATE));

        csv.clear();
        // With -dbq false and no new files, nothing is recorded. A plain run then queries the one
        // open transaction, the MODIFY, and records a single QUERY line that reached DONE.
        run("-db", db(), "-dbq", "false");
        assertTrue(csv.isEmpty());
        run("-db", db());
        assertEquals(1, csv.size());
        assertTrue(csv.get(0).startsWith(",QUERY,SUCCESS,DONE,"));
    }

    @Test
    public void queryFileQueriesItsTransactionAndUpdatesTheRow() throws Exception {
        sample(CREATE);
        run("-db", db(), "-dbq", "false");
        // The sample query file gets the real transaction id put in its placeholder. A run whose
        // answer is still PROCESSING records FAILURE and leaves the row at PROCESSING/1.
        write("QUERY_1.xml", sampleText("QUERY_INV-2026-001.xml").replace("PUT_TRANSACTION_ID_HERE", transactionId(0)));
        run("-db", db(), "-dbq", "false");
        assertTrue(csv.get(1).startsWith(",QUERY,FAILURE,PROCESSING,"));
        assertEquals("PROCESSING/1", row(CREATE));
        assertEquals(transactionId(0) + ",PROCESSING,,0,\n", response(CREATE));

        write("QUERY_2.xml", sampleText("QUERY_INV-2026-001.xml").replace("PUT_TRANSACTION_ID_HERE", transactionId(0)));
        run();
        assertTrue(csv.get(2), csv.get(2).startsWith(",QUERY,SUCCESS,DONE,"));
    }

    @Test
    public void transactionQueryModeWritesTheNamedResponseOnceFinal() throws Exception {
        sample(CREATE);
        run();
        // The first transaction query writes no file while the status is still processing. The
        // second writes a response named after the -trno value once the status is DONE.
        run("-tq", transactionId(0), "-trno", "MYINVOICE");
        assertEquals(0, list("output").length);
        run("-tq", transactionId(0), "-trno", "MYINVOICE");
        assertEquals(transactionId(0) + ",DONE,,0,\n", response("MYINVOICE"));

        props.setProperty("responsefolder", dir + "/missing/");
        // A response folder that does not exist makes the run throw IOException, and the lock file
        // is still removed.
        assertThrows(IOException.class, () -> run("-tq", transactionId(0), "-trno", "MYINVOICE"));
        assertFalse(new File(dir, "test.lock").exists());
    }

    @Test
    public void invoiceHashOfTheRowIsCarriedIntoTheResponse() throws Exception {
        props.setProperty("pdfsfolder", dir + "/input/");
        // The invoice says ELECTRONIC and a PDF with the same base name sits in pdfsfolder. The
        // response's last field must then equal the upper-case SHA3-512 hash of those three bytes.
        write("E1.xml", sampleText(CREATE).replace("PAPER", "ELECTRONIC"));
        Files.write(new File(dir, "input/E1.pdf").toPath(), new byte[] {1, 2, 3});
        run("-db", db(), "-e");
        assertTrue(response("E1.xml").endsWith(",1," + NavRestHandler.getInvoiceHashFromPDF(dir + "/input/E1.pdf") + "\n"));
    }

    @Test
    public void tablesAreNotCreatedWithDontCreate() throws Exception {
        sample(CREATE);
        // On a fresh database, -dbdc makes the run throw SQLException. The counts of input and
        // processed together stay at one file, so the invoice is neither lost nor copied.
        assertThrows(SQLException.class, () -> run("-db", db(), "-dbdc", "-s"));
        assertEquals(1, list("input").length + list("processed").length);
    }

    @Test
    public void openQueriesStopAtFinalStatusAndAttemptLimitAndPendingIsSummarised() throws Exception {
        // T1 to T5 are logged as sent with true, and TF with false and ERROR. The QUERY row logged
        // for T1 with DONE does not close T1. T2 and T3 get final statuses, and T4 has two
        // PROCESSING query attempts.
        final DatabaseHandler handler = new DatabaseHandler(db(), "sa", null, false);
        for (String tx : new String[] {"T1", "T2", "T3", "T4", "T5"}) {
            handler.insertNewLog("V3.0", "INV-" + tx, "CREATE", tx + ".xml", "R", tx, true, "OK", "", false, "");
        }
        handler.insertNewLog("V3.0", "INV-F", "CREATE", "F.xml", "R", "TF", false, "ERROR", "", false, "");
        handler.insertNewLog("V3.0", "", "QUERY", "AUTOQUERY", "R", "T1", true, "DONE", "", false, "");
        handler.updateInvoicePkidByQueryStatus(handler.getInvoicePkIdFromTranactionId("T2"), "DONE", "");
        handler.updateInvoicePkidByQueryStatus(handler.getInvoicePkIdFromTranactionId("T3"), "ABORTED", "SCHEMA_VIOLATION");
        handler.updateInvoicePkidByQueryStatus(handler.getInvoicePkIdFromTranactionId("T4"), "PROCESSING", "");
        handler.updateInvoicePkidByQueryStatus(handler.getInvoicePkIdFromTranactionId("T4"), "PROCESSING", "");

        // With an attempt limit of 2, T4 drops out because it already has two attempts. With 3 it
        // is included, and a row limit of 1 leaves only T1.
        assertEquals(Arrays.asList("T1", "T5"), handler.getNextOpenQueries(100, 2));
        assertEquals(Arrays.asList("T1", "T4", "T5"), handler.getNextOpenQueries(100, 3));
        assertEquals(Arrays.asList("T1"), handler.getNextOpenQueries(1, 3));
        assertEquals("T4.xml", handler.getOriginalFilenameFromTransactionId("T4"));

        handler.listPendingInfo();
        // Pending means T1, T4 and T5, and 2 is T4's attempt count.
        assertTrue(dblog.containsAll(Arrays.asList("Count of pending queries: 3", "Max of query attempts: 2")));
        handler.connClose();
    }
}
