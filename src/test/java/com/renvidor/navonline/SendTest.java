/*
 * Checks how InvoiceSender sends invoices from input/ and where it puts them afterwards. The tests
 * cover the order and method taken from file names, the per-run limit, sending a single file,
 * schema validation, UTF-8 reading, the validate-only run, electronic invoices with their PDF
 * hash, and error answers from the service. Each test prepares input/ with sample copies or edited
 * sample text and calls run. It then checks the stub's recorded transactions, the CSV lines logged
 * by ResultLogger, and the names left in input/, processed/ and error/.
 */
package com.renvidor.navonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class SendTest extends StubTestBase {
    private static final String CREATE = "INV-2026-001.xml";
    private static final String MODIFY = "MODIFY_INV-2026-002.xml";
    private static final String STORNO = "STORNO_INV-2026-003.xml";
    private static final String ANNUL = "ANNULE_INV-2026-004.xml";

    @Test
    public void folderIsSentInNameOrderWithTheMethodOfEachName() throws Exception {
        // The files are written out of order so that the check below proves sending follows sorted
        // names: ANNULE_ < INV- < MODIFY_ < STORNO_.
        for (String name : new String[] {STORNO, MODIFY, ANNUL, CREATE}) {
            sample(name);
        }
        run();
        assertEquals(4, stub.getTransactions().size());
        assertEquals(0, list("input").length);
        final String[] methods = {"ANNUL", "CREATE", "MODIFY", "STORNO"};
        final String[] names = {ANNUL, CREATE, MODIFY, STORNO};
        for (int i = 0; i < 4; i++) {
            // CSV fields used here: 0 invoice number, 1 method, 2 outcome, 3 code, and 5 the
            // transaction id the stub issued.
            final String[] fields = csv.get(i).split(",");
            assertEquals(methods[i] + ",SUCCESS,OK", fields[1] + "," + fields[2] + "," + fields[3]);
            assertTrue(stub.getTransactions().containsKey(fields[5]));
            // Processed names are processed_, an 8-digit date, a 6-digit time and the original
            // name, so they sort in the same order as the input.
            assertTrue(list("processed")[i].matches("processed_\\d{8}_\\d{6}_" + names[i]));
        }
    }

    @Test
    public void filesPerRunHandlesExactlyThatManyFiles() throws Exception {
        sample(CREATE);
        sample(MODIFY);
        sample(STORNO);
        // With -r 2 the first two names in sorted order (INV-2026-001.xml, MODIFY_) are sent and
        // STORNO_ stays in input/.
        run("-r", "2");
        assertEquals(2, stub.getTransactions().size());
        assertArrayEquals(new String[] {STORNO}, list("input"));
    }

    @Test
    public void singleFileIsSentToTheServiceUrlSwitch() throws Exception {
        props.setProperty("scanfolder", "FALSE");
        props.setProperty("serviceurl", "");
        sample(CREATE);
        final File modify = sample(MODIFY);
        // With scanning off and an empty serviceurl, only the file given by -f is sent, to the URL
        // given by -u; the other file stays untouched.
        run("-f", modify.getPath(), "-u", url());
        assertEquals(1, stub.getTransactions().size());
        assertArrayEquals(new String[] {CREATE}, list("input"));
        assertTrue(csv.get(0).startsWith("INV-2026-002,MODIFY,SUCCESS,OK,"));
    }

    @Test
    public void invoiceBreakingTheSchemaIsNotSentUnlessValidationIsOff() throws Exception {
        // Renaming invoiceNumber breaks the schema, so the file goes to error/ under a prefixed
        // name, and its CSV line has an empty invoice number and a message naming the element.
        write("BAD.xml", sampleText(CREATE).replace("invoiceNumber", "invoiceNo"));
        run();
        assertEquals(0, stub.getTransactions().size());
        assertTrue(list("error")[0].endsWith("_BAD.xml"));
        assertTrue(csv.get(0), csv.get(0).matches(",CREATE,FAILURE,INTERNAL_EXCEPTION,.*invoiceNumber.*"));

        // The first run moved BAD.xml to error/, so it is written again; with -l it reaches the
        // stub, which counts the transaction whatever status its operation gets.
        write("BAD.xml", sampleText(CREATE).replace("invoiceNumber", "invoiceNo"));
        run("-l");
        assertEquals(1, stub.getTransactions().size());
    }

    @Test
    public void invoiceIsReadAsUtf8WithItsLineBreaks() throws Exception {
        // An accented invoice number and a line break inside the root start tag must both survive
        // reading.
        write("ACC.xml", sampleText(CREATE).replace("INV-2026-001", "SZÁMLA-1").replace("<InvoiceData xmlns", "<InvoiceData\nxmlns"));
        run();
        assertTrue(csv.get(0), csv.get(0).startsWith("SZÁMLA-1,CREATE,SUCCESS,OK,"));
    }

    @Test
    public void validateOnlySendsNothingButMovesAndLogs() throws Exception {
        sample(CREATE);
        // With -s nothing reaches the stub, yet the file still moves to processed/ and logs
        // SUCCESS; the code field is not checked.
        run("-s");
        assertEquals(0, stub.getTransactions().size());
        assertTrue(list("processed")[0].endsWith(CREATE));
        assertTrue(csv.get(0).startsWith("INV-2026-001,CREATE,SUCCESS,"));
    }

    @Test
    public void electronicInvoiceSendsThePdfHashAndWaitsForAMissingPdf() throws Exception {
        // The PDF folder is set to input/, so E1.pdf sits beside E1.xml and E2.xml has no PDF.
        props.setProperty("pdfsfolder", dir + "/input/");
        final String electronic = sampleText(CREATE).replace("PAPER", "ELECTRONIC");
        write("E1.xml", electronic);
        write("E2.xml", electronic);
        final byte[] pdf = "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "input/E1.pdf").toPath(), pdf);
        run("-e");
        // The expected hash is the upper-case hex SHA3-512 of the PDF bytes; the stub keeps it as
        // the fourth field of the operation result.
        final String hash = DigestUtils.sha3_512Hex(pdf).toUpperCase();
        assertEquals(1, stub.getTransactions().size());
        assertEquals(hash, stub.getTransactions().values().iterator().next().results.get(0)[3]);
        final String[] processed = list("processed");
        assertEquals(hash, new String(Files.readAllBytes(new File(dir, "processed/" + processed[1]).toPath()), StandardCharsets.UTF_8));
        // Sorted, processed/ holds the sent XML first and then the same name plus .hash, which
        // contains the hash.
        assertEquals(processed[0] + ".hash", processed[1]);
        // E2.xml waits in input/ for its PDF and logs no CSV line, and E1.pdf is left in place.
        assertArrayEquals(new String[] {"E1.pdf", "E2.xml"}, list("input"));
        assertEquals(1, csv.size());
    }

    @Test
    public void errorAnswerMovesTheFileToErrorWithTheReason() throws Exception {
        // A wrong signature key makes the stub reject the first signed request with
        // INVALID_REQUEST_SIGNATURE, so no transaction is recorded and the file goes to error/
        // prefixed ERROR_.
        props.setProperty("signaturekey", "wrong");
        sample(CREATE);
        run();
        assertEquals(0, stub.getTransactions().size());
        assertTrue(list("error")[0].startsWith("ERROR_"));
        assertTrue(csv.get(0), csv.get(0).contains(",FAILURE,") && csv.get(0).contains("INVALID_REQUEST_SIGNATURE"));
    }
}
