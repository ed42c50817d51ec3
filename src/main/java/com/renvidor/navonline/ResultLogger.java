/*
 * Records the outcome of each service call as a CSV line in the log and, when a DatabaseHandler is
 * given, as a row through insertNewLog. It also writes status query answers as one-line CSV
 * response files named after the invoice file. These files go through a temporary name, so a
 * finished file appears whole. All members are static and the class has no usable instances.
 */
package com.renvidor.navonline;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1192")
public class ResultLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResultLogger.class);

    /**
     * Throwing here means even reflective construction fails.
     */
    private ResultLogger() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * static method to escape all fields into a CSV line, log it and store the entry in the database if a handler is given
     * @param dbhandler DatabaseHandler object, may be null
     * @param protocol protocol type
     * @param invoiceNo invoice number
     * @param method method called
     * @param filename invoice filename
     * @param requestId requestID sent
     * @param transactionId transaction id received
     * @param result true if success, false if failure
     * @param successcode result code received
     * @param statusmsg status message
     * @param isEInvoice true if E-invoice
     * @param invoiceHash invoice hash
     * @throws SQLException if DB error
     */
    public static void doResultLogEntry(DatabaseHandler dbhandler, String protocol, String invoiceNo, String method,
                                        String filename, String requestId, String transactionId,
                                        boolean result, String successcode, String statusmsg,
                                        boolean isEInvoice, String invoiceHash) throws SQLException {
        // Columns in order are invoice number, method, SUCCESS or FAILURE, result code, request
        // id, transaction id, filename, status message, 1 or 0 for e-invoice, and hash; protocol
        // is left out. escapeCsv quotes a field only when it holds a comma, quote or line break,
        // so a,b becomes "a,b".
        StringBuilder bldr = new StringBuilder();
        bldr.append(StringEscapeUtils.escapeCsv(invoiceNo));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(method));
        bldr.append(',');
        if (result) {
            bldr.append("SUCCESS,");
        } else {
            bldr.append("FAILURE,");
        }
        bldr.append(StringEscapeUtils.escapeCsv(successcode));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(requestId));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(transactionId));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(filename));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(statusmsg));
        bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(isEInvoice ? "1":"0"));
                bldr.append(',');
        bldr.append(StringEscapeUtils.escapeCsv(invoiceHash));

        // The line is logged before the database insert, so it stays in the log even if the insert
        // throws.
        doLogResult(bldr.toString());
        // Without a handler only the log line is produced; the database copy keeps the fields in
        // full except statusmsg, which insertNewLog trims to 100 characters.
        if (dbhandler!=null) {
            dbhandler.insertNewLog(protocol, invoiceNo, method,
                    filename, requestId, transactionId,
                    result, successcode, statusmsg,
                    isEInvoice, invoiceHash);
        }
    }

    /**
     * static method to log a result line
     * @param s string to log
     */
    public static void doLogResult(String s) {
        LOGGER.info(s);
    }

    /**
     * Writes the query response as a CSV line to a .resp file, via a .tmp file that is renamed afterwards
     * @param folder outbound folder
     * @param filename invoice filename
     * @param transactionId assigned transaction id
     * @param result actual status received
     * @param resultmsg message of status received
     * @param eInvoicing true if E-invoice
     * @param invoiceHash invoice hash
     * @param resultfinalonly true to write only final (DONE or ABORTED) results
     * @throws IOException if the response file cannot be written
     */
    public static void doWriteQueryResponse(String folder, String filename, String transactionId, String result, String resultmsg, boolean eInvoicing, String invoiceHash, boolean resultfinalonly) throws IOException {
        // With resultfinalonly set, interim statuses write nothing, and the comparison ignores
        // case, so "done" counts as final. result must not be null here, because this check runs
        // outside the try.
        if (resultfinalonly && (!result.equalsIgnoreCase("DONE") && !result.equalsIgnoreCase("ABORTED"))) {
            return;
        }
        BufferedWriter writer = null;
        try {
            // folder is joined by plain concatenation and must end with a path separator; "out/"
            // and "inv1.xml" give "out/inv1.xml.resp".
            String fnametmp = folder+filename+".tmp";
            String fname = folder+filename+".resp";
            File logFileTmp = new File(fnametmp);
            File logFile = new File(fname);
            writer = new BufferedWriter(new FileWriter(logFileTmp));
            writer.write(StringEscapeUtils.escapeCsv(transactionId));
            writer.write(",");
            writer.write(StringEscapeUtils.escapeCsv(result));
            writer.write(",");
            writer.write(StringEscapeUtils.escapeCsv(resultmsg));
            writer.write(",");
            // The e-invoice flag is written as 1 or 0 without escaping, since it cannot hold
            // special characters.
            writer.write(eInvoicing?"1":"0");
            writer.write(",");
            writer.write(StringEscapeUtils.escapeCsv(invoiceHash));
            writer.write("\n");
            // Closing before the rename flushes the content, and setting writer to null keeps
            // finally from closing it twice.
            writer.close();
            writer =null;
            // A failed rename is only logged, and the .tmp file is left in place.
            if (!logFileTmp.renameTo(logFile)) {
                LOGGER.error("Unable to rename response file tmp: {}", fnametmp);
            }
        } catch (Exception e) {
            LOGGER.error("ERROR writing response file: {}", e);
            throw e;
        } finally {
            if (writer!=null) {
                writer.close();
            }
        }
    }
}
