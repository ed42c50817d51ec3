/*
 * Keeps one JDBC connection to a database with a single requests table. The table records every
 * invoice call and tracks the follow-up status queries made against it. The constructor stores the
 * credentials, opens the connection through setDbpath and, unless told not to, creates the table
 * and its indexes. insertNewLog adds one row per call, and getNextOpenQueries then picks
 * successful, unfinished rows by transaction id. updateInvoicePkidByQueryStatus records each query
 * outcome and raises the attempt counter until the row is DONE, ABORTED or out of attempts. Every
 * method works through the same shared conn field.
 */
package com.renvidor.navonline;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1192")
public class DatabaseHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseHandler.class);

    /**
     * JDBC URL without its leading "jdbc:" prefix, which connOpen adds.
     */
    private String dbpath = null;
    /**
     * Null before the first connOpen and after connClose; in that state insertNewLog does nothing
     * and the other query methods throw NullPointerException.
     */
    private Connection conn = null;
    private String dbuser = null;
    private String dbpassword = null;

    /**
     * Dates and times are stored as text. queryattemptno starts at 0 and only C_UPD_REQUEST raises
     * it, which is what bounds retries in C_GET_TOQUERY.
     */
    private static final String C_TBL_REQUESTS = "CREATE TABLE IF NOT EXISTS requests (id bigint auto_increment primary key, "
            +"protocol nvarchar(6), "
            +"reqdate nvarchar(12), "
            +"reqtime nvarchar(12), "
            +"invoiceno nvarchar(50), "
            +"method nvarchar(12), "
            +"result nvarchar(12), "
            +"resultcode nvarchar(100), "
            +"requestid nvarchar(30), "
            +"transactionid nvarchar(30), "
            +"queryattemptno int default 0, "
            +"querytime bigint, "
            +"querytimestamp nvarchar(30), "
            + "querystatus nvarchar(50), "
            + "filename nvarchar(300), "
            + "statusmsg nvarchar(100), "
            + "einvoice nvarchar(10), "
            + "invoicehash nvarchar(150) "
            +");";

    /**
     * Each index backs a filter used below: REQ_I2 and REQ_I3 for the invoice and transaction
     * lookups, REQ_I4 for the status and method test, REQ_I5 for the attempt limit.
     */
    private static final String C_TBL_REQ_I1 = "CREATE INDEX IF NOT EXISTS REQ_I1 ON REQUESTS (REQDATE);";
    private static final String C_TBL_REQ_I2 = "CREATE INDEX IF NOT EXISTS REQ_I2 ON REQUESTS (INVOICENO);";
    private static final String C_TBL_REQ_I3 = "CREATE INDEX IF NOT EXISTS REQ_I3 ON REQUESTS (TRANSACTIONID);";
    private static final String C_TBL_REQ_I4 = "CREATE INDEX IF NOT EXISTS REQ_I4 ON REQUESTS (QUERYSTATUS, METHOD);";
    private static final String C_TBL_REQ_I5 = "CREATE INDEX IF NOT EXISTS REQ_I5 ON REQUESTS (QUERYATTEMPTNO);";

    private static final String C_INS_REQUEST = "INSERT INTO requests (protocol, reqdate, reqtime, invoiceno, method, result, "
            + "resultcode, requestid,transactionid, filename, statusmsg, einvoice, invoicehash) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";


    /**
     * Selects rows still awaiting a final status. The first ? caps the row count and the second is
     * the attempt limit, so with a limit of 3, rows at 0, 1 or 2 attempts qualify. Rows logged by
     * the QUERY method itself are skipped, and ORDER BY id returns the oldest first.
     */
    private static final String C_GET_TOQUERY = "SELECT TOP ? transactionid, id  FROM requests "
            + "WHERE  "
            + "invoiceno IS NOT NULL AND  "
            + "result='SUCCESS' AND "
            + "transactionid IS NOT NULL AND  "
            + "(querystatus IS NULL OR (querystatus<>'DONE' AND querystatus<>'ABORTED') ) AND  "
            + "queryattemptno < ? AND " +
              " method<>'QUERY'" +
              "ORDER BY id";

    /**
     * Each status update counts as one attempt; querytime receives epoch seconds and statusmsg is
     * overwritten with the latest message.
     */
    private static final String C_UPD_REQUEST = "UPDATE requests SET  "
            + "queryattemptno = queryattemptno + 1,  "
            + "querytime=?,  "
            + "querytimestamp=?,  "
            + "querystatus=?,  "
            + "statusmsg=? "
            + "WHERE id = ?";

    /**
     * Takes the earliest non-QUERY row for the transaction, that is the submission that produced
     * it.
     */
    private static final String C_GETORIGFILENAME_BYTRID = "SELECT TOP 1 filename FROM requests WHERE  "
            + "transactionid=? AND  "
            + "method<>'QUERY'"
            + " ORDER BY id";


    /**
     * invoiceno>'' keeps only rows with a non-empty invoice number, since NULL fails the
     * comparison too.
     */
    private static final String C_GET_INVOICEPKID_FROM_TRANSID = "SELECT id, invoiceno FROM requests WHERE transactionid=? AND invoiceno>''";

    /**
     * Summarises unfinished CREATE rows whose stored result code is OK; resultcode holds the
     * successcode passed to insertNewLog.
     */
    private static final String C_GETPENDINGINFO = "SELECT count(*) as PendingQueryies, max(QUERYATTEMPTNO) as MaxQueryAttempts, "
            + "min(REQDATE) as OldestPending FROM REQUESTS "
            + "WHERE  "
            + "METHOD='CREATE'  "
            + "AND resultcode='OK' "
            + "AND ((QUERYSTATUS<>'DONE' AND QUERYSTATUS<>'ABORTED' ) OR QUERYSTATUS IS NULL)";
    private static final String C_GETEINVOICEDATA = "SELECT einvoice, invoicehash FROM requests where id=?";


    /**
     * setDbpath opens the connection, so user and password must be set before it; with
     * h2dontcreate false the schema is then created or checked on that connection.
     */
    public DatabaseHandler(String dbpath, String dbuser, String dbpassword, boolean h2dontcreate) throws SQLException {
        setDbpassword(dbpassword);
        setDbuser(dbuser);
        setDbpath(dbpath);
        if (!h2dontcreate) {
            initCheckStructure();
        }
    }

    public String getDbpath() {
        return dbpath;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    /**
     * Changing the path closes any open connection and opens a new one at once, so the credentials
     * must already be set.
     */
    public void setDbpath(String dbpath) throws SQLException {
        this.dbpath = dbpath;
        connClose();
        conn = connOpen();
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public Connection connOpen() throws SQLException {
        // Assigns conn itself without closing an earlier connection; setDbpath calls connClose
        // first so the old one is not left open.
        conn = DriverManager.getConnection("jdbc:" + dbpath, this.getDbuser(), this.getDbpassword());
        LOGGER.info("DB connected: {}", this.dbpath);
        return (conn);
    }

    public void connClose() throws SQLException {
        if (conn != null) {
            conn.close();
        }
        conn = null;
    }

    public void initCheckStructure() throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // The table must exist before the index statements run; every statement uses IF NOT
            // EXISTS, so repeated runs leave existing data intact.
            stmt.execute(C_TBL_REQUESTS);
            stmt.execute(C_TBL_REQ_I1);
            stmt.execute(C_TBL_REQ_I2);
            stmt.execute(C_TBL_REQ_I3);
            stmt.execute(C_TBL_REQ_I4);
            stmt.execute(C_TBL_REQ_I5);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        LOGGER.info("Database structure initialized");
    }

    public void insertNewLog(String protocol, String invoiceNo, String method,
            String filename, String requestId, String transactionId,
            boolean result, String successcode, String statusmsg,
            boolean isEInvoice, String invoiceHash) throws SQLException {
        PreparedStatement sqlIns = null;

        // With no open connection the entry is skipped silently rather than raising an error.
        if (conn != null) {
            try {
                sqlIns = conn.prepareStatement(C_INS_REQUEST);
                // Date and time come from one Date, so both columns describe the same instant,
                // formatted in the default time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
                Date date = new Date();

                int j = 1;
                sqlIns.setString(j++, protocol);
                sqlIns.setString(j++, dateFormat.format(date));
                sqlIns.setString(j++, timeFormat.format(date));
                sqlIns.setString(j++, invoiceNo);
                sqlIns.setString(j++, method);
                // The boolean becomes the SUCCESS or FAILURE text that C_GET_TOQUERY filters on.
                sqlIns.setString(j++, result?"SUCCESS":"FAILURE");
                sqlIns.setString(j++, successcode);
                sqlIns.setString(j++, requestId);
                sqlIns.setString(j++, transactionId);
                sqlIns.setString(j++, filename);
                // Cut to 100 characters to fit the statusmsg column width.
                sqlIns.setString(j++, StringUtils.left(statusmsg,100));
                // Stored as "true" or "false" text, whereas the CSV log line uses 1 or 0.
                sqlIns.setString(j++, isEInvoice?"true":"false");
                sqlIns.setString(j++, invoiceHash);
                sqlIns.executeUpdate();
            } finally {
                if (sqlIns != null) {
                    sqlIns.close();
                }
            }
        }
    }

    public BigInteger getInvoicePkIdFromTranactionId(String transactionId) throws SQLException {
        BigInteger retinvno = null;
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        try {
            sqlGet = conn.prepareStatement(C_GET_INVOICEPKID_FROM_TRANSID);
            sqlGet.setString(1, transactionId);
            rs = sqlGet.executeQuery();
            // Only the id of the first matching row is returned; the result is null when no row
            // has a non-empty invoice number.
            if (rs.next()) {
                retinvno = BigInteger.valueOf(rs.getLong(1));
            }
        } finally {
            if (rs!=null) {
                rs.close();
            }
            if (sqlGet!=null) {
                sqlGet.close();
            }
        }
        return (retinvno);
    }

    public void updateInvoicePkidByQueryStatus(BigInteger relatedInvoicePkid, String success, String successcode) throws SQLException {
        PreparedStatement sqlUpd = null;
        Date date = new Date();
        // Epoch seconds as text: a time 12,345 ms after the epoch becomes "12".
        String time = String.valueOf(date.getTime() / 1000);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
        try {
            sqlUpd = conn.prepareStatement(C_UPD_REQUEST);
            sqlUpd.setString(1, time);
            sqlUpd.setString(2, timestamp);
            sqlUpd.setString(3, success);
            // successcode goes into statusmsg, trimmed to its 100-character width; success goes
            // into querystatus, where DONE or ABORTED stops further querying.
            sqlUpd.setString(4, StringUtils.left(successcode, 100));
            // The primary key is bound as a string and left to the database to convert.
            sqlUpd.setString(5, relatedInvoicePkid.toString());
            sqlUpd.executeUpdate();
        } finally {
            if (sqlUpd!=null) {
                sqlUpd.close();
            }
        }
    }

    public List<String> getNextOpenQueries(Integer filesperrun, Integer maxqueryattempts) throws SQLException {
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        List<String> retList = new ArrayList<>();
        try {
            sqlGet = conn.prepareStatement(C_GET_TOQUERY);
            // filesperrun fills TOP and maxqueryattempts the attempt bound; unboxing throws
            // NullPointerException if either is null.
            sqlGet.setInt(1, filesperrun);
            sqlGet.setInt(2, maxqueryattempts);
            rs = sqlGet.executeQuery();

            while (rs.next()) {
                // Only transaction ids are collected; the selected id column is not read.
                retList.add(rs.getString(1));
            }
            rs.close();
        } finally {
            if (rs!=null) {
                rs.close();
            }
            if (sqlGet!=null) {
                sqlGet.close();
            }
        }
        return (retList);
    }

    public String getOriginalFilenameFromTransactionId(String transactionId) throws SQLException {
        String retfilename = null;
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        try {
            sqlGet = conn.prepareStatement(C_GETORIGFILENAME_BYTRID);
            sqlGet.setString(1, transactionId);
            rs = sqlGet.executeQuery();
            if (rs.next()) {
                // The directory part is stripped, so "/out/inv1.xml" becomes "inv1.xml"; if no row
                // matches, the result stays null.
                retfilename = FilenameUtils.getName(rs.getString(1));
            }
        } finally {
            if (rs!=null) {
                rs.close();
            }
            if (sqlGet!=null) {
                sqlGet.close();
            }
        }
        return (retfilename);
    }

    public void listPendingInfo() throws SQLException {
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        try {
            sqlGet = conn.prepareStatement(C_GETPENDINGINFO);
            rs = sqlGet.executeQuery();
            // An aggregate query always yields one row; with nothing pending the count is 0, and
            // getInt reports the null maximum as 0.
            if (rs.next()) {
                LOGGER.info("Count of pending queries: {}", rs.getInt(1));
                LOGGER.info("Max of query attempts: {}", rs.getInt(2));
                LOGGER.info("Oldest entry to query: {}", rs.getString(3));
            }

        } finally {
            if (rs!=null) {
                rs.close();
            }
            if (sqlGet!=null) {
                sqlGet.close();
            }
        }
    }

    public Map<String, String> geteInvoiceDataByPkid(BigInteger relatedInvoicePkid) throws SQLException {
        Map<String,String> retMap = new HashMap<>();
        PreparedStatement sqlGet = null;
        ResultSet rs = null;
        try {
            sqlGet = conn.prepareStatement(C_GETEINVOICEDATA);
            // The key is bound as BigDecimal to match the bigint id column.
            sqlGet.setBigDecimal(1, new BigDecimal(relatedInvoicePkid));
            rs = sqlGet.executeQuery();
            // If no row matches, the map stays empty; einvoice holds the "true" or "false" text
            // written by insertNewLog.
            if (rs.next()) {
                retMap.put("einvoice", rs.getString(1));
                retMap.put("invoicehash", rs.getString(2));
            }
        } finally {
            if (rs!=null) {
                rs.close();
            }
            if (sqlGet!=null) {
                sqlGet.close();
            }
        }
        return (retMap);
    }
}
