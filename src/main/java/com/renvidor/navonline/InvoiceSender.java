/*
 * Reads command-line switches and then a properties file, takes an exclusive lock file, and runs
 * one of three modes: querying a single transaction, fetching an exchange token as a test, or
 * processing invoice XML files through NavRestHandler. In file mode, each outcome is recorded
 * through ResultLogger and, when configured, a DatabaseHandler, and each file is moved into a
 * processed or error folder. main must call init before applock, and must call applockRelease
 * last. Between those calls, one mode runs, pending transactions may be re-queried automatically,
 * and the database connection is closed. All settings and handles live in instance fields of the
 * single InvoiceSender that main creates, and every method reads them from there.
 */
package com.renvidor.navonline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class InvoiceSender {
  /**
   * Property values are upper-cased before being compared with this constant, so "true", "True"
   * and "TRUE" all count as enabled.
   */
  private static final String C_TRUE = "TRUE";
  private static final String C_FALSE = "FALSE";
  private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceSender.class);
  private static final String VERSION_INFO = "InvoiceSender 2018-2021. V3.5.1";
  /**
   * Protocol label passed to ResultLogger.doResultLogEntry with every log entry, both for sent
   * files and for automatic queries.
   */
  private static final String NAV_PROTOCOL = "V3.0";

  /**
   * Keys read from the maps returned by NavRestHandler. When the status equals C_ABORTED and the
   * validation code is empty, the message key supplies the text that gets logged instead.
   */
  private static final String C_REQUEST_ID = "requestId";
  private static final String C_MESSAGE = "message";
  private static final String C_ABORTED = "ABORTED";
  private static final String C_VALIDATION_ERROR_CODE = "validationErrorCode";
  private static final String C_INVOICE_STATUS = "invoiceStatus";
  private static final String C_QUERY = "QUERY";
  private static final String C_UNPROCESSED = "UNPROCESSED";
  private static final String C_ANNUL = "ANNUL";

  // App parameters (commandline switches)
  private static final String C_LOCKFILE = "lockfile";
  /**
   * These long option names are what the command-line parser matches after a double dash.
   * C_RESFINALSTATE doubles as a properties key in getFolderProperties.
   */
  private static final String C_XMLFILE = "xmlfile";
  private static final String C_HELP = "help";
  private static final String C_VERSION = "version";
  private static final String C_CONFIG = "config";
  private static final String C_SERVICEURL = "serviceurl";
  private static final String C_DISABLEPROP = "disablepropertiesfile";
  private static final String C_NOTVALIDATE = "dontvalidate";
  private static final String C_NOTSEND = "dontsend";
  private static final String C_EINVOICING = "einvoiceing";
  private static final String C_PDFSFOLDER = "pdfsfolder";
  private static final String C_HTTPUSEPROXY = "httpuseproxy";
  private static final String C_HTTPUSEPROXYUSER = "httpuseproxyuser";
  private static final String C_HTTPPROXYPROTOCOL = "httpproxyprotocol";
  private static final String C_HTTPPROXYHOST = "httpproxyhost";
  private static final String C_HTTPPROXYPORT = "httpproxyport";
  private static final String C_HTTPPROXYUSER = "httpproxyuser";
  private static final String C_HTTPPROXYPASSSWORD = "httpproxypassword";

  /**
   * Header and footer are passed to HelpFormatter.printHelp when the help switch is given, framing
   * the generated option list.
   */
  private static final String C_HELP_HEADER = "CommandLine: java [debug_options] -jar invoicesender.jar [cmdline_options]\n";
  private static final String C_HELP_FOOTER = "\nDebug options:\n -Dlog4j.configurationFile=./resources/log4j2.xml   - Set log4j2 config xml path\n" +
                                              "Certificate options: -Djavax.net.ssl.trustStore=./resources/cacerts.jks    - Override system certstore\n\n";
  
  
  /**
   * Default regular expressions that NavRestHandler.getMethodFromFileName matches against file
   * names to choose the operation. The annulfilepattern, modifyfilepattern, stornofilepattern and
   * queryfilepattern properties can replace them.
   */
  private static final String C_ANNULPATTERN = "ANNULE_.*\\.xml";
  private static final String C_MODIFYPATTERN = "MODIFY_.*\\.xml";
  private static final String C_SORNOPATTERN = "STORNO_.*\\.xml";
  private static final String C_QUERYPATTERN = "QUERY_.*\\.xml";

  // Retcode/error keys
  public static final String C_ERR_MESSAGE = "message";
  /**
   * invokeSender and runAutoQueries seed result maps with these keys set to C_UNPROCESSED, so a
   * map that is never filled by a remote call still has every key.
   */
  public static final String C_ERR_CODE = "errorCode";
  public static final String C_ERR_FUNCCODE = "funcCode";
  public static final String C_RETCODE_OK = "OK";
  
  /**
   * Keys that invokeSender adds to the map returned by sendXMLFile, recording whether the invoice
   * was electronic and the PDF hash used.
   */
  public static final String C_EINVOICE = "eInvoice";
  public static final String C_INVOICEHASH = "invoiceHash";

  // Database access
  private static final String C_H2DATABASE = "database";
  /**
   * Defaults here apply only when neither the matching switch nor a non-empty property supplies a
   * value.
   */
  private static final String C_H2DBUSER = "dbuser";
  private static final String C_H2DBPASWD = "dbpwd";
  private static final String C_H2DBDONTCREATE = "dbtabledontcreate";
  private static final String C_H2AUTOQUERY = "dbautoquery";
  private static final String C_FILESPERRUN = "filesperrun";

  // Specific run modes
  private static final String C_TOKENTEST = "tokentest";
  /**
   * Set by the -rfo switch; getFolderProperties also sets it when the same-named property is TRUE,
   * so either one turns it on.
   */
  private static final String C_RESFINALSTATE = "resultfinalstateonly";
  private static final String C_MAXQUERYATTEMPTS = "maxqueryattempts";
  private static final String C_LOGQUERYINFO = "logqueryinfo";
  private static final String C_LOCKTIMEOUT = "locktimeout";
  private static final String C_TRANSACTIONSQUERY = "transactionsquery";
  private static final String C_TRANSACTIONRESPNO = "transactionrespno";

  /**
   * Created by applock and reused by applockRelease to reset permissions and delete the file, so
   * the release method depends on applock having run.
   */
  File lockFile = null;
  /**
   * Stays null when the -d switch disables property loading. In that case no method that reads
   * from it is reached.
   */
  Properties props;
  /**
   * Cleared by the -d switch. When false, getProperties does nothing and every property-derived
   * field keeps its default.
   */
  private boolean loadProperties = true;
  private Options options;

  /**
   * Default paths are relative to the process working directory.
   */
  private String propertiesPath = "./resources/InvoiceSender.properties";
  private String xmlfilePath = null;
  private String pathLockFile = "./resources/InvoiceSender.lock";
  /**
   * When false, invokeSender leaves each handled file in place, so a later folder scan will find
   * it again.
   */
  private boolean movetofolders = true;
  /**
   * Controls whether query results are written as response files through
   * ResultLogger.doWriteQueryResponse.
   */
  private boolean queryresponse = true;
  /**
   * Folder values are joined to file names by plain string concatenation, so each must end with a
   * path separator. For example, "./processed/" + "processed_..." gives a path inside that folder.
   */
  private String processedfolder= "./processed/";
  private String errorfolder= "./error/";
  private String inputfolder= "./input/";
  private String responsefolder= "./output/";  
  /**
   * The lock and its stream stay open for the whole run so the lock is held until applockRelease.
   */
  private FileLock appLock;
  private FileOutputStream appLockStream = null;
  /**
   * The -f switch sets this false, but getFolderProperties assigns it again from the scanfolder
   * property. When properties load, the file's value is the one used.
   */
  private boolean scanfoldermode = true;
  /**
   * Both flags start true and can only be turned off, either by a switch or by the validatexml and
   * transmitxml properties.
   */
  private boolean validatemode = true;
  private boolean trasmitmode = true;

  /**
   * Replaced by a non-empty serviceurl property; it is passed to every NavRestHandler call.
   */
  private String serviceUrl = "https://api-test.onlineszamla.nav.gov.hu/";
  /**
   * Holds only the first two characters of the interfaceid property.
   */
  private String interfaceid = "RI";
  private UserKeyData userkeydata;
  private SoftwareData softwaredata;

  /**
   * A single token holder is shared by every send in the run and by the token test mode.
   */
  private NavExchangeToken navexchagetoken;
  /**
   * Compiled once in getProperties and reused for every file. It stays null when validation is
   * off.
   */
  private Schema invoiceDataValidatorSchema = null;
  private String filepatternannul = C_ANNULPATTERN;
  private String filepatternmodify = C_MODIFYPATTERN;
  private String filepatternstorno = C_SORNOPATTERN;
  private String filequerypattern = C_QUERYPATTERN;
  
  /**
   * Built from switches in initGetSimpleParametersProxy, which must run before getProperties,
   * because getProxyProperties updates this object in place.
   */
  private ProxyConfig proxyConfig = null;

  /**
   * A null value after switches and properties means no DatabaseHandler is created and automatic
   * queries are skipped.
   */
  private String h2database = null;
  private DatabaseHandler dbhandler = null;
  private String h2user = "sa";
  private String h2passwd = null;
  private boolean h2dontcreate = false;
  private boolean h2autoquery = true;
  /**
   * Caps both the number of scanned files handled and the number of open queries fetched by
   * runAutoQueries.
   */
  private Integer filesperrun = 100;
  private boolean testonly = false;
  private boolean resultfinalonly = false;
  /**
   * When true, a file whose processing threw an exception stays where it is instead of going to
   * the error folder, while its log entry is still written.
   */
  private boolean dontMoveTechnicalException = false;
  /**
   * Passed to DatabaseHandler.getNextOpenQueries to choose which pending transactions are
   * re-queried.
   */
  private Integer maxqueryattempts = 300;
  private boolean logqueryinfo = false;
  /**
   * Seconds after which an existing lock file is treated as stale; any value of zero or less
   * disables that override.
   */
  private Integer locktimeout = -1;
  /**
   * Both default to empty strings; a non-empty transactionquery selects transaction query mode in
   * main.
   */
  private String transactionquery = "";
  private String transactionrespno = "";
  private boolean einvoiceing = false;
  /**
   * Prefix joined directly to the invoice base name when looking for the PDF of an electronic
   * invoice.
   */
  private String pdfsfolder = "";


  /**
   * Returns the property only when it is present and non-empty; otherwise it returns the given
   * default. For example, a key set to "" in the file yields defvalue, so an empty property cannot
   * blank out a value.
   */
  private String getPropertyDefault(Properties props, String key, String defvalue) {
    String tmpString = props.getProperty(key);
    if (tmpString != null && tmpString.length() > 0) {
      defvalue = tmpString;
    }
    return defvalue;
  }

  /**
   * Order matters: switches are read first, then properties, then the token holder and database
   * handler are created from the combined settings.
   */
  public void init(String[] args) throws ParseException, IOException, InvoiceSenderException, SQLException {
    LOGGER.info("Forcing https.protocols=TLSv1.2");
    // Restricts HTTPS to TLSv1.2 process-wide. If building the context fails, the error is only
    // logged and the JVM default context stays in place.
    System.setProperty("https.protocols", "TLSv1.2");

    try {
      SSLContext ctx = SSLContext.getInstance("TLSv1.2");
      ctx.init(null, null, null);
      SSLContext.setDefault(ctx);
    } catch (Exception e) {
      LOGGER.error("ERROR: {}", e.getMessage());
    }
    
    // Kept in a field because initGetSimpleParameters needs it again to print help.
    options = new Options();
    options.addOption("v", C_VERSION, false, "Version info");
    options.addOption("h", C_HELP, false, "Command line help");
    options.addOption("c", C_CONFIG, true, "Properties file location (Default: ./resources/InvoiceSender.properties)");
    options.addOption("f", C_XMLFILE, true, "Input XML file path. Implies scanfoldermode=false.");
    options.addOption("k", C_LOCKFILE, true, "Lockfile location (Default ./resources/InvoiceSender.lock)");
    options.addOption("kt", C_LOCKTIMEOUT, true, "Lockfile timeout (Default: none)");
    options.addOption("u", C_SERVICEURL, true, "Service URL (Default: https://api-test.onlineszamla.nav.gov.hu/");
    options.addOption("d", C_DISABLEPROP, false, "Disable load of InvoiceSender.properties");
    options.addOption("l", C_NOTVALIDATE, false, "Disable XML Validation (overwrites properties settings)");
    options.addOption("s", C_NOTSEND, false, "Disable XML NAV Transfer (overwrites properties settings)");
    options.addOption("p", C_HTTPUSEPROXY, false, "Use http proxy");
    options.addOption("pt", C_HTTPPROXYPROTOCOL, true, "Proxy protocol. Default: http Possible: http, https");
    options.addOption("ph", C_HTTPPROXYHOST, true, "Proxy host. Default: localhost");
    options.addOption("pp", C_HTTPPROXYPORT, true, "Proxy port. Default: 3128");
    options.addOption("x", C_HTTPUSEPROXYUSER, false, "Use http with proxy user (requires -p also)");
    options.addOption("xu", C_HTTPPROXYUSER, true, "Proxy user");
    options.addOption("xp", C_HTTPPROXYPASSSWORD, true, "Proxy user password");
    options.addOption("db", C_H2DATABASE, true, "Database JDBC location. Default: empty. Possible 'h2:filename'");
    options.addOption("dbu", C_H2DBUSER, true, "Database user. Default: sa");
    options.addOption("dbpw", C_H2DBPASWD, true, "Database password. Default: ''");
    options.addOption("dbq", C_H2AUTOQUERY, true, "DB automatic query runs. [true, false] Requires db. Default: true");
    options.addOption("dbdc", C_H2DBDONTCREATE, false, "DB disbale automatic [REQUESTS] table creation. True if specified. Defaults: false");
    options.addOption("r", C_FILESPERRUN, true, "Number of files to process per run. Default: 100");
    options.addOption("t", C_TOKENTEST, false, "Test mode. Get NAV Exchange token.");
    options.addOption("rfo", C_RESFINALSTATE, false, "Query answers provided only for ABORT or DONE state.(Default: false, eg: PROCESSED included)");
    options.addOption("q", C_MAXQUERYATTEMPTS, true, "Maximum number of query attempts. Default: 300 (eg: 25 hours * 12 queries/hour)");
    options.addOption("lqi", C_LOGQUERYINFO, false, "Logs AutoQuery info (Number of pending, max attempt, oldest entry) to application log at INFO level. Default: false");
    options.addOption("tq", C_TRANSACTIONSQUERY, true, "If set than 'Transaction Query mode' active. Parameter for NAV transaction ID.");
    options.addOption("trno", C_TRANSACTIONRESPNO, true, "Parameter for response file in 'Transaction Query mode'. Default: empty - don not write response file.");
      
    options.addOption("e", C_EINVOICING, false, "Handle electronic invoicing");
    
    CommandLineParser parser = new DefaultParser();
    // An unknown switch or a missing option argument makes parse throw ParseException, which
    // propagates out of init and main.
    CommandLine line = parser.parse(options, args);
    
    // Proxy settings must exist before getProperties, because getProxyProperties writes into
    // proxyConfig. Properties read through getPropertyDefault use the switch-set field as their
    // default, so a non-empty property wins.
    initGetSimpleParameters(line);
    initGetSimpleParametersProxy(line);
    
    getProperties();
    
    navexchagetoken = new NavExchangeToken();

    // Created only when a location came from either the -db switch or the database property.
    if (h2database != null) {
      dbhandler = new DatabaseHandler(h2database, h2user, h2passwd, h2dontcreate);
    }
    
    LOGGER.info("Electronic invoice sending: {}", einvoiceing);
  }
  
  /**
   * A missing properties file throws from the FileInputStream constructor and aborts init. Once
   * the file is loaded, any exception inside the try is logged and thrown on as an IOException, so
   * init stops before a run with half-loaded settings.
   */
  private void getProperties() throws IOException {
    if (loadProperties) {
      props = new Properties();
      InputStream propinput = new FileInputStream(propertiesPath);
      props.load(propinput);
      propinput.close();
      
      try {
        getFolderProperties();
        
        userkeydata = new UserKeyData(props);
        softwaredata = new SoftwareData(props);
        // substring(0, 2) throws when the property is missing or shorter than two characters,
        // which ends property parsing through the catch below.
        interfaceid = props.getProperty("interfaceid").substring(0, 2);
        if (validatemode) {
          // Validation needs both the -l switch absent and validatexml set to TRUE. Any other
          // value switches it off for the run.
          if (props.getProperty("validatexml").toUpperCase().compareTo(C_TRUE)==0) {
            final String invoiceDataValidatorPath = props.getProperty("invoiceDataValidator");
            final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema file is parsed here, once; an unreadable or invalid schema throws and
            // stops the remaining property parsing.
            invoiceDataValidatorSchema = schemaFactory.newSchema(new File(invoiceDataValidatorPath));
        } else {
            validatemode = false;
          }
        }
        if (trasmitmode) {
          // Any value other than TRUE disables transmission, so queries then return null and sends
          // are skipped.
          if (props.getProperty("transmitxml").toUpperCase().compareTo(C_TRUE) != 0) {
            trasmitmode = false;
            LOGGER.info("Disabling NAV XML Trasmit (properties)");
          }
        }
        
        serviceUrl = getPropertyDefault(props, "serviceurl", serviceUrl);
        filepatternannul = getPropertyDefault(props, "annulfilepattern", filepatternannul);
        filepatternmodify = getPropertyDefault(props, "modifyfilepattern", filepatternmodify);
        filepatternstorno = getPropertyDefault(props, "stornofilepattern", filepatternstorno);
        filequerypattern = getPropertyDefault(props, "queryfilepattern", filequerypattern);
        
        // Read without a default, so this key must be present for parsing to continue to the later
        // settings.
        dontMoveTechnicalException = (props.getProperty("dontmovetechnicalexception").toUpperCase().compareTo(C_TRUE) == 0);
        LOGGER.info("Don't move on technical exception: {}", dontMoveTechnicalException ? "true" : "false");
        
        // A non-empty property overrides the -q switch; a non-numeric value throws
        // NumberFormatException into the catch.
        maxqueryattempts = Integer.parseInt(getPropertyDefault(props, "maxqueryattempts", maxqueryattempts.toString()));
        
        LOGGER.debug("MaxQueryAttempts: {}", maxqueryattempts);
        
        filesperrun = Integer.parseInt(getPropertyDefault(props, "filesperrun", Integer.toString(filesperrun)));
        
        // The -e switch cannot be undone by the file; the property can only enable electronic
        // invoicing when the switch is absent.
        if (! einvoiceing) {
          einvoiceing = getPropertyDefault(props, "einvoiceing", "false").equalsIgnoreCase("true");
        }
        
        if (einvoiceing) {
          // Read only when electronic invoicing is on, so pdfsfolder stays empty otherwise.
          pdfsfolder = getPropertyDefault(props, "pdfsfolder", "./input/");
          
          LOGGER.info("EInvoiceing PDF folder: {}", pdfsfolder);
        }
        
        getDBProperties(props);
        getProxyProperties(props, proxyConfig);
      } catch(Exception e) {
        LOGGER.error("ERROR: Parsing property file: {}, {}: {}", propertiesPath, e.getClass(), e.getMessage());
        throw new IOException("ERROR: Parsing property file: " + propertiesPath, e);
      }
    }
  }
  
  /**
   * The scanfolder and resultfinalstateonly keys are read without defaults, so a missing key
   * throws and getProperties skips everything after it.
   */
  private void getFolderProperties() {
    scanfoldermode = props.getProperty("scanfolder").toUpperCase().compareTo(C_TRUE)==0;
    // Falls back to the current flag rendered as TRUE or FALSE, so an absent key keeps the switch
    // or default value.
    movetofolders = getPropertyDefault(props, "movetofolders", movetofolders ? C_TRUE : C_FALSE).toUpperCase().equalsIgnoreCase(C_TRUE);
    processedfolder = getPropertyDefault(props, "processedfolder", processedfolder);
    errorfolder = getPropertyDefault(props, "errorfolder", errorfolder);
    inputfolder = getPropertyDefault(props, "inputfolder", inputfolder);
    queryresponse = getPropertyDefault(props, "queryresponse", queryresponse ? C_TRUE : C_FALSE).toUpperCase().equalsIgnoreCase(C_TRUE);
    responsefolder= getPropertyDefault(props, "responsefolder", responsefolder);  
    resultfinalonly |= props.getProperty(C_RESFINALSTATE).toUpperCase().compareTo(C_TRUE)==0;
  }
  
  /**
   * Each key falls back to the value already set by switches, so a non-empty property overrides
   * the matching command-line option.
   */
  private void getDBProperties(Properties props) {
    h2database = getPropertyDefault(props, "database", h2database);
    h2user = getPropertyDefault(props, "dbuser", h2user);
    h2passwd = getPropertyDefault(props, "dbpwd", h2passwd);
    // Switch and property combine here: the property is compared case-insensitively, and its
    // absence keeps the current flag.
    h2dontcreate = getPropertyDefault(props, "dbtabledontcreate", h2dontcreate ? C_TRUE : C_FALSE).equalsIgnoreCase(C_TRUE);
    h2autoquery = getPropertyDefault(props, "dbautoquery", h2autoquery ? C_TRUE : C_FALSE).equalsIgnoreCase(C_TRUE);
  }
  
  /**
   * Updates only when the httpuseproxy property, defaulting to the flag string from ProxyConfig,
   * resolves to TRUE. Each proxy value then takes the property if non-empty, else the switch value
   * already stored.
   */
  private void getProxyProperties(Properties props, ProxyConfig proxyConfig) {
    String tmpString = getPropertyDefault(props, "httpuseproxy", proxyConfig.getHttpuseproxyString());
    if (tmpString.toUpperCase().compareTo(C_TRUE)==0) {
      proxyConfig.setHttpuseproxy(true);
      proxyConfig.setHttpproxyprotocol(getPropertyDefault(props, "httpproxyprotocol", proxyConfig.getHttpproxyprotocol()));
      proxyConfig.setHttpproxyhost(getPropertyDefault(props, "httpproxyhost", proxyConfig.getHttpproxyhost()));
      proxyConfig.setHttpproxyport(getPropertyDefault(props, "httpproxyport", proxyConfig.getHttpproxyport()));
      
      tmpString = getPropertyDefault(props, "httpuseproxyuser", proxyConfig.getHttpuseproxyuserString());
      // User credentials are considered only inside the proxy branch, so a user setting without
      // proxy use has no effect here.
      if (tmpString.toUpperCase().compareTo(C_TRUE)==0) {
        proxyConfig.setHttpuseproxyuser(true);
        proxyConfig.setHttpproxyuser(getPropertyDefault(props, "httpproxyuser", proxyConfig.getHttpproxyuser()));
        proxyConfig.setHttpproxypassword(getPropertyDefault(props, "httpproxypassword", proxyConfig.getHttpproxypassword()));
      }
      
      // Logging happens only when the proxy is enabled through this path.
      proxyConfig.logProxyConfig();
    }  
  }
  
  /**
   * An existing lock file blocks the run unless it is older than locktimeout seconds. For example,
   * with locktimeout 600 and a file last modified 700 s ago, lockmodified + 600000 is below now,
   * so the file is touched and the run continues.
   */
  public void applock() throws IOException  {
    lockFile = new File(pathLockFile);
    if (lockFile.exists()) {
      long lockmodified = lockFile.lastModified();
      long now = System.currentTimeMillis();
      if ((locktimeout > 0) && ((lockmodified + locktimeout*1000) < now )) {
        LOGGER.info("Lock timeout is greater than expected - IGNORING OLD LOCK, touching lockfile!");
        // Touching refreshes the modification time, so a second process started right after this
        // sees a fresh lock.
        if (!lockFile.setLastModified(now)) {
          String msg = "ERROR: LockFile exisits - unable to touch: " + pathLockFile;
          LOGGER.error(msg);
          throw new IllegalStateException(msg);        
        }
      } else {
        String msg = "ERROR: LockFile exisits - cannot run: " + pathLockFile;
        LOGGER.error(msg);
      
        throw new IllegalStateException(msg);
      }
    }
    // Opening the stream truncates or creates the file. tryLock returns null when another process
    // holds an OS lock on it, which is reported as an IllegalStateException.
    appLockStream = new FileOutputStream(lockFile);
    this.appLock = appLockStream.getChannel().tryLock();
    if (appLock == null) {
      throw new IllegalStateException("ERROR: Unable to obtain filelock: " + pathLockFile);
    }
        
    LOGGER.debug("Application run is locked with filelock: {}", pathLockFile);
  }

  /**
   * Must follow a successful applock, since it uses appLock, appLockStream and lockFile. The lock
   * is released and the stream closed before deletion so the file can be removed.
   */
  public void applockRelease() throws IOException {
    appLock.release();
    appLockStream.flush();
    appLockStream.close();
    if (!lockFile.setWritable(true)) {
      LOGGER.warn("AppFileLock is not writable!");
    } 

    // Deleting the file lets the next run start without hitting the existence check in applock.
    if ((lockFile.exists()) && (!lockFile.delete())) {
      LOGGER.error("Unable to delete lock file!");
    }
  }
  
  /**
   * Copies each switch into its field. Properties read later may override several of these values.
   */
  public void initGetSimpleParameters(CommandLine line) {
    // Exits with status 0 without printing anything further; main has already logged the version
    // string before init.
    if (line.hasOption(C_VERSION)) {
      System.exit(0);
    }
    // Prints generated usage framed by the header and footer, then exits with status 0 before any
    // lock is taken.
    if (line.hasOption(C_HELP)) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("InvoiceSender", C_HELP_HEADER, options, C_HELP_FOOTER);
      
      System.exit(0);
    } else {
      LOGGER.info("use -h or --help for usage");
    }
    if (line.hasOption(C_CONFIG)) {
      propertiesPath = line.getOptionValue(C_CONFIG);
      LOGGER.info("PropertiesPath: {}", propertiesPath);
    }
    if (line.hasOption(C_SERVICEURL)) {
      serviceUrl = line.getOptionValue(C_SERVICEURL);
      LOGGER.info("ServiceURL: {}", serviceUrl);
    }
    // A single file path also turns off folder scanning, unless the properties file sets
    // scanfolder again.
    if (line.hasOption(C_XMLFILE)) {
      xmlfilePath = line.getOptionValue(C_XMLFILE);
      scanfoldermode = false;
      LOGGER.info("XMLFilePath: {}", xmlfilePath);
    }

    if (line.hasOption(C_DISABLEPROP)) {
      loadProperties = false;
    }

    if (line.hasOption(C_LOCKFILE)) {
      pathLockFile = line.getOptionValue(C_LOCKFILE);
      LOGGER.info("LockFilePath: {}", pathLockFile);
    }
    if (line.hasOption(C_LOCKTIMEOUT)) {
      // A non-numeric timeout throws NumberFormatException out of init.
      locktimeout = Integer.parseInt(line.getOptionValue(C_LOCKTIMEOUT));
      LOGGER.info("LockFile Timeout (secs): {}", locktimeout);
    }

    if (line.hasOption(C_NOTVALIDATE)) {
      validatemode = false;
      LOGGER.info("Disabling XML validation");
    }
    if (line.hasOption(C_NOTSEND)) {
      trasmitmode = false;
      LOGGER.info("Disabling XML NAV sending");
    }
    
    if (line.hasOption(C_H2DATABASE)) {
      h2database = line.getOptionValue(C_H2DATABASE);
      LOGGER.info("H2Database location: {}", h2database);
    }
    if (line.hasOption(C_H2DBUSER)) {
      h2user = line.getOptionValue(C_H2DBUSER);
      LOGGER.info("H2User: {}", h2user);
    }
    if (line.hasOption(C_H2DBPASWD)) {
      h2passwd = line.getOptionValue(C_H2DBPASWD);
      LOGGER.info("H2Database password: <suppressed>");
    }
    if (line.hasOption(C_H2DBDONTCREATE)) {
      h2dontcreate = true;
      LOGGER.info("H2 table creation disabled");
    }
    if (line.hasOption(C_H2AUTOQUERY)) {
      // Any value other than "true", ignoring case, disables automatic queries.
      h2autoquery = line.getOptionValue(C_H2AUTOQUERY).equalsIgnoreCase("true");
      LOGGER.info("H2AutoQuery: {}", h2autoquery);
    }
    if (line.hasOption(C_FILESPERRUN)) {
      // A non-numeric count throws NumberFormatException out of init.
      filesperrun = Integer.parseInt(line.getOptionValue(C_FILESPERRUN));
      LOGGER.info("Max. no. of files to process: {}", filesperrun);
    }
    if (line.hasOption(C_TOKENTEST)) {
      testonly = true;
      LOGGER.info("Token test mode selected.");
    }
    if (line.hasOption(C_RESFINALSTATE)) {
      resultfinalonly = true;
    }
    if (line.hasOption(C_MAXQUERYATTEMPTS)) {
      maxqueryattempts = Integer.parseInt(line.getOptionValue(C_MAXQUERYATTEMPTS));
      LOGGER.info("MaxQueryAttempts set to: {}", maxqueryattempts);
    }
    if (line.hasOption(C_LOGQUERYINFO)) {
      logqueryinfo = true;
    }
    // The -trno value is read only together with -tq; on its own it is ignored.
    if (line.hasOption(C_TRANSACTIONSQUERY)) {
      transactionquery = line.getOptionValue(C_TRANSACTIONSQUERY);
      LOGGER.info("Transaction query mode active: {}", transactionquery);
      if (line.hasOption(C_TRANSACTIONRESPNO)) {
        transactionrespno = line.getOptionValue(C_TRANSACTIONRESPNO);
        LOGGER.info("Transaction response invocie Number: {}", transactionrespno);
      }
    }
    if (line.hasOption(C_EINVOICING)) {
      einvoiceing = true;
    }
  }

  /**
   * Starts from fixed defaults, overlays switch values and always builds a ProxyConfig, even when
   * the proxy is off, so later code can read it without a null check.
   */
  public void initGetSimpleParametersProxy(CommandLine line) throws InvoiceSenderException {
    boolean httpuseproxy = false;
    boolean httpuseproxyuser = false;
    String httpproxyprotocol = "http";
    String httpproxyhost = "localhost";
    String httpproxyport = "3128";
    String httpproxyuser = "";
    String httpproxypassword = null;
        
    if (line.hasOption(C_HTTPUSEPROXY)) {
      httpuseproxy = true;
      LOGGER.info("Enabling http proxy");
    }
    // Requesting proxy authentication also turns on the proxy itself.
    if (line.hasOption(C_HTTPUSEPROXYUSER)) {
      httpuseproxyuser = true;
      httpuseproxy = true;
      LOGGER.info("Enabling http proxy user authentication");
    }
    if (line.hasOption(C_HTTPPROXYPROTOCOL)) {
      httpproxyprotocol = line.getOptionValue(C_HTTPPROXYPROTOCOL, httpproxyprotocol);
      // Only the exact lower-case values http and https are accepted; anything else throws
      // InvoiceSenderException from init.
      if (! (httpproxyprotocol.equals("http") || httpproxyprotocol.equals("https"))) {
        throw new InvoiceSenderException("Invalid proxy protocol: " + httpproxyprotocol);
      }
    }
    if (line.hasOption(C_HTTPPROXYHOST)) {
      httpproxyhost = line.getOptionValue(C_HTTPPROXYHOST, httpproxyhost);
    }
    if (line.hasOption(C_HTTPPROXYPORT)) {
      httpproxyport = line.getOptionValue(C_HTTPPROXYPORT, httpproxyport);
    }
    if (line.hasOption(C_HTTPPROXYUSER)) {
      httpproxyuser = line.getOptionValue(C_HTTPPROXYUSER, httpproxyuser);
    }
    if (line.hasOption(C_HTTPPROXYPASSSWORD)) {
      httpproxypassword = line.getOptionValue(C_HTTPPROXYPASSSWORD, httpproxypassword);
    }
    
    proxyConfig = new ProxyConfig(httpuseproxy, httpuseproxyuser, httpproxyprotocol, httpproxyhost, httpproxyport, httpproxyuser, httpproxypassword);
  }

  /**
   * Decodes the file as UTF-8; readLine strips line terminators and each line is appended with a
   * "\n", so "<a>", "<b/>" and "</a>" on three lines become "<a>\n<b/>\n</a>\n". A read error is
   * logged and thrown on.
   */
  public static String fileToString(String filename) throws IOException  {
    final StringBuilder builder = new StringBuilder();
    String line;
    BufferedReader reader = null;

    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));
      while ((line = reader.readLine()) != null) {
        builder.append(line).append('\n');
      }
    } catch (Exception e) {
      LOGGER.error("ERROR: Reading file: {}",  e.getMessage());
      throw e;
    } finally {
      if (reader != null) {
        reader.close();
      }
    }

    return builder.toString();
  }  
  
  /**
   * Renames the file into the processed or error folder with a prefix and a second-resolution
   * timestamp, giving "processed_" + yyyyMMdd_HHmmss + "_" + original name. A failed rename throws
   * IOException, which escapes invokeSender because the call sits outside its try block.
   */
  private void moveFileToResultFolder(final InvoiceSender app, final String filename, boolean success, final boolean isEInvoice,
                                      final String invoiceHash) throws IOException {
    final File targetFile = new File(filename);
    final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    String toFolder;
    
    if (success) {
      toFolder = app.processedfolder + "processed_" + timeStamp + "_" + targetFile.getName();
    } else {
      toFolder = app.errorfolder + "ERROR_" + timeStamp + "_" + targetFile.getName();      
    }
    
    if (targetFile.renameTo(new File(toFolder))) {
       LOGGER.info("File is moved to: {}", toFolder);
       
       // The hash sidecar is written only after a successful move, next to the moved file, with
       // ".hash" appended to its name.
       if (isEInvoice) {
         File f = new File(toFolder + ".hash");
         FileUtils.write(f, invoiceHash);
       }
    } else {
      throw new IOException("File is failed to move: " + toFolder);
    }   
  }
  
  /**
   * Returns null when transmission is disabled. Otherwise it returns the service result map
   * augmented with "einvoice", taken from the global setting, and "invoicehash", read from the
   * database or left empty.
   */
  private Map<String, String> queryTransaction(final String transactionId) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, 
                                                                                  TransformerFactoryConfigurationError, TransformerException, SQLException {
    Map<String, String> retMap = null;
    String invoiceHash = "";
    
    LOGGER.info("Query transactionId: {}", transactionId);
    
    if (trasmitmode) {
      retMap = NavRestHandler.queryTransaction(serviceUrl, interfaceid, userkeydata, softwaredata, transactionId, C_QUERY, proxyConfig);

      String successcode = retMap.get(C_INVOICE_STATUS);
      String successmsg = retMap.get(C_VALIDATION_ERROR_CODE);
      
      // An aborted status with an empty validation code falls back to the message text for the
      // stored status.
      if (successcode.equals(C_ABORTED) && (successmsg.length() == 0)) {
        successmsg = retMap.get(C_MESSAGE);
      }
      
      if (dbhandler != null) {
        // The database is updated only when it knows the transaction. An unknown transaction
        // leaves the hash empty.
        final BigInteger relatedInvoicePkid = dbhandler.getInvoicePkIdFromTranactionId(transactionId);

        if (relatedInvoicePkid != null) {
          dbhandler.updateInvoicePkidByQueryStatus(relatedInvoicePkid, successcode, successmsg);
          
          final Map<String, String>eInvoiceData = dbhandler.geteInvoiceDataByPkid(relatedInvoicePkid);
          if (eInvoiceData.containsKey("invoicehash")) {
            invoiceHash = eInvoiceData.get("invoicehash");
          }
        }
      }
      
      // Added so callers read the e-invoice flag and hash from one map whatever the call path.
      retMap.put("einvoice", einvoiceing ? "true" : "false");
      retMap.put("invoicehash", invoiceHash);
    }
    
    return retMap;
  }
  
  /**
   * Handles one file according to method: QUERY re-queries the transaction named in the file,
   * ANNUL sends an annulment, and any other value sends the invoice. Failures inside the try
   * become a failed result. Afterwards the file is moved and logged, unless its PDF was missing.
   */
  private void invokeSender(InvoiceSender app, String paramXmlfilePath, String method) throws IOException,
                                                     ParserConfigurationException,
                                                     TransformerFactoryConfigurationError,
                                                     TransformerException,
                                                     SQLException {
    // success starts true, so a path that makes no remote call, such as transmission being off, is
    // treated as successful.
    Boolean success = true;
    Boolean technicalexception = false;
    String successcode = "<unknown>";
    String successmsg = "<unknown_state>";
    String invoiceNr = "";
    String requestId = "";
    String transactionId = "";
    boolean isEInvoice = false;
    boolean eInvoicePDFMissing = false;
    String invoiceHash = "";
    
    // Seeded with C_UNPROCESSED so the map has values even when no remote call replaces it.
    Map<String, String> retMap = new HashMap<String, String>();
    retMap.put(C_ERR_FUNCCODE, C_UNPROCESSED);
    retMap.put(C_ERR_CODE, C_UNPROCESSED);
    retMap.put(C_ERR_MESSAGE, C_UNPROCESSED);
    retMap.put(C_EINVOICE, "");
    retMap.put(C_INVOICEHASH, "");
    
    try {
      final String rawxml = fileToString(paramXmlfilePath);

      if (method.equals(C_QUERY)) {
        // The transaction id comes from the query file's XML, not from the file name.
        transactionId = NavRestHandler.getTransctionIdFromXML(rawxml);
        
        retMap = queryTransaction(transactionId);
        
        // A null map means transmission is off, and the initial placeholders are kept.
        if (retMap != null) {
          successcode = retMap.get(C_INVOICE_STATUS);
          success = successcode.equals("DONE");
          successmsg = retMap.get(C_VALIDATION_ERROR_CODE);
          requestId = retMap.get(C_REQUEST_ID);
          invoiceHash = retMap.get("invoicehash");
        
          if (successcode.equals(C_ABORTED) && (successmsg.length() == 0)) {
            successmsg = retMap.get(C_MESSAGE);
          }
        }
        
        if (queryresponse && (app.dbhandler != null)) {
          // The original file name is looked up through the database handler so the response file
          // can be tied to the submitted invoice; without a database no response file is written.
          String origFileName = app.dbhandler.getOriginalFilenameFromTransactionId(transactionId);
          ResultLogger.doWriteQueryResponse(responsefolder, origFileName, transactionId, successcode, successmsg, isEInvoice, invoiceHash, resultfinalonly);
        }
      } else {
        if (validatemode) {
          // Validation output replaces successmsg, which is then logged if no send overwrites it.
          successmsg = NavRestHandler.validateXML(invoiceDataValidatorSchema, paramXmlfilePath, rawxml, successmsg);
        }
       
        if (method.equals(C_ANNUL)) {
          invoiceNr = NavRestHandler.getInvoiceNrFromAnnulXML(rawxml);
          
          if (trasmitmode) {
            // The raw XML is encoded as UTF-8 bytes and then Base64 before being handed to the
            // sender.
            final byte[] rawxmlbytes = rawxml.getBytes(StandardCharsets.UTF_8);
            final String base64data = Base64.encodeBase64String(rawxmlbytes);
            retMap = NavRestHandler.sendAnnulXMLFile(navexchagetoken, serviceUrl, interfaceid, userkeydata, softwaredata, base64data, method,
                                                           proxyConfig);
            successcode = retMap.get(C_ERR_FUNCCODE);
            success = successcode.equals(C_RETCODE_OK);
            successmsg = retMap.get(C_MESSAGE);
            requestId = retMap.get(C_REQUEST_ID);
            transactionId = retMap.get("transactionId");
          }
        } else {
          // PDF lookup happens only when electronic invoicing is enabled and the XML declares the
          // ELECTRONIC appearance.
          if (einvoiceing) {
            isEInvoice = NavRestHandler.getInvoiceAppearanceFromXML(rawxml).equalsIgnoreCase("ELECTRONIC");
            
            if (isEInvoice) {
              boolean foundPDFFile = false;
              final File f = new File(paramXmlfilePath);
              // Prefixes are stripped to match the PDF name. For example, "CREATE_INV1.xml"
              // becomes "INV1", and the lookup tries pdfsfolder + "INV1.PDF", then "INV1.pdf".
              // replace removes these tokens anywhere in the name.
              String fileNameBase = FilenameUtils.removeExtension(f.getName());
              fileNameBase = fileNameBase.replace("CREATE_", "");
              fileNameBase = fileNameBase.replace("STORNO_", "");
              fileNameBase = fileNameBase.replace("MODIFY_", "");

              String filePath = pdfsfolder + fileNameBase;

              final File f1 = new File(filePath + ".PDF");
              if(f1.exists() && !f1.isDirectory()) {
                filePath = filePath + ".PDF";
                foundPDFFile = true;
              } else {
                final File f2 = new File(filePath + ".pdf");
                if(f2.exists() && !f2.isDirectory()) {
                  filePath = filePath + ".pdf";
                  foundPDFFile = true;
                }
              }
              
              // A missing PDF marks the file so it is neither sent, moved nor logged, leaving it
              // in place for a later run.
              if (!foundPDFFile) {
                LOGGER.error("Electronic invoice PDF file not found for invoice: " + fileNameBase);
                eInvoicePDFMissing = true;
              } else {
                invoiceHash = NavRestHandler.getInvoiceHashFromPDF(filePath);
                LOGGER.info("eInvocieHash: {} := {}", filePath, invoiceHash);
              }
            }
          }
          
          // Sends when the invoice is not electronic, or when a PDF hash was obtained; an
          // electronic invoice with an empty hash is skipped.
          if ((!isEInvoice) || (invoiceHash.length() > 0)) {
            invoiceNr = NavRestHandler.getInvoiceNrFromXML(rawxml);
            if (trasmitmode) {
              final byte[] rawxmlbytes = rawxml.getBytes(StandardCharsets.UTF_8);
              final String base64data = Base64.encodeBase64String(rawxmlbytes);
              retMap = NavRestHandler.sendXMLFile(navexchagetoken, serviceUrl, interfaceid, userkeydata, softwaredata, base64data, method,
                                                  proxyConfig, isEInvoice, invoiceHash);
              retMap.put(C_EINVOICE, isEInvoice ? "true" : "false");
              retMap.put(C_INVOICEHASH, invoiceHash);
              successcode = retMap.get(C_ERR_FUNCCODE);
              success = successcode.equals(C_RETCODE_OK);
              successmsg = retMap.get(C_MESSAGE);
              requestId = retMap.get(C_REQUEST_ID);
              transactionId = retMap.get("transactionId");
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception, including one from validation or parsing, becomes INTERNAL_EXCEPTION with
      // the root cause message as the logged reason.
      LOGGER.error("Unsuccessfull request: {}", e.getMessage());
      success = false;
      successcode = "INTERNAL_EXCEPTION";
      successmsg = ExceptionUtils.getRootCauseMessage(e);
      if (app.dontMoveTechnicalException) {
        technicalexception = true;
      }
    }
    
    // Moving happens before logging, so if the rename throws, no result log entry is written for
    // this file.
    if (! eInvoicePDFMissing) {
      if (app.movetofolders && (! technicalexception)) {
        this.moveFileToResultFolder(app, paramXmlfilePath, success, isEInvoice, invoiceHash);
      }

      ResultLogger.doResultLogEntry(dbhandler, NAV_PROTOCOL, invoiceNr, method, paramXmlfilePath,
                  requestId, transactionId, success, successcode, successmsg,
                  isEInvoice, invoiceHash);
    }
  }
  
  /**
   * Re-queries pending transactions chosen by the database, at most filesperrun per run and
   * filtered by maxqueryattempts. Each transaction gets its own try block, so one failure does not
   * stop the loop. main calls this only when dbhandler exists.
   */
  public void runAutoQueries(InvoiceSender app) throws SQLException, XPathExpressionException, ParserConfigurationException, SAXException, 
                                                       IOException, TransformerFactoryConfigurationError, TransformerException {
    
    LOGGER.info("Checking pending queries...");

    if (logqueryinfo) {
      app.dbhandler.listPendingInfo();
    }
    
    // The list holds transaction ids; an empty list simply skips the loop.
    List<String> queriesList = dbhandler.getNextOpenQueries(filesperrun, maxqueryattempts);
    LOGGER.info("Number of queries to run in this loop: {} (max:  {}), MaxQueryAttempts: {}", queriesList.size(), filesperrun, maxqueryattempts);
    
    for (String transactionId : queriesList) {
      Boolean success = false;
      String successcode = "<unknown>";
      String successmsg = "<unknown_state>";
      String invoiceNr = "";
      String requestId = "";
      Boolean eInvoiceing = false;
      String invoiceHash = "";
      
      Map<String, String> retMap = new HashMap<String, String>();
      retMap.put(C_ERR_FUNCCODE, C_UNPROCESSED);
      retMap.put(C_ERR_CODE, C_UNPROCESSED);
      retMap.put(C_ERR_MESSAGE, C_UNPROCESSED);

      try {
        retMap = app.queryTransaction(transactionId);
        
        if (retMap != null) {
          successcode = retMap.get(C_INVOICE_STATUS);
          success = successcode.equals("DONE");
          successmsg = retMap.get(C_VALIDATION_ERROR_CODE);
          requestId = retMap.get(C_REQUEST_ID);
          // The einvoice flag reflects the global electronic-invoicing setting that
          // queryTransaction stores, not a per-invoice value.
          eInvoiceing = retMap.get("einvoice").equalsIgnoreCase("true");
          invoiceHash = retMap.get("invoicehash");
        
          if (successcode.equals(C_ABORTED) && (successmsg.length() == 0)) {
            successmsg = retMap.get(C_MESSAGE);
          }
        }
      } catch (Exception e) {
        successcode = "INTERNAL_EXCEPTION";
        successmsg = ExceptionUtils.getRootCauseMessage(e);
        LOGGER.error("ERROR Querying transaction: {}", successmsg);
      }

      // A response file is written even after an exception, carrying INTERNAL_EXCEPTION and the
      // root cause message.
      if (queryresponse) {
        String origFileName = app.dbhandler.getOriginalFilenameFromTransactionId(transactionId);
        ResultLogger.doWriteQueryResponse(responsefolder, origFileName, transactionId, successcode, successmsg, eInvoiceing, invoiceHash, resultfinalonly);
      }

      // "AUTOQUERY" stands in for the file path in the log entry, since these queries are not
      // driven by an input file.
      ResultLogger.doResultLogEntry(dbhandler, NAV_PROTOCOL, invoiceNr, C_QUERY, "AUTOQUERY",
          requestId, transactionId, success, successcode, successmsg,
          eInvoiceing, invoiceHash);
    }
  }

  /**
   * Runs init, takes the lock, executes one mode, optionally runs automatic queries, closes the
   * database and releases the lock, in that order.
   */
  public static void main(String[] args) throws ParseException, IOException,
                                                 ParserConfigurationException,
                                                 TransformerFactoryConfigurationError,
                                                 TransformerException,
                                                 InvoiceSenderException, SQLException,
                                                 XPathExpressionException, SAXException {
    LOGGER.info(VERSION_INFO);
    LOGGER.info("JavaVersion: {}", System.getProperty("java.version"));

    InvoiceSender app = new InvoiceSender();
    app.init(args);
    
    // Taking the lock after init means the help and version switches exit without ever creating a
    // lock file.
    app.applock();
    // The finally below closes the database and releases the lock also when a mode throws.
    try {
    if (app.transactionquery.length() > 0) {
      LOGGER.info("Transaction query mode...");
      Map<String, String> retMap = app.queryTransaction(app.transactionquery);
      LOGGER.info("QueryResult: {}", retMap);
      
      // A response file is written only when -trno named an output; resultfinalonly is forced true
      // for this write.
      if (app.transactionrespno.length() > 0) {
      String successcode = "<unknown>";
      String successmsg = "<unknown_state>";
      Boolean eInvoiceing = false;
      String invoiceHash = "";
        // With transmission off the map is null, and the response file carries the placeholder
        // status and message.
        if (retMap != null) {
          retMap.put(C_ERR_FUNCCODE, C_UNPROCESSED);
          retMap.put(C_ERR_CODE, C_UNPROCESSED);
          retMap.putIfAbsent(C_ERR_MESSAGE, C_UNPROCESSED);
          eInvoiceing = retMap.get("einvoice").equalsIgnoreCase("true");
          invoiceHash = retMap.get("invoicehash");
          successcode = retMap.get(C_INVOICE_STATUS);
          successmsg = retMap.get(C_VALIDATION_ERROR_CODE);
        
          if (successcode.equals(C_ABORTED) && (successmsg.length() == 0)) {
            successmsg = retMap.get(C_MESSAGE);
          }
        }
        String origFileName = app.transactionrespno;
        ResultLogger.doWriteQueryResponse(app.responsefolder, origFileName, app.transactionquery, successcode, successmsg, eInvoiceing, invoiceHash, true);
        LOGGER.info("Result put to file: {}", origFileName);
      }
    } else {

      // Token test mode only fetches an exchange token and reports the outcome. Failures are
      // logged as warnings and do not stop the run.
      if (app.testonly) {
        LOGGER.info("Acquire NAV exchange token...");
        
        try {
          app.navexchagetoken.getExchangeToken(app.serviceUrl, app.interfaceid, app.userkeydata, app.softwaredata, true, app.proxyConfig);
          LOGGER.info("NAV Exchangetoken succesfully acquired.");
        } catch (Exception e) {
          LOGGER.warn("ERROR: Getting NAV exchangetoken: {}", ExceptionUtils.getRootCauseMessage(e));
        }
      } else {
      
      // Main mode        
      int scanmax = app.filesperrun;
      // Folder mode handles every file in inputfolder whose name ends in .xml, ignoring case;
      // otherwise only the -f path is handled.
      if (app.scanfoldermode) {
        File dir = new File(app.inputfolder);
        LOGGER.info("Scanning for .xml and .XML files in {} including those in subdirectories", dir.getCanonicalPath());

        FilenameFilter fnamefilter = new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return (name.toLowerCase().endsWith(".xml"));
          }
        };

        File[] files = dir.listFiles(fnamefilter);
        if (files == null) {
          throw new IOException("ERROR: Unable to read input folder: " + dir.getCanonicalPath());
        }
        LOGGER.info("Number of files found: {}", files.length);

        // Sorting by abstract path gives a deterministic, name-ordered sequence, so files are
        // handled alphabetically.
        Arrays.sort(files, new Comparator<File>(){
          public int compare(File f1, File f2) {
            return f1.compareTo(f2); //Ascending order
          }
        });
        
        for(File file:files){
          String fpath = file.getCanonicalPath();
          String fname = file.getName();
          // The file name alone, matched against the configured patterns, decides which operation
          // is performed.
          String method = NavRestHandler.getMethodFromFileName(fname, app.filepatternmodify, app.filepatternannul, app.filepatternstorno, app.filequerypattern);
          LOGGER.info(" - processing scanned file: {}, {}", fpath, method);
          app.invokeSender(app, fpath, method);
          // The check follows processing and uses pre-decrement. With filesperrun 2, the checks
          // see 1, then 0, so two files are handled before the loop breaks.
          if (--scanmax <= 0) {
            LOGGER.info("Max. number of processed files reached. Aborting send processing.");
            break;
          }
        }
      } else {
        // Single-file mode uses the -f path directly without checking that it exists first.
        File file = new File(app.xmlfilePath);
        String fname = file.getName();
        String method = NavRestHandler.getMethodFromFileName(fname, app.filepatternmodify, app.filepatternannul, app.filepatternstorno, app.filequerypattern);
        app.invokeSender(app, app.xmlfilePath, method);
      }
      }
    }

    // Automatic queries run after sending only with a database, autoquery enabled, transmission on
    // and outside transaction query mode.
    if ((app.dbhandler != null) && (app.h2autoquery) && (app.trasmitmode)  && (app.transactionquery.length() == 0)) { 
      app.runAutoQueries(app);
    }
    } finally {
      if (app.dbhandler != null) {
        app.dbhandler.connClose();
      }

      // Releasing last keeps other runs out until all sending, querying and database work has
      // finished.
      app.applockRelease();
    }

    LOGGER.info("Application terminates.");
  }
}
