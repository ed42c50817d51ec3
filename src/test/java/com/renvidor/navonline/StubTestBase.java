/*
 * Test helper: the NAV service stand-in on a free port, and a working folder with input/,
 * processed/, error/ and output/ whose properties start from the shipped sample.
 */
package com.renvidor.navonline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import nav.NavServiceStub;

public abstract class StubTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final Properties props = new Properties();
    protected NavServiceStub stub;
    protected File dir;
    /** The CSV result lines that ResultLogger logged during the test, and what DatabaseHandler logged. */
    protected final List<String> csv = new ArrayList<>();
    protected final List<String> dblog = new ArrayList<>();
    private final AbstractAppender capture = new AbstractAppender("csv", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            (event.getLoggerName().equals(ResultLogger.class.getName()) ? csv : dblog).add(event.getMessage().getFormattedMessage());
        }
    };

    @Before
    public void startStub() throws IOException {
        try (InputStream in = new FileInputStream("resources/InvoiceSender.properties")) {
            props.load(in);
        }
        stub = new NavServiceStub(0, (Properties) props.clone());
        dir = tmp.getRoot();
        for (String folder : new String[] {"input", "processed", "error", "output"}) {
            new File(dir, folder).mkdir();
            props.setProperty(folder.equals("output") ? "responsefolder" : folder + "folder", dir + "/" + folder + "/");
        }
        props.setProperty("serviceurl", url());
        capture.start();
        ((Logger) LogManager.getLogger(ResultLogger.class)).addAppender(capture);
        ((Logger) LogManager.getLogger(DatabaseHandler.class)).addAppender(capture);
    }

    @After
    public void stopStub() {
        ((Logger) LogManager.getLogger(ResultLogger.class)).removeAppender(capture);
        ((Logger) LogManager.getLogger(DatabaseHandler.class)).removeAppender(capture);
        stub.stop();
    }

    protected String url() {
        return "http://localhost:" + stub.getPort() + "/";
    }

    /** Runs the program as a user would, with the test's properties and a lock file in the working folder. */
    protected void run(String... args) throws Exception {
        final File propsFile = new File(dir, "test.properties");
        try (OutputStream out = new FileOutputStream(propsFile)) {
            props.store(out, null);
        }
        final String[] all = Arrays.copyOf(new String[] {"-c", propsFile.getPath(), "-k", dir + "/test.lock"}, args.length + 4);
        System.arraycopy(args, 0, all, 4, args.length);
        InvoiceSender.main(all);
    }

    /** Copies a file of samples/ into input/, under another name when one is given. */
    protected File sample(String name, String... as) throws IOException {
        final File target = new File(dir, "input/" + (as.length > 0 ? as[0] : name));
        Files.copy(new File("samples/" + name).toPath(), target.toPath());
        return target;
    }

    protected String sampleText(String name) throws IOException {
        return new String(Files.readAllBytes(new File("samples/" + name).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a file into input/. */
    protected void write(String name, String xml) throws IOException {
        Files.write(new File(dir, "input/" + name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    protected String[] list(String folder) {
        final String[] names = new File(dir, folder).list();
        Arrays.sort(names);
        return names;
    }
}
