/*
 * Starts InvoiceSender's main in a separate JVM that uses the test's own class path, and checks
 * its help and version output. Each run passes a lock file inside a temporary folder. The child
 * has to exit with status 0 and must leave no lock file behind.
 */
package com.renvidor.navonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stderr is merged into stdout so that a failed assertion shows everything the child printed.
     * The stream is read to its end before waitFor, so the child cannot block on a full pipe.
     */
    private String runChild(String option) throws Exception {
        final File lock = new File(tmp.getRoot(), "test.lock");
        final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), InvoiceSender.class.getName(), option, "-k", lock.getPath())
                .redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is the failure message, so a non-zero exit shows why the child
        // stopped.
        assertEquals(output, 0, process.waitFor());
        assertFalse(lock.exists());
        return output;
    }

    @Test
    public void helpListsEverySwitchAndVersionLogsTheVersionLine() throws Exception {
        final String help = runChild("-h");
        // Only the long option names are checked, and only as substrings of the help text.
        for (String option : new String[] {"--config", "--serviceurl", "--xmlfile", "--lockfile", "--einvoiceing", "--transactionsquery"}) {
            assertTrue(option, help.contains(option));
        }
        assertTrue(runChild("-v").contains("InvoiceSender 2018-2021. V3.5.1"));
    }
}
