/*
 * Checks when a run of InvoiceSender goes ahead and when it stops: the lock file and its age, a
 * missing input folder or schema, the proxy switches, and the properties that map file names to
 * methods. Each test fills input/ through the base class helpers and calls run with command-line
 * switches. It then reads the outcome from the stub's transactions, the folder listings and the
 * captured CSV lines.
 */
package com.renvidor.navonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class RunControlTest extends StubTestBase {
    private static final String CREATE = "INV-2026-001.xml";

    @Test
    public void lockRefusesASecondRunUntilItIsOlderThanTheTimeout() throws Exception {
        final File lock = new File(dir, "test.lock");
        assertTrue(lock.createNewFile());
        sample(CREATE);
        // A freshly created lock is younger than the 60 given with -kt, so the run must throw and
        // leave the input file where it was.
        final IllegalStateException refused = assertThrows(IllegalStateException.class, () -> run("-kt", "60"));
        assertTrue(refused.getMessage().contains("LockFile exisits - cannot run"));
        assertTrue(lock.exists());
        assertArrayEquals(new String[] {CREATE}, list("input"));

        // Backdating the lock by 120 000 ms (120 s) makes it older than the timeout of 60, which
        // shows the timeout is counted in seconds; the run then sends the file and deletes the
        // lock.
        assertTrue(lock.setLastModified(System.currentTimeMillis() - 120_000));
        run("-kt", "60");
        assertEquals(1, stub.getTransactions().size());
        assertFalse(lock.exists());
    }

    @Test
    public void missingInputFolderOrSchemaStopsTheRunAndLeavesNoLock() throws Exception {
        sample(CREATE);
        props.setProperty("inputfolder", dir + "/missing/");
        assertThrows(IOException.class, () -> run());
        // Even a run that fails on the missing folder must not leave its lock behind.
        assertFalse(new File(dir, "test.lock").exists());

        props.setProperty("inputfolder", dir + "/input/");
        props.setProperty("invoiceDataValidator", dir + "/missing.xsd");
        assertThrows(IOException.class, () -> run());
        assertEquals(0, stub.getTransactions().size());
    }

    @Test
    public void callsGoThroughTheProxy() throws Exception {
        props.setProperty("serviceurl", "http://nav-service.invalid/");
        sample(CREATE);
        // The .invalid service host cannot be reached directly, so a send can only succeed through
        // the stub acting as proxy; proxy type ftp must fail with InvoiceSenderException and http
        // must succeed.
        assertThrows(InvoiceSenderException.class, () -> run("-p", "-ph", "localhost", "-pp", "" + stub.getPort(), "-pt", "ftp"));
        run("-p", "-ph", "localhost", "-pp", "" + stub.getPort(), "-pt", "http");
        assertEquals(1, stub.getTransactions().size());
        assertTrue(csv.get(0), csv.get(0).startsWith("INV-2026-001,CREATE,SUCCESS,OK,"));
    }

    @Test
    public void filePatternPropertiesChooseTheMethod() throws Exception {
        props.setProperty("modifyfilepattern", "CHG_.*\\.xml");
        props.setProperty("annulfilepattern", "");
        sample(CREATE, "CHG_1.xml");
        sample(CREATE, "MODIFY_2.xml");
        sample("ANNULE_INV-2026-004.xml");
        // In name order the files are ANNULE_, CHG_, MODIFY_. The new modify pattern makes CHG_1 a
        // MODIFY and leaves MODIFY_2 a CREATE, while the empty annul pattern still lets the
        // ANNULE_ name give ANNUL.
        run();
        assertTrue(csv.get(0).startsWith("INV-2026-001,ANNUL,SUCCESS,OK,"));
        assertTrue(csv.get(1).startsWith("INV-2026-001,MODIFY,SUCCESS,OK,"));
        assertTrue(csv.get(2).startsWith("INV-2026-001,CREATE,SUCCESS,OK,"));
    }
}
