/*
 * Runs two-way replication between a local SQLite database and a server for one application.
 * getInstance builds and caches one initialized instance per app name. runCycle then logs on when
 * no session is held, sends device inventory, uploads queued local operations in blocks, and
 * downloads server operations. Downloads arrive either one at a time or in blocks that a
 * BatchThread applies from an iqueue. Received operations go through executeSqlIn, which resolves
 * field mappings and may ask the server for history. The session id in the AppDescriptor,
 * nErrorCode and the bBatch* flags are shared with the batch thread, and runCycle must set context
 * and batteryData before the other methods rely on them.
 */
package com.pelvera.replicator;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import com.jaltemex.common.ReplicationException;
import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.replicator.batch.BatchHeader;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.LangModule;
import com.jaltemex.common.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.data.BatteryData;
import com.pelvera.replicator.data.MapItem;
import com.pelvera.replicator.data.ReplicaType;
import com.pelvera.replicator.data.TableMapping;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import com.pelvera.replicator.helpers.DatabaseIqueueHelper;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.utils.DataUtils;
import com.pelvera.replicator.utils.RplUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import xone.utils.StringUtils;

/**
 * Instances are shared per application name through mapInstances. The public flags and counters
 * below are read and written both by this class and by the BatchThread that receives this instance
 * in runBatch, so their values can change while the download loops are running.
 */
public class RplService {
    /**
     * Pause in milliseconds that doReplicaInNewBlock sleeps before returning REPLICA_IN_REPEAT
     * after a history request, giving the server time before the block download is restarted.
     */
    private static final int BLOCK_REPLICA_IN_TIMEOUT = 1000;
    /**
     * Return code of doReplicaInNewBlock that makes doReplicaIn call it again; it is distinct from
     * REPLICA_IN_OK and REPLICA_IN_FATAL_ERROR, which both end the loop.
     */
    private static final int REPLICA_IN_REPEAT = 2;
    /**
     * Intent action of the broadcast sent at the end of runCycle when at least one received
     * operation changed a table.
     */
    private static final String REPLICA_OK = "com.pelvera.replicator.replicaok";
    /**
     * Keyed by app name; the pair keeps the exact descriptor object an instance was built with, so
     * getInstance can tell a new descriptor from the cached one by reference.
     */
    private static final ConcurrentHashMap<String, Pair<AppDescriptor, RplService>> mapInstances = new ConcurrentHashMap<>();
    /**
     * Returned by checkIfBatchDownloadPaused once any pause is over; this class only resets it to
     * false in doReplicaInNewBlock, and a true value ends the doReplicaInBlock loop.
     */
    public boolean bBatchDownloadExit;
    /**
     * Set to true by resolveMappings while a history request is in flight;
     * checkIfBatchDownloadPaused spins in 200 ms steps until it is false again, which holds back
     * the download loop.
     */
    public boolean bBatchDownloadPaused;
    /**
     * Set to true by runBatch before the batch thread starts; doReplicaInBlock and
     * doReplicaInNewBlock sleep in 100 ms steps until it becomes false, and a false value lets
     * doReplicaInBlock start another thread.
     */
    public boolean bBatchIqueueRunning;
    /**
     * Raised by executeSqlIn when an UPDATE targets a ROWID that does not exist locally;
     * doReplicaInSingle reads it to decide between requesting history and failing, and
     * requestHistoric clears it.
     */
    public boolean bAskHistory;
    /**
     * Filled from the descriptor at the start of each runCycle pass; a null value ends the cycle
     * as an error before any logon is tried.
     */
    public String[] sAllReplicaUrls;
    /**
     * This field and the three below are reset to -1 or empty in doReplicaInNewBlock;
     * doReplicaInBlock sends them as the confirmation positions when nErrorCode is -2.
     */
    public int nLastIdServerProc;
    public int nLastDmidServerProc;
    public String sLastDmidOperIdProc;
    public String sLastIdOperIdProc;
    /**
     * Lowercased "table.field" keys loaded from master_replica_fields, without duplicates;
     * checkFileFields compares against it, and it stays null until initialize runs.
     */
    private ArrayList<String> lstFieldsForFiles;
    /**
     * Lowercased names of tables that received operations changed during the current runCycle;
     * cleared at the start of the cycle and sent in the REPLICA_OK broadcast at its end.
     */
    private final ArrayList<String> lstReplicaTables;
    /**
     * Incremented once per received operation that executeSqlIn applies with at least one affected
     * row; added to the stored total by updateFixedRecordsWidget.
     */
    private int nRecordsRx;
    /**
     * Stored totals read from SharedPreferences by getRecordsCount at the start of each cycle;
     * updateFixedRecordsWidget adds the session counters to them.
     */
    private int nRecordsTxGlobal;
    private int nRecordsRxGlobal;
    private AppDescriptor appDescriptor;
    private BatteryData batteryData;
    /**
     * Incremented by the number of operations in each block the server confirms in
     * SendMultipleRecords.
     */
    public int nRecordsTx = 0;
    /**
     * This field and sLastError are cleared before each received operation and filled by
     * setReplicaLog when executeSqlIn hits an unexpected exception.
     */
    public String sLastSql = "";
    public String sLastError = "";
    /**
     * True when master_replica_fields lists at least one field; only then do received and sent
     * operations go through checkFileFields.
     */
    public boolean bReplicaFilesSupport = false;

    /**
     * Shared with the batch thread: 0 means no error, -1 a fatal error that discards the iqueue,
     * and -2 that a history request was made and the block download must be repeated.
     */
    public int nErrorCode;
    /**
     * True only while runCycle is executing, as reported by isRunning.
     */
    private boolean bRunning;
    /**
     * Format version handed to BatchOperations both when writing blocks to send and when reading
     * downloaded blocks.
     */
    private static final int BLOCK_VERSION = 2;

    /**
     * Built in initialize as "sqlite:" plus the descriptor path; every DriverManager.getConnection
     * call in this class uses it, so initialize must set it before initRL opens a connection.
     */
    private String sDatabaseConnectionString = "";
    /**
     * Created by initRL; buildMappings and resolveMappings look up per-table field mappings in it.
     */
    private SqlMapper sqlMapper;

    // Block data
    private boolean bBlockDownload;
    /**
     * Set to "ROWID" in SendMultipleRecords before GetNextOperation passes it to each SqlData.
     */
    private String sRowIdField;
    /**
     * Assigned by runCycle; methods that use it, such as checkFileFields and the widget updates,
     * see null if called before a cycle has started.
     */
    private Context context;

    /**
     * Return codes of doReplicaInNewBlock; doReplicaIn turns only REPLICA_IN_OK into true.
     */
    private static final int REPLICA_IN_FATAL_ERROR = 0;
    private static final int REPLICA_IN_OK = 1;

    /**
     * Private so instances come only from getInstance; the bBlockDownload default is replaced by
     * the descriptor setting in initialize.
     */
    private RplService() {
        lstReplicaTables = new ArrayList<>();
        bBlockDownload = true;
    }

    /**
     * Returns the cached instance when the same descriptor object is passed again. A different
     * descriptor object with the same app name replaces the entry: the old one is removed and the
     * recursive call builds a fresh instance. If setApplicationDescriptor or initialize throws,
     * nothing is stored and the exception reaches the caller. The whole method is synchronized, so
     * two callers cannot build two instances for one name.
     */
    public static synchronized RplService getInstance(AppDescriptor appDescriptor) throws FileNotFoundException, ReplicationException, SQLException {
        String alias = appDescriptor.getAppName();
        Pair<AppDescriptor, RplService> ri = mapInstances.get(alias);
        RplService rl;
        // No cached entry: build, initialize and only then publish, so mapInstances never holds a
        // half-initialized service.
        if (null == ri) {
            rl = new RplService();
            rl.setApplicationDescriptor(appDescriptor);
            rl.initialize();
            mapInstances.put(alias, new Pair<>(appDescriptor, rl));
            return rl;
        }
        // Reference comparison, not equals: an equal but distinct descriptor still causes a
        // rebuild.
        if (appDescriptor == ri.first)
            return ri.second;
        // Delete existent instance and create a new one
        mapInstances.remove(alias);
        // The entry was just removed, so this call always takes the creation branch and recurses
        // only once.
        return RplService.getInstance(appDescriptor);
    }

    /**
     * Removes all instances of this service.
     */
    public static synchronized void clearAllInstances() {
        // Instances already handed out keep working; the next getInstance for any app name builds
        // and initializes a new one.
        mapInstances.clear();
    }

    /**
     * Runs once per new instance. It checks that the database file exists, loads the field
     * mappings through initRL, reads the block-download setting, and collects the file-bearing
     * fields. Each failure stops with an exception, so getInstance never caches a service whose
     * mappings failed to load.
     */
    private void initialize() throws FileNotFoundException, ReplicationException, SQLException {

        // Must precede initRL, which opens its connection with this string.
        sDatabaseConnectionString = "sqlite:" + appDescriptor.getConnString();

        final String sDbPath = appDescriptor.getConnString();

        // Check that the database file exists first.
        boolean bDbExists = new File(sDbPath).exists();
        // A missing file is reported before any connection is attempted, so callers can tell it
        // apart from a ReplicationException.
        if (!bDbExists) {
            throw new FileNotFoundException(" *** RPL: database not found ");
        }

        if (appDescriptor.getLogLevel() > 0)
            RplLogger.LogDebug(" *** RPL: " + "Initializing RL. ***");

        // Loads the SqlMapper; false means the mapping tables could not be read.
        boolean bBuild = initRL();
        if (!bBuild) {
            throw new ReplicationException(" *** RPL: " + "Cannot initialize RL. ***");
        }
        if (appDescriptor.getLogLevel() > 0)
            RplLogger.LogDebug(" *** RPL: " + "RL initialization done. ***");

        // Initialize connection and extract all fields which are files.
        SqliteConnection con = DriverManager.getConnection(sDatabaseConnectionString);
        // A null connection becomes a ReplicationException whose message says whether the
        // connection string was empty.
        if (con == null) {
            StringBuilder sb = new StringBuilder("*** RPL: " + "Error initializing database. ***");
            if (!TextUtils.isEmpty(sDatabaseConnectionString)) {
                sb.append("\nCannot initialize connection to database ").append(sDatabaseConnectionString);
            } else {
                sb.append("\nEmpty database parameter");
            }
            throw new ReplicationException(sb);
        }

        // Selects between doReplicaInNewBlock (true) and doReplicaInSingle (false) in doReplicaIn.
        bBlockDownload = appDescriptor.getSupportBatch();

        // Each row names a table (TBL) and a field (FLD) whose values are files to be queued for
        // transfer.
        ResultSet rs = con.executeQuery("SELECT * FROM master_replica_fields");
        try {
            // The list is reused when initialize runs again on the same instance, so old entries
            // are cleared rather than kept.
            if (lstFieldsForFiles == null) {
                lstFieldsForFiles = new ArrayList<>();
            } else {
                lstFieldsForFiles.clear();
            }
            while (rs.next()) {
                // Both parts are lowercased so checkFileFields matches regardless of case; TBL
                // "Clients" with FLD "Photo" becomes "clients.photo".
                String field = DataUtils.RsReadString(rs, "TBL").toLowerCase()
                        + "." + DataUtils.RsReadString(rs, "FLD").toLowerCase();
                // A table and field listed twice are stored once.
                if (!lstFieldsForFiles.contains(field)) {
                    lstFieldsForFiles.add(field);
                }
            }
            // An empty table leaves file replication off for this instance.
            bReplicaFilesSupport = lstFieldsForFiles.size() > 0;
        } finally {
            // Close connection, ignore errors
            closeResultSetSafely(rs);
            closeConnectionSafely(con);
        }
    }

    public void setApplicationDescriptor(AppDescriptor appDescriptor){
        this.appDescriptor = appDescriptor;
    }

    /**
     * Timestamp in the "dd/MM/yyyy HH:mm:ss" pattern sent as the "ts" parameter of most commands.
     * A new formatter is made on each call because SimpleDateFormat must not be shared between
     * threads.
     */
    public static String getTs() {
        SimpleDateFormat formatterSpain = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
                Locale.US);
        return formatterSpain.format(Calendar.getInstance().getTime());
    }

    public void initSid() {
        initSid(appDescriptor);
    }

    /**
     * Zeroes the descriptor's session id array in place; isValidSid and isOnline then report no
     * session, which makes the next runCycle pass log on again. Any exception, for example from a
     * null array, is printed and swallowed.
     */
    public static void initSid(AppDescriptor appDescriptor) {
        try {
            for (int i = 0; i < appDescriptor.getSessionId().length; i++) {
                appDescriptor.getSessionId()[i] = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any byte of the session id is non-zero; an empty array returns
     * false.
     */
    protected boolean isValidSid() {
        for (int i = 0; i < appDescriptor.getSessionId().length; i++) {
            if (appDescriptor.getSessionId()[i] != 0)
                return true;
        }
        return false;
    }

    /**
     * Stamps the command with the timestamp and the current session id, encodes it with the
     * descriptor and sends it. Any exception during encoding or transfer is printed and turned
     * into a null result, so callers cannot tell the two apart.
     */
    private static RplCommand sendCommand(RplCommand cmd,
                                          AppDescriptor app) {
        RplCommand retCmd = null;
        try {cmd.setParam("ts", getTs());
            cmd.setSID(app.getSessionId());
            byte[] bData = cmd.prepareBuffer(app);
            // The reply decoded from the server, or null when the transfer gives none.
            retCmd = app.transferData(bData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retCmd;
    }

    public void sendError(Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
        String sError = Utils.getThrowableMessage(t);
        sendError(appDescriptor, sError, null);
    }

    public void sendError(String message, String query) {
        sendError(appDescriptor, message, query);
    }

    /**
     * Reports an error to the server with command 2, adding the SQL only when it is non-empty. A
     * missing reply or a non-zero status clears the session so the next cycle logs on again. All
     * exceptions are printed and swallowed, so callers on error paths can call it without further
     * handling.
     */
    public static void sendError(AppDescriptor application, String message, String query) {
        try {
            DebugLog(" *** RPL: " + "sending error to server: " + message);
            RplCommand cmd = new RplCommand();
            cmd.setCommand(2);
            cmd.setParam("err", message);
            if (!TextUtils.isEmpty(query)) {
                cmd.setParam("sql", query);
            }
            RplCommand retCmd = sendCommand(cmd, application);
            if (retCmd == null) {
                // No reply is handled the same as a rejected command.
                initSid(application);
                return;
            }
            if (retCmd.getRetStatus() != 0) {
                // return status error, need to login again
                initSid(application);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In block mode doReplicaInNewBlock is called until it returns something other than
     * REPLICA_IN_REPEAT, which it returns after a history request; only REPLICA_IN_OK yields true.
     * sAppName is passed on unchanged and used only for logging and iqueue storage.
     */
    public boolean doReplicaIn(String sAppName) throws InterruptedException {
        if (bBlockDownload) {
            int nRes = REPLICA_IN_REPEAT;
            // Each repeat runs a complete block download, so a chain of history requests loops
            // until none is needed or an error occurs.
            while (nRes == REPLICA_IN_REPEAT) {
                nRes = doReplicaInNewBlock(sAppName, appDescriptor.isDoSyncReplicaIn());
            }
            return nRes == REPLICA_IN_OK;
        } else {
            return doReplicaInSingle();
        }
    }

    /**
     * Downloads and applies one operation per round trip. Command 9 asks for the first pending
     * operation; after one is applied, command 11 sends its OPERID and ROWID and asks for the
     * next. The loop ends with true only on status 202. When an UPDATE finds no local row, history
     * is requested and the loop starts again from command 9.
     */
    private boolean doReplicaInSingle() {
        if (appDescriptor.getLogLevel() > 0)
            RplLogger.LogDebug(" *** RPL IN: " + "starting to receive operations (single) ***");
        String sOperId = "";
        try {
            // 9 requests the first pending operation, 11 the one after the given OPERID
            int nCmd = 9;
            // Holds the parser of the last applied operation; its ROWID is sent with command 11.
            SqlParser oSqlParser = null;
            // There is no iteration limit; only a return or an exception leaves the loop.
            while (true) {
                // Cleared each round so the values reflect only the operation in progress.
                sLastError = "";
                sLastSql = "";
                RplCommand cmd = new RplCommand();
                cmd.setCommand(nCmd);
                cmd.setParam("ts", getTs());
                // nCmd becomes 11 only after an operation was parsed and applied, so oSqlParser is
                // not null here.
                if (nCmd == 11) {
                    cmd.setParam("oid", sOperId);
                    cmd.setParam("rid", oSqlParser.GetRowId());
                }
                cmd.setSID(appDescriptor.getSessionId());
                byte[] bData = cmd.prepareBuffer(appDescriptor);
                RplCommand retCmd = appDescriptor.transferData(bData);
                // No reply, an invalid session (233) or any other non-zero status clear the
                // session through logoff and fail the download.
                if (retCmd == null) {
                    RplLogger.LogError(" *** RPL IN: " + "No data return.");
                    logoff();
                    return false;
                }
                // Status 202 is the only path that ends the single download with success.
                if (retCmd.getRetStatus() == 202) {
                    // No more records to download.
                    return true;
                }
                if (retCmd.getRetStatus() == 233) {
                    RplLogger.LogError(" *** RPL IN: invalid session");
                    logoff();
                    return false;
                }
                if (retCmd.getRetStatus() != 0) {
                    String sError = retCmd.getStringResult() + "\r\n" + retCmd.getParam("error");
                    RplLogger.LogError(sError);
                    logoff();
                    return false;
                }

                // A reply without OPERID or SQL fails without logoff, so the session is kept for
                // the next cycle.
                sOperId = retCmd.getParam("oid");
                if (StringUtils.IsEmptyString(sOperId)) {
                    RplLogger.LogError(" *** RPL IN: " + "Missing OperID. *** ");
                    return false;
                }
                String sSql = retCmd.getParam("sql");
                if (StringUtils.IsEmptyString(sSql)) {
                    RplLogger.LogError(" *** RPL IN: " + "Missing SQL operation. *** ");
                    return false;
                }
                // Every operation must carry a serialized "map" of field names to ROWIDs, which
                // executeSqlIn passes to resolveMappings; a missing map fails the download.
                if (retCmd.getBinParam("map") != null) {
                    Hashtable<String, String> mapps = retCmd.unSerializeBinParam("map");
                    // Execute SQL Statement
                    oSqlParser = new SqlParser("ROWID");
                    int nRes = oSqlParser.ParseSqlString(sSql);
                    if (-1 == nRes) { // SQL PARSE ERROR
                        RplLogger.LogError(" *** RPL IN: " + "Syntax error in operation. ***");
                        return false;
                    }

                    // Level 0 is the base history level; resolveMappings sends level + 1 if it
                    // must request history.
                    boolean bExecuteOper = processSingleOper(oSqlParser, sOperId, mapps, 0);

                    // Failure has two causes: a missing row for an UPDATE, which raises
                    // bAskHistory, or any other error, which ends the download.
                    if (!bExecuteOper) {
                        // No need to log the oper, executeSqlIn() does it.
                        if (bAskHistory) {
                            bAskHistory = false;
                            // Asks the server for the history of the missing row at level 1; a
                            // non-zero status fails the download.
                            int nErr = requestHistoric(oSqlParser.GetRowId(),
                                    oSqlParser.GetTableName(), sOperId, 1);
                            if (nErr != 0) {
                                RplLogger.LogError(" *** RPL IN: " + "Error requesting history. ***");
                                return false;
                            }
                            sLastError = "";
                            sLastSql = "";
                            // Start again from the first pending operation
                            nCmd = 9;
                            // Restarts from command 9 rather than acknowledging the failed
                            // operation, so it is delivered again after the history has been
                            // applied.
                            continue;
                        } else {
                            RplLogger.LogError(" *** RPL IN: " + "Error processing received operation. ***");
                            return false;
                        }
                    }
                    // Check if some of the fields are files, if so log
                    // it to download queue
                    if (bReplicaFilesSupport) {
                        // Queues the file values of this received operation for download.
                        checkFileFields(context, oSqlParser, ReplicaType.In);
                    }
                    // The persisted counters and the widget are refreshed every 10 applied
                    // operations; with nRecordsRx at 10, 20, 30 and so on. nCmd is then set to 11
                    // so the next request acknowledges this operation.
                    if (nRecordsRx % 10 == 0) {
                        updateFixedRecordsWidget(context, appDescriptor.getAppName());
                        RplLogger.updateWidget(context, R.string.receiving_operations);
                    }
                    // Go for the next operation
                    nCmd = 11;
                } else {
                    // An operation without a map is treated as malformed and ends the download.
                    RplLogger.LogError(" *** RPL IN: " + "Missing MAP for operation. *** ");
                    return false;
                }
            }
        } catch (Exception e) {
            // Any unexpected exception, including those rethrown by checkFileFields, ends the
            // download with false.
            RplLogger.LogError(" *** RPL IN: " + "Error in doReplicaInSingle()", e);
            return false;
        }
    }

    /**
     * Processes a single operation (offline mode), adds file fields in case of
     * replicating file fields.
     */
    public boolean processSingleOper(SqlParser oSqlParser, String sOperId,
                                     Hashtable<String, String> mapValues, int nLevel) {

        // Thin wrapper that applies the operation through executeSqlIn; nLevel is the history
        // level passed on to resolveMappings.
        boolean bExecuteOper = executeSqlIn(oSqlParser, mapValues, sOperId, nLevel);
        if (!bExecuteOper)
            return false;

        return true;
    }

    /**
     * Builds a map for the parsed table. Resolved all mappings for the
     * specified SqlParser.
     *
     * @return Returns a hashtable. This hashtable is a map consisting of field
     * name (this field must exists in the SqLParser) and the ROWID to
     * resolve.
     */
    public Hashtable<String, String> buildMappings(SqliteConnection connection, SqlParser oSqlParser) {
        // Converts local references in an outgoing operation into ROWIDs. For each mapped field
        // that the sentence sets to a value other than empty or "NULL", it looks up the ROWID of
        // the referenced row and stores field to ROWID. A found row with an empty ROWID gives
        // "##NOMAP##" and no row gives "##DELETED##". resolveMappings performs the reverse on
        // received operations. Any exception discards partial results and returns an empty table.
        ResultSet rs = null;
        Hashtable<String, String> map = new Hashtable<>();
        try {
            TableMapping mapping;
            MapItem mi;
            boolean oFieldExists;
            // Tables without a mapping produce an empty map.
            mapping = sqlMapper.GetTableMapping(oSqlParser.GetTableName());
            if (mapping != null) {
                for (Enumeration<String> en = mapping.getMappings().keys(); en
                        .hasMoreElements(); ) {
                    String sKeyField = en.nextElement();
                    mi = mapping.getMappings().get(sKeyField);
                    // A mapped field absent from the sentence, empty, or literally "NULL"
                    // references nothing and is left out of the map.
                    oFieldExists = oSqlParser.FieldExists(sKeyField);
                    if (oFieldExists) {
                        String sValue = oSqlParser.GetFieldValue(sKeyField);
                        if (StringUtils.IsEmptyString(sValue)
                                || sValue.equals("NULL")) {
                            oFieldExists = false;
                        }
                    }
                    if (oFieldExists) {
                        // Thrown here and caught below, so a mapping entry without an item yields
                        // an empty map for the whole operation.
                        if (mi == null) {
                            throw new NullPointerException(
                                    "RplService.buildMappings(): Error, mapitem == null");
                        }
                        String sQuery = null;

                        // Conditional mappings choose the target table by the value of another
                        // field; the condition is built as "FIELD=value", for example "TYPE=2",
                        // and handed to GetMapTable.
                        if (mi.HasConditions()) {
                            // if has conditions, then use WHERE clause.
                            // GetMapTable returns the correct table based on
                            // conditions field value and field.
                            String sCondField = mi.getConditionField();
                            if (!StringUtils.IsEmptyString(sCondField)) {
                                String sCond = sCondField + "=";
                                // Type 1 is INSERT: the condition value is read from the sentence
                                // being sent.
                                if (oSqlParser.GetSqlType() == 1) {
                                    // If this is an INSERT
                                    if (oSqlParser.FieldExists(sKeyField)) {
                                        sCond += oSqlParser.GetFieldValue(mi
                                                .getConditionField());
                                    } else {
                                        sCond += "NULL";
                                    }
                                } else {
                                    // If this is an UPDATE
                                    if (oSqlParser.FieldExists(sKeyField)) {
                                        // For an UPDATE, the condition value comes from the
                                        // sentence when present and otherwise from the current
                                        // local row with this ROWID.
                                        sCond += oSqlParser
                                                .GetFieldValue(sKeyField);
                                    } else {
                                        // If conditionField does not exists in
                                        // sql sentence, then get value from
                                        // database.
                                        String sSql = String.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'", mapping.GetConditionField(sKeyField), oSqlParser.GetTableName(), oSqlParser.GetRowId());
                                        // An absent row or an empty value makes the condition
                                        // compare against NULL.
                                        rs = connection.executeQuery(sSql);
                                        if (rs.next()) {
                                            String sFieldValue = DataUtils.RsReadString(rs, "__CND__");
                                            if (StringUtils.IsEmptyString(sFieldValue)) {
                                                sCond += "NULL";
                                            } else {
                                                sCond += sFieldValue;
                                            }
                                        } else {
                                            sCond += "NULL";
                                        }
                                        rs.close();
                                    }
                                }
                                // If no table matches the condition, sQuery stays null and the
                                // unconditional mapping below is used.
                                if (!StringUtils.IsEmptyString(mapping.GetMapTable(sKeyField, sCond))) {
                                    sQuery = String.format("SELECT ROWID FROM %s WHERE %s=%s", mapping.GetMapTable(sKeyField, sCond), mapping.GetMapField(sKeyField, sCond), oSqlParser.GetFieldValue(sKeyField));
                                }
                            }
                        }

                        // If above query is null, then we must use the regular
                        // mapping.
                        if (StringUtils.IsEmptyString(sQuery)) {
                            // With mapping target clients and field ID, a sentence setting
                            // CLIENT_ID=42 runs SELECT ROWID FROM clients WHERE ID=42.
                            sQuery = String.format("SELECT ROWID FROM %s WHERE %s=%s", mapping.GetMapTable(sKeyField), mapping.GetMapField(sKeyField), oSqlParser.GetFieldValue(sKeyField));
                        }

                        // Uses the caller's connection, which GetNextOperation keeps open across
                        // all fields.
                        rs = connection.executeQuery(sQuery);
                        String rowId;
                        if (rs.next()) {
                            String sField = "ROWID";
                            rowId = DataUtils.RsReadString(rs, sField);
                            if (StringUtils.IsEmptyString(rowId)) {
                                rowId = "##NOMAP##";
                            }
                        } else {
                            // No referenced row locally: the marker tells the receiver to store
                            // NULL.
                            rowId = "##DELETED##";
                        }
                        // The key is the field name as it appears in the mapping table.
                        map.put(sKeyField, rowId);
                        rs.close();
                    }
                }
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            // The result set is closed here only on failure; on success each one was closed inside
            // the loop.
            closeResultSetSafely(rs);
        }
        return new Hashtable<>();
    }

    /**
     * Builds the inventory list (OS, device info, root state, battery optimization, framework
     * versions, date, battery, memory and storage) and sends it with command 42. Returns true only
     * on status 0; status 233 also clears the session. Any exception, such as a null batteryData,
     * is printed and gives false.
     */
    private boolean doInventary(Context context) {
        RplCommand retCmd;
        Hashtable<String, String> params;
        boolean bRet = false;
        try {
            int nRet;
            // Set the inventary data
            params = new Hashtable<>();
            // Text values are wrapped in double quotes, while numeric values such as BATTERY or
            // SDTOTAL are sent bare.
            String os = "\"" + Build.VERSION.RELEASE + "\"";
            String sDeviceInfo = Utils.getReplicaInventaryDeviceInfo(context, true);
            params.put("OS", "\"Android\"");
            params.put("OSVERSION", os);
            params.put("DEVICEINFO", sDeviceInfo);
            if (Utils.isDeviceRooted(context)) {
                params.put("ISDEVICEROOTED", "1");
            } else {
                params.put("ISDEVICEROOTED", "0");
            }
            // The flag is derived solely from whether this app ignores battery optimizations:
            // ignoring them reports "0", otherwise "1".
            if (Utils.isIgnoringBatteryOptimizations(context)) {
                params.put("ISTASKKILLERINSTALLED", "0");
            } else {
                params.put("ISTASKKILLERINSTALLED", "1");
            }
            StringBuilder sb = new StringBuilder("\"");
            RplUtils.addFrameworkVersion(context, sb);
            RplUtils.addLiveVersion(context, sb);
            sb.append("\"");
            params.put("FRAMEWORKVERSION", sb.toString());

            // Uses the deprecated locale-dependent Date.toLocaleString, so its format follows the
            // device locale.
            params.put("INVENTARYDATE", "\"" + GregorianCalendar.getInstance().getTime().toLocaleString() + "\"");
            // Add the battery data
            addBatteryInfo(params);
            // Add Memory usage data
            addMemoryInfo(context, params);
            // Add sdcard data
            addSdcardInfo(params);
            // Prepare application protocol command
            RplCommand cmd = new RplCommand();
            // The map is serialized as a binary "plist" parameter, unlike the string parameters of
            // the other commands.
            cmd.setCommand(42);
            cmd.SerializeBinParam("plist", params);
            cmd.setParam("ts", getTs());
            cmd.setSID(appDescriptor.getSessionId());
            byte[] bData = cmd.prepareBuffer(appDescriptor);
            retCmd = appDescriptor.transferData(bData);
            if (retCmd == null) {
                RplLogger.LogDebug(" *** RPL: " + "Inventary not sent, retCmd == null");
                return false;
            }
            nRet = retCmd.getRetStatus();
            // Only status 0 counts as sent; runCycle logs on again only when the inventory failed
            // and the session was also cleared.
            if (nRet == 0) {
                RplLogger.LogDebug(" *** RPL: " + "Inventary sent");
                bRet = true;
            } else if (nRet == 233) {
                RplLogger.LogDebug(" *** RPL: " + "Inventary not sent, RPLR_NO_SESSION");
                logoff();
            } else {
                RplLogger.LogDebug(" *** RPL: " + "Inventary not sent, return status code " + nRet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * Reports the external storage size and the used space in bytes, with used = total -
     * available.
     */
    private void addSdcardInfo(Hashtable<String, String> params) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        stat.restat(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        // Each count is cast to long before multiplying; 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000, above the int maximum of 2,147,483,647.
        long nTotalBytes = ((long) stat.getBlockCount()) * stat.getBlockSize();
        long nAvailableBytes = ((long) stat.getAvailableBlocks()) * stat.getBlockSize();
        params.put("SDTOTAL", String.valueOf(nTotalBytes));
        params.put("SDUSED", String.valueOf(nTotalBytes - nAvailableBytes));
    }

    private void addBatteryInfo(Hashtable<String, String> params) {
        // Reads the BatteryData handed to runCycle; before a cycle it is null and the resulting
        // exception makes doInventary return false.
        params.put("BATTERY", String.valueOf(batteryData.getBatteryLevel()));
        // Integer division drops the fraction: a reading of 315 is sent as 31.
        params.put("TEMPERATURE", String.valueOf(batteryData.getBatteryTemperature() / 10));
    }

    /**
     * MEMTOTAL receives the memory the ActivityManager reports as available, and MEMUSED the sum
     * of this process's private dirty, PSS and shared dirty totals. These totals are in kilobytes,
     * so they are scaled by 1000; 20000 + 30000 + 5000 kB give 55,000,000.
     */
    private void addMemoryInfo(Context context, Hashtable<String, String> params) {
        ActivityManager actManager = getActivityManager(context.getApplicationContext());
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long nFreeMem = memInfo.availMem;
        Debug.MemoryInfo debugMemInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugMemInfo);
        long nMemUsed = debugMemInfo.getTotalPrivateDirty() * 1000 +
                debugMemInfo.getTotalPss() * 1000 +
                debugMemInfo.getTotalSharedDirty() * 1000;
        params.put("MEMTOTAL", String.valueOf(nFreeMem));
        params.put("MEMUSED", String.valueOf(nMemUsed));
    }

    /**
     * Throws NullPointerException when the service is missing or of another type, which the catch
     * in doInventary turns into a failed inventory.
     */
    private ActivityManager getActivityManager(Context context) {
        Object svc = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (!(svc instanceof ActivityManager))
            throw new NullPointerException("Cannot obtain ActivityManager service");
        return (ActivityManager) svc;
    }

    /**
     * This method checks if a table has an XOne file registered for replication.
     *
     * @param sqlParser A SqlParser, from which the table name is extracted.
     */
    public void checkFileFields(Context context, SqlParser sqlParser,
                                ReplicaType replicaType) {
        // Looks up "table.field", lowercased, for every field set by the sentence and queues the
        // value of each registered field. Any exception is first reported to the server. It is
        // then swallowed when the descriptor says to skip file failures, and otherwise rethrown to
        // the caller, where it ends doReplicaInSingle or marks GetNextOperation with 220.
        try {
            // Nothing is registered before initialize has run.
            if (lstFieldsForFiles == null)
                return;
            String tbl = sqlParser.GetTableName().toLowerCase();
            Enumeration<String> en = sqlParser.GetFields().keys();
            StringBuilder sb;
            while (en.hasMoreElements()) {
                String field = en.nextElement();
                // Built the same way as the keys in initialize so the lookup ignores case.
                sb = new StringBuilder(tbl).append(".").append(field.toLowerCase());
                if (lstFieldsForFiles.contains(sb.toString())) {
                    String value = sqlParser.GetFieldValue(field);
                    // Found a field ok, add it to the queue
                    addFileToQueue(context, value, replicaType);
                }
            }
        } catch (Exception ex) {
            sendError(ex);
            if (appDescriptor.isSkipFileReplicaOnFailure())
                return;
            throw ex;
        }
    }

    /**
     * The descriptor can disable file replication separately per direction; disabled directions
     * only log and return, and the others add a row through DatabaseFilesHelper.
     */
    private void addFileToQueue(Context context, String value, ReplicaType replicaType) {
        switch (replicaType) {
            case In:
                if (appDescriptor.isDisableReplicaFilesIn()) {
                    RplLogger.LogDebug(" *** RPL: " + "Not inserting download file queue row " + value + " because files replica in is disabled by license.ini");
                    return;
                }
                break;
            case Out:
                if (appDescriptor.isDisableReplicaFilesOut()) {
                    RplLogger.LogDebug(" *** RPL: " + "Not inserting send file queue row " + value + " because files replica out is disabled by license.ini");
                    return;
                }
                break;
        }

        DatabaseFilesHelper.addFileToQueue(context, value, replicaType, appDescriptor);

    }

    /**
     * Records the statement and message of the operation that failed with an unexpected exception.
     */
    private void setReplicaLog(String sql, String error) {
        sLastSql = sql;
        sLastError = error;
    }

    /**
     * Opens a separate connection for each call and returns true when a row with that ROWID
     * exists. The query selects the ID column, so the table must have one. Connection failures and
     * query errors propagate, and executeSqlIn turns them into a failed operation.
     */
    private boolean checkIfRowIdExists(String sRowId, String sTableName) throws Exception {
        SqliteConnection connection = null;
        ResultSet rs = null;
        try {
            connection = DriverManager.getConnection(sDatabaseConnectionString);
            if (connection == null)
                throw new NullPointerException(
                        "RplService.checkIfRowIdExists(): Error, cannot obtain database connection to file "
                                + sDatabaseConnectionString);

            rs = connection.executeQuery("SELECT ID FROM "
                    + sTableName + " WHERE " + "ROWID" + "='" + sRowId + "'");
            // Only the presence of a row matters; its ID value is not read.
            return rs.next();
        } finally {
            closeResultSetSafely(rs);
            closeConnectionSafely(connection);
        }

    }

    /**
     * The flag is set before the thread starts, so wait loops that check it right after this call
     * already see a running thread.
     */
    private void runBatch() {
        // Un segon Thread es el que s'encarrega de processar la cua operaci
        // batch-download
        this.bBatchIqueueRunning = true;
        if (appDescriptor.getLogLevel() > 1)
            RplLogger.LogDebug(" *** RPL REC: " + "Starting batch processing operation");
        // The thread receives this instance and shares its flags and nErrorCode.
        new BatchThread(context, appDescriptor, this).start();
    }

    /**
     * Executes a parsed SqlParser against database and extracts the correct
     * ROWID for inserting into the database. The map (if any), indicates which
     * parsed fields have a mapping that must be resolved locally.
     *
     * @param oSqlParser           A parsed SqlParser to execute.
     * @param map                  A map describing the fields which has to resolve local ROWIDs.
     */
    private boolean executeSqlIn(SqlParser oSqlParser,
                                 Hashtable<String, String> map, String sOperId, int sFoptimizadoTbllevel) {
        // TRIES TO GET ROWID FROM ROWID FIELDNAME TO CHECK FOR EXISTANCE OF
        // RECORD IN THE LOCAL DATABASE

        String sRowId;
        // Checks whether the row exists, adjusts the operation, resolves mappings and executes it.
        // An UPDATE of a missing row raises bAskHistory and fails. An INSERT of an existing row
        // becomes an UPDATE by ROWID, and a DELETE of a missing row succeeds without running.
        // Errors set nErrorCode to -1 and are reported to the server, except a history request,
        // which resolveMappings flags with -2.
        boolean ok;
        try {
            if (appDescriptor.getLogLevel() > 0)
                RplLogger.LogDebug(" *** RPL GET ROWID: Table name: " + oSqlParser.GetTableName() + "\r\nSQL:" + oSqlParser.GetSentence());
            sRowId = oSqlParser.GetRowId();
            // Existence decides the switch below; a lookup failure ends the operation with
            // nErrorCode -1.
            ok = checkIfRowIdExists(sRowId, oSqlParser.GetTableName());
        } catch (Exception e) {
            String sError = "Error while trying to get ROWID."
                    + "\nTable name: " + oSqlParser.GetTableName()
                    + "\nSQL:" + oSqlParser.GetSentence() + "\n" + Utils.getThrowableMessage(e);
            RplLogger.LogError(sError, e);
            sendError("Error try to get ROWID.", sError);
            nErrorCode = -1;
            return false;
        }

        // SQL types: 1 INSERT, 2 DELETE, 3 UPDATE
        int nOper = oSqlParser.GetSqlType();
        // Type 3 is UPDATE, type 1 INSERT and type 2 DELETE, as read by GetSqlType.
        switch (nOper) {
            case 3:
                // Returning false with bAskHistory set lets doReplicaInSingle request the row's
                // history instead of failing.
                if (!ok) {
                    // Row to update does not exist locally, history is needed
                    bAskHistory = true;
                    return false;
                }
                break;
            case 1:
                // An INSERT for a row that is already there would duplicate it, so it is turned
                // into an UPDATE.
                if (ok) {
                    // Convert insert to UPDATE statement
                    oSqlParser.SetSqlType(3);
                    // INSERT INTO t (ROWID, NAME) VALUES ('R1','x') with R1 present becomes an
                    // UPDATE of NAME with WHERE ROWID='R1'; the ROWID column is dropped so it is
                    // not rewritten.
                    oSqlParser.GetFields().remove(oSqlParser.GetRowIdFieldName());
                    oSqlParser.SetWhereSentence(" WHERE " + oSqlParser.GetRowIdFieldName() + "='" + sRowId + "'");
                    nOper = 3;
                }
                break;
            case 2:
                // A missing row needs no deletion; a warning is sent only when the descriptor
                // enables warnings.
                if (!ok) {
                    // Send an error to the server log (optional)
                    if (appDescriptor.getSendWarning()) {
                        sendError("ROWID Not exist in DELETE OPERATION.",
                                "Table Name: " + oSqlParser.GetTableName() +
                                        "   ROWID: " + sRowId);
                    }
                    return true;// NO need to execute delete sentence now.
                }
                break;
        }
        // END OF ROWID CHECK

        // Remove the ID field...
        oSqlParser.GetFields().remove("ID");

        // Resolve mapping
        if (map.size() > 0) {
            // Replaces the received ROWIDs of mapped fields with local values before the SQL is
            // regenerated.
            ok = resolveMappings(oSqlParser, map, sOperId, sFoptimizadoTbllevel);
            if (!ok) {
                // -2 means resolveMappings asked for history, which is not reported as an error.
                if (nErrorCode == -2) {
                    RplLogger.LogVerbose("No mappings found, historic requested");
                } else {
                    sendError("Error Resolve Mappings", "");
                }

                return false;
            }
        }
        // Rebuilt after the type change, field removals and mapping substitutions above.
        String sMappedSql = oSqlParser.RegenerateSql();
        try {
            final String sTableName = oSqlParser.GetTableName();
            // Try to get a ContentValues object and use the ContentProviders
            // instead of sentences
            ContentValues values = SqlParser
                    .convertFieldsToContentValues(oSqlParser.GetFields());
            String sWhereClause;
            SqliteConnection con = null;
            // A null ContentValues means the fields contain formulas or functions, so the
            // regenerated SQL runs as-is.
            if (values == null) {
                // Use normal SQL execution
                sWhereClause = null;
                if (appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug(" *** RPL SQL: SQL contain formulas or functions. Using direct SQL.");
                }
            } else {
                // With ContentValues, only the WHERE part of the parsed sentence is kept for
                // executeOperation.
                sWhereClause = SqlParser
                        .getWhereOnlyFields(oSqlParser.GetWhereSentence());
                if (appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug(" *** RPL SQL: No formula or functions. Using Content Values.");
                }
            }
            try {
                // Each operation uses its own connection, closed in both the success and failure
                // paths.
                con = DriverManager.getConnection(sDatabaseConnectionString);
                if (con == null) {
                    throw new NullPointerException(
                            "RplService.executeSqlIn(): Error opening database connection to database file "
                                    + sDatabaseConnectionString);
                }
                // nOper reflects the INSERT to UPDATE conversion above, so executeOperation
                // performs the converted operation.
                int nAffected = (values == null ? con.executeUpdate(sMappedSql) : con.executeOperation(nOper, sTableName, values, sWhereClause));
                con.close();
                // Zero affected rows counts as failure and is reported like an SQL error.
                if (nAffected == 0) {
                    throw new Exception("No records affected after command execution.");
                }
                // Counted only after at least one row changed.
                nRecordsRx++;
            } catch (Exception e) {
                if (con != null) {
                    con.close();
                }
                String sErr = Utils.getThrowableMessage(e);
                RplLogger.LogError(" *** RPL IN: " + "operation failed: " + sErr + "\nSQL:" + sMappedSql);
                sendError("SQL error: " + sErr, sMappedSql);
                nErrorCode = -1;
                return false;
            }

            if (appDescriptor.getLogLevel() > 0) {
                RplLogger.LogDebug(" *** RPL IN: " + "operation success: " + sMappedSql);
            }
            // When notification is disabled, tables are not collected and runCycle sends no
            // REPLICA_OK broadcast for them.
            if (!appDescriptor.isReplicaOkDisabled()) {
                String sReplicaTableName = oSqlParser.GetTableName();
                // Each table is recorded once, lowercased.
                if (!StringUtils.IsEmptyString(sReplicaTableName)
                        && !lstReplicaTables.contains(sReplicaTableName.toLowerCase())) {
                    lstReplicaTables.add(oSqlParser.GetTableName().toLowerCase());
                }
            } else {
                RplLogger.LogVerbose(" *** RPL IN: " + "Not notifying framework, replica-ok node execution is disabled");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            String sErr = e.getMessage();
            if (TextUtils.isEmpty(sErr)) {
                sErr = Utils.getThrowableMessage(e);
            }
            // Only this outer catch fills sLastSql and sLastError.
            setReplicaLog(sMappedSql, sErr);
            RplLogger.LogError(" *** RPL IN: " + "operation failed: " + sMappedSql);
            sendError("SQL error: " + sErr, sMappedSql);
            nErrorCode = -1;
            return false;

        }
    }

    /**
     * Resolves all mappings so local ROWIDs can be substituted to every mapped
     * field in an SqlParser.
     *
     * @param oSqlParser           The sentence in which the mappings must be resolved.
     * @param mapValues            A hashtable containing a map of fieldname to ROWID.
     * @return Returns false if some field map could not be resolved. Returns
     * true otherwise.
     */
    private boolean resolveMappings(SqlParser oSqlParser,
                                    Hashtable<String, String> mapValues, String sOperId,
                                    int sFoptimizadoTbllevel) {
        // Replaces each received ROWID with the local value of the referenced row, for INSERT and
        // UPDATE only. "##DELETED##" becomes NULL, "##NOMAP##" leaves the sentence value, and a
        // missing field or table is a mapping error. A row missing locally pauses the download and
        // requests its history. Status 0 leaves nErrorCode -2 and false so the cycle repeats;
        // status 219 stores NULL and returns true at once.
        TableMapping map;
        ResultSet rs = null;
        SqliteConnection con;
        // DELETE operations carry no values to map, so they pass unchanged.
        int nSqlType = oSqlParser.GetSqlType();
        // If is not an UPDATE or an INSERT, then continue
        if (nSqlType != 3 && nSqlType != 1) {
            return true;
        }
        // A table with no mapping keeps the received values.
        map = sqlMapper.GetTableMapping(oSqlParser.GetTableName());
        if (map == null) {
            return true;
        }

        // Not checked for null; a failed connection surfaces as an exception in the loop and is
        // reported as an SQL error.
        con = DriverManager.getConnection(sDatabaseConnectionString);
        try {
            // Iterates the fields named by the received map, not every field of the mapping.
            for (Enumeration<String> en = mapValues.keys(); en.hasMoreElements(); ) {
                String sKeyField = en.nextElement();
                String rowId = mapValues.get(sKeyField);
                // Thrown into the catch below, so a field without a ROWID fails the operation.
                if (rowId == null) {
                    throw new NullPointerException(
                            "RplService.resolveMappings(): Error, cannot obtain ROWID");

                } else if (rowId.equals("##DELETED##")) {
                    // This is a deleted row, place a NULL
                    oSqlParser.SetFieldValue(sKeyField, "NULL");
                    // The referenced row was deleted on the sending side, so the field is set to
                    // NULL.
                    continue;
                } else if (rowId.equals("##NOMAP##")) {
                    // "##NOMAP##" keeps the value already in the sentence.
                    continue;
                }
                String sQuery = null;
                // Conditional mappings pick the target table from a condition string such as
                // "TYPE=2".
                if (map.HasConditions(sKeyField)) {
                    // if has conditions, then use WHERE clause.
                    // GetMapTable returns the correct table based on
                    // conditions field value and field.
                    String sCondField = map.GetConditionField(sKeyField);
                    // An empty condition field falls through to the unconditional mapping.
                    if(!StringUtils.IsEmptyString(sCondField)) {
                        String sCond = sCondField + "=";
                        // For an INSERT the condition value is read from the sentence being
                        // applied.
                        if (nSqlType == 1) {
                            // If this is an INSERT
                            if (oSqlParser.FieldExists(sKeyField)) {
                                sCond += oSqlParser.GetFieldValue(map.GetConditionField(sKeyField));
                            } else {
                                sCond += "NULL";
                            }
                        } else {
                            // If this is an UPDATE
                            if (oSqlParser.FieldExists(sCondField)) {
                                // For an UPDATE the value comes from the sentence, or else from
                                // the stored row with this ROWID.
                                sCond += oSqlParser.GetFieldValue(sCondField);
                            } else {
                                // If conditionField does not exists in sql
                                // sentence, then get value from database.
                                String sCondQuery = String.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'", map.GetConditionField(sKeyField), oSqlParser.GetTableName(), oSqlParser.GetRowId());
                                // No row or an empty value gives the condition "FIELD=NULL".
                                rs = con.executeQuery(sCondQuery);
                                if (rs.next()) {
                                    String sFieldValue = DataUtils.RsReadString(rs, "__CND__");
                                    if (StringUtils.IsEmptyString(sFieldValue)) {
                                        sCond += "NULL";
                                    } else {
                                        sCond += sFieldValue;
                                    }
                                } else {
                                    sCond += "NULL";
                                }
                                rs.close();
                            }

                        }
                        // When the condition selects a table, its mapped field is read from the
                        // row with the received ROWID.
                        if (!StringUtils.IsEmptyString(map.GetMapTable(sKeyField, sCond))) {
                            // With map field ID, table clients and ROWID 'R7', this is SELECT ID
                            // AS ID FROM clients WHERE ROWID='R7'; a result of 15 sets the field
                            // to "15".
                            sQuery = String.format("SELECT %s AS ID FROM %s WHERE ROWID='%s'", map.GetMapField(sKeyField, sCond), map.GetMapTable(sKeyField, sCond), rowId);
                            rs = con.executeQuery(sQuery);
                            if (rs.next()) {
                                long nCondId = DataUtils.RsReadLong(rs, "ID");
                                oSqlParser.SetFieldValue(sKeyField,
                                        StringUtils.SafeToString(nCondId));
                            } else {
                                // No matching row under the condition: falling back to the
                                // unconditional mapping below.
                                sQuery = null;
                            }
                            rs.close();
                        }
                    }
                }
                // Used when there is no condition or the conditional lookup did not resolve.
                if (StringUtils.IsEmptyString(sQuery)) {
                    // No conditions on this map
                    if (StringUtils.IsEmptyString(map.GetMapTable(sKeyField))) {
                        // No table name
                        RplLogger.LogError(String.format("MAPERR: No hay mapeo para el campo %s en el cliente.", sKeyField));
                        // A field without a target table fails the operation after reporting the
                        // mapping error.
                        sendError("Mapping Error for field " + sKeyField, "");
                        closeConnectionSafely(con);
                        return false;
                    }
                    // Prepare return field name, can be custom or ID.
                    String sReturnField = (StringUtils.IsEmptyString(map.GetMapField(sKeyField)) ? "ID" : map.GetMapField(sKeyField));
                    // Prepare query.
                    sQuery = String.format("SELECT %s AS ID FROM %s WHERE ROWID='%s'", sReturnField, map.GetMapTable(sKeyField), rowId);
                    // The referenced row is looked up by ROWID; an empty map field selects the ID
                    // column.
                    rs = con.executeQuery(sQuery);
                    try {
                        // A found row replaces the ROWID with the local value, formatted as a
                        // string.
                        if (rs.next()) {
                            long nId = DataUtils.RsReadLong(rs, "ID");
                            oSqlParser.SetFieldValue(sKeyField,
                                    StringUtils.SafeToString(nId));
                        } else {

                            // The referenced row has not arrived locally, so its history is
                            // requested.
                            RplLogger.LogError(" *** RPL IN: " + "Need history. ***");
                            // Holds the download loop in checkIfBatchDownloadPaused while the
                            // request is made; every outcome below clears it.
                            bBatchDownloadPaused = true;
                            nErrorCode = -1;
                            // Status 0: history sent, 219: no history available
                            int nHistorex = requestHistoric(rowId,
                                    map.GetMapTable(sKeyField), sOperId,
                                    sFoptimizadoTbllevel + 1);
                            // The connection is closed before any of the returns below; the result
                            // set is closed in the finally block.
                            closeConnectionSafely(con);
                            // Status 0 sent history and 219 had none; both end the pause and clear
                            // the last error.
                            if (nHistorex == 0
                                    || nHistorex == 219) {
                                bBatchDownloadPaused = false;
                                sLastError = "";
                                sLastSql = "";

                                // 219: no history exists, so the field is set to NULL, the loss is
                                // reported, and the operation goes on with nErrorCode 0.
                                if (nHistorex == 219) {
                                    nErrorCode = 0;
                                    oSqlParser.SetFieldValue(sKeyField, "NULL");
                                    // should log this error to view what
                                    // operation failed on client,
                                    // for that is used a
                                    // sendError()
                                    sendError("No history can resolve in server for mapping. Continue to next", sQuery);
                                    return true;
                                }
                                // History was sent, so this operation fails with -2 and
                                // doReplicaInNewBlock repeats the block download.
                                nErrorCode = -2;
                                return false;
                            } else {
                                // A 233 reply also clears the session; the operation fails with
                                // nErrorCode -1 set above.
                                if (nHistorex == 233) {
                                    initSid();
                                }
                                bBatchDownloadPaused = false;
                                RplLogger.LogError(" *** RPL IN: " + "Error requesting history. ***");
                                return false;
                            }
                        }
                    } finally {
                        closeResultSetSafely(rs);
                    }
                }
            }
            // Every mapped field resolved or was skipped.
            closeConnectionSafely(con);
            return true;
        } catch (Exception e) {
            // Any exception is reported with its message as the query text and ends in false.
            closeResultSetSafely(rs);
            closeConnectionSafely(con);
            sendError("SQL Error.", Utils.getThrowableMessage(e));
        }
        return false;
    }

    /**
     * Blocks by polling every 200 ms while the pause flag is set, then returns the exit flag;
     * while paused it waits with no time limit.
     */
    public boolean checkIfBatchDownloadPaused() throws InterruptedException {
        if (bBatchDownloadPaused) {
            while (bBatchDownloadPaused) {
                Thread.sleep(200);
            }
        }
        return bBatchDownloadExit;
    }

    /**
     * Walks the queue in ascending ID order: with IDs 3, 5 and 8 and nLastID 0 it selects 3, and
     * with nLastID 3 it selects 5.
     */
    private String BuildNextOperationQuery(int nLastID) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT MIN(ID) AS ID FROM master_replica_queue");
        // Strictly greater, so the last operation taken is not returned again.
        result.append(" WHERE ID >").append(nLastID);
        return result.toString();
    }

    /**
     * Reads the next queued local operation after nLastID into a SqlData, with its parsed SQL,
     * OPERID, timestamp and outgoing mappings. Sets cmdResult 202 when the queue holds nothing
     * more and 220 with a description on errors.
     */
    private SqlData GetNextOperation(SqliteConnection con, int nLastID) {
        SqlData objSql = new SqlData(sRowIdField);
        ResultSet rs = null;
        try {
            String sQuery = BuildNextOperationQuery(nLastID);
            try {
                rs = con.executeQuery(sQuery);
                // MIN always returns one row, even when no ID qualifies; the ID check below
                // handles the exhausted queue.
                if (!rs.next()) {
                    closeResultSetSafely(rs);
                    objSql.setCmdResult(202);
                    return objSql;
                }
                int nId = DataUtils.RsReadInt(rs, "ID");
                // An ID of 0 is treated as no further operation.
                if (nId == 0) {
                    closeResultSetSafely(rs);
                    objSql.setCmdResult(202);
                    return objSql;
                }
                // The queue ID is kept as lastId; SendMultipleRecords advances nLastID from it and
                // later overwrites recordId with the position in the block.
                objSql.setLastId(nId);
                rs.close();
                rs = null;

                // A row that vanishes between the two queries yields 220.
                objSql.setRecordId(objSql.getLastId());
                StringBuilder result = new StringBuilder();
                result.append("SELECT * FROM master_replica_queue WHERE ID=").append(objSql.getLastId());
                rs = con.executeQuery(result.toString());
                if (!rs.next()) {
                    closeResultSetSafely(rs);
                    objSql.setCmdResult(220);
                    return objSql;
                }
                // The stored SQL is parsed into the SqlData so mappings can be built from its
                // fields.
                objSql.ParseSqlString(DataUtils.RsReadString(rs, "SQL"));
                String sOid = DataUtils.RsReadString(rs, "OPERID");
                // A row without OPERID gets a new random UUID so every sent operation carries an
                // id.
                if (TextUtils.isEmpty(sOid)) {
                    objSql.setOperId(UUID.randomUUID().toString());
                } else {
                    objSql.setOperId(sOid);
                }
                // A missing timestamp is replaced by the current time in the RplUtils date format.
                String sTimestamp = DataUtils.RsReadString(rs, "TIMESTAMP");
                if (TextUtils.isEmpty(sTimestamp)) {
                    objSql.setTimestamp(RplUtils.DATE_FORMAT_SPAIN
                            .format(Calendar.getInstance().getTime()));
                } else {

                    objSql.setTimestamp(sTimestamp);
                }
                rs.close();
                rs = null;
            } catch (Exception e) {
                closeResultSetSafely(rs);
                closeConnectionSafely(con);
                // Query failures return 220 with the exception message, which SendMultipleRecords
                // reports to the server.
                objSql.setCmdResult(220);
                objSql.setCmdResultDsc(Utils.getThrowableMessage(e));
                return objSql;
            }
            SqlParser sp = objSql.getParser();
            // Shares the caller's open connection, so all lookups for one operation run on it.
            objSql.setMappings(buildMappings(con, sp));
            // Outgoing file values are queued for sending.
            if (bReplicaFilesSupport) {
                // checks table fields for files, if any, add it to the queue
                checkFileFields(context, sp, ReplicaType.Out);
            }
        } catch (Exception e) {
            closeResultSetSafely(rs);
            String sError = Utils.getThrowableMessage(e);
            objSql.setCmdResult(220);
            objSql.setCmdResultDsc(sError);
            RplLogger.LogError(" *** RPL: " + "GetNextOperation() error", e);
        }
        return objSql;
    }

    /**
     * Deletes every queue row up to and including the confirmed ID, as operations are sent in
     * ascending ID order; confirming ID 8 removes rows 3, 5 and 8.
     */
    private boolean CompleteSentOperation(SqliteConnection connection, int nId) {
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("DELETE FROM master_replica_queue").append(" WHERE ID ").append("<=").append(nId);
        try {
            connection.execute(sbQuery.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends queued local operations block by block. Each block holds up to the descriptor's batch
     * size, is written with BatchOperations and sent with command 46. The server answers with the
     * last OPERID it accepted ("loid"), whose queue ID bounds the rows deleted before the next
     * block. Returns true when no operation is left and false on any failure; unconfirmed rows
     * stay queued for the next cycle.
     */
    private boolean SendMultipleRecords() {
        SqlData objSql;
        RplCommand cmdRec = null;
        SqliteConnection connection = null;
        try {
            // Read by GetNextOperation when it creates each SqlData.
            sRowIdField = "ROWID";
            int nBatchSend = appDescriptor.getBatch();
            connection = DriverManager.getConnection(sDatabaseConnectionString);
            // Reset on every call, so each send cycle starts from the smallest queued ID.
            int nLastID = 0;
            while (true) {
                int nRecords = 0;
                // A new BatchOperations per block, written without compression and without
                // preparsed SQL.
                BatchOperations batchOp = new BatchOperations(BLOCK_VERSION, sRowIdField, new LangModule(), appDescriptor);
                batchOp.getHeader().setCompression(0);

                boolean bGetOnceMore;
                batchOp.setPreparsedSqls(false);

                // Fills the block until it reaches the batch size or runs out of operations.
                while (nRecords < nBatchSend) {
                    objSql = GetNextOperation(connection, nLastID);
                    // A read error is reported to the server and stops sending; nothing is deleted
                    // from the queue.
                    if (objSql.getCmdResult() == 220) {
                        // Error !
                        sendError(objSql.getCmdResultDsc(), "");
                        return false;
                    }
                    if (objSql.getCmdResult() == 202) {
                        if (nRecords > 0) {
                            break;
                        } else {
                            if (objSql.getCmdResult() == 0) {
                                if (appDescriptor.getLogLevel() > 0)
                                    RplLogger.LogDebug(" *** RPL OUT: " + "No more operations to send");
                                return true;
                            }
                        }

                    }

                    // A ready operation advances nLastID and is numbered by its position in the
                    // block, starting at 0.
                    if (objSql.getCmdResult() == 0) {
                        nLastID = objSql.getLastId();
                        objSql.setRecordId(nRecords);
                        if (appDescriptor.getLogLevel() > 0)
                            RplLogger.LogDebug("*** RPL BATCH: Add operation: "
                                    + objSql.RegenerateSql());

                        batchOp.AddOperation(objSql);
                        nRecords++;
                    } else {
                        // Results 100, 202 and 211 are retried up to three times per block, after
                        // which filling stops. A block with no operations and result 211 fails the
                        // send, and any other result fails at once.
                        switch (objSql.getCmdResult()) {
                            case 100:
                            case 202:
                            case 211:
                                bGetOnceMore = true;
                                batchOp.setFillRetry(batchOp.getFillRetry() + 1);
                                // block error, retrying...
                                if (batchOp.getFillRetry() > 3) {
                                    // The retry count lives in the block, so each new block may
                                    // retry again.
                                    if (batchOp.getHeader().getNumOpers() == 0
                                            && objSql.getCmdResult() == 211) {
                                        return false;
                                    }
                                    bGetOnceMore = false;
                                }
                                break;
                            default:
                                return false;
                        }
                        // Retries exhausted: the block is sent with what it holds.
                        if (!bGetOnceMore) {
                            break;
                        }
                    }
                }

                // An empty block means the queue is drained, which ends sending with true.
                if (batchOp.getHeader().getNumOpers() == 0) {
                    break;
                }
                // A null buffer means the block could not be serialized.
                byte[] bufferedLang = batchOp.Write();
                if (bufferedLang == null) {
                    return false;
                }

                RplCommand sendCmd = new RplCommand();

                // The timestamp is formatted with RplUtils.DATE_FORMAT_SPAIN rather than getTs.
                sendCmd.setCommand(46);
                sendCmd.setSID(appDescriptor.getSessionId());
                sendCmd.setParam("ts", RplUtils.DATE_FORMAT_SPAIN.format(Calendar
                        .getInstance().getTime()));

                sendCmd.setBinParam("data", bufferedLang);

                // Encodes the command, including the block bytes in "data", with the descriptor's
                // settings.
                byte[] bData = sendCmd.prepareBuffer(appDescriptor);
                if (appDescriptor.getLogLevel() > 0)
                    RplLogger.LogDebug("*** RPL BATCH: sending.");
                cmdRec = appDescriptor.transferData(bData);
                // No reply leaves the whole block queued for the next cycle.
                if (cmdRec == null) {
                    return false;
                }
                // A non-zero status clears the session and fails the send.
                if (cmdRec.getRetStatus() != 0) {
                    String sError = cmdRec.getStringResult();
                    RplLogger.LogError(sError);
                    logoff();
                    return false;
                }
                // The OPERID of the last operation the server accepted; only the rows up to it are
                // deleted.
                String lastOperId = cmdRec.getParam("loid");

                // Without it the accepted range is unknown, so nothing is deleted.
                if (StringUtils.IsEmptyString(lastOperId)) {
                    RplLogger
                            .LogError("Error, server did not respond with the last OPERID "
                                    + "received. Possible version mismatch between server and client.");
                    return false;
                }
                if (appDescriptor.getLogLevel() > 0)
                    RplLogger.LogDebug("*** RPL BATCH: Send OK.");

                // Send ok,
                // An now, delete the last operation sent from the change queue
                // but first we must retrieve the ID number of the last operation
                // that was sent to server
                String sQueryGetId = "SELECT ID FROM master_replica_queue WHERE OPERID='"
                        + lastOperId + "'";
                // The confirmed OPERID is mapped back to its queue ID, which bounds the deletion.
                ResultSet rs = connection.executeQuery(sQueryGetId);
                // An OPERID not found in the queue fails the send without deleting anything.
                if (rs.next()) {
                    int nId = DataUtils.RsReadInt(rs, "ID");
                    rs.close();
                    // OK, now if we have an ID number specified,
                    // then we complete the operation
                    if (nId > 0) {
                        // Deletion failure fails the send, leaving rows that the server already
                        // accepted in the queue.
                        if (!CompleteSentOperation(connection, nId)) {
                            RplLogger
                                    .LogError("Error while completing send operation.");
                            return false;
                        } else {
                            if (appDescriptor.getLogLevel() > 0)
                                RplLogger.LogDebug("*** RPL BATCH: Last Send OperID: "
                                        + lastOperId);
                        }
                    } else {
                        RplLogger
                                .LogError("The ID of the last operation sent by server is not correct.");
                        return false;
                    }
                } else {
                    // No operation found with the confirmed OPERID
                    RplLogger
                            .LogError("Error sending data block to server. No operations with confirmed OPERID were found.");
                    rs.close();
                    return false;
                }

                // The counter grows by the operations in the block and is written to
                // SharedPreferences right away.
                nRecordsTx += batchOp.getHeader().getNumOpers();
                updateFixedRecordsWidget(context, appDescriptor.getAppName());
                if (appDescriptor.getLogLevel() > 0)
                    RplLogger.LogDebug("*** RPL: Block sent correctly.");
            }
        } catch (Exception e) {
            RplLogger.LogError(" *** RPL OUT " + "SendMultipleRecords, error while trying to complete send operation", e);
            return false;
        } finally {
            // The connection is closed on every return path; the loop above ends only through
            // returns or the empty-block break.
            closeConnectionSafely(connection);
        }
        return true;
    }

    /**
     * Discards every operation waiting in the iqueue; doReplicaInNewBlock calls it after a fatal
     * error.
     */
    private void removeAllIQueue() {
        DatabaseIqueueHelper iqueueHelper = DatabaseIqueueHelper.getInstance(context, appDescriptor.getReplicaLicense());
        iqueueHelper.deleteAllFromMasterReplicaIQueue();
    }

    /**
     * Processes a currently downloaded batch of operations, adding all the
     * operations to the iQueue and processing them in another thread.
     */
    private int addNewOperationsToIQueue(BatchOperations oBachOper, String sAppName) {
        try {
            // Stores the downloaded block in the iqueue for the batch thread; the helper's result
            // is returned unchanged.
            DatabaseIqueueHelper iqueueHelper = DatabaseIqueueHelper.getInstance(context, appDescriptor.getReplicaLicense());
            return iqueueHelper.addNewOperationsToIQueue(this, oBachOper, sAppName, appDescriptor.getLogLevel());
        } catch (Exception e) {
            RplLogger.LogError(e);
        }
        // -1 on an exception; doReplicaInBlock treats any negative value as failure.
        return -1;
    }

    /**
     * Processes the server's download replies block by block. A reply with status 0 carries a
     * little-endian block that is read, stored in the iqueue and handed to the batch thread. In
     * sync mode it waits for the thread to finish, then sends command 31 to confirm the block and
     * ask for the next ("nxt" = 1). That reply drives the next iteration. 202 ends with true; 233
     * or other errors clear the session and fail. After the loop the result is nErrorCode == 0.
     */
    public boolean doReplicaInBlock(String sAppName, RplCommand cmdRec,
                                    boolean bSyncReplication) {
        if (appDescriptor.getLogLevel() > 0)
            RplLogger.LogDebug(" *** RPL IN BLOCK: " + "starting to receive operations");

        // NEW BLOCK PROTOCOL
        // Loop for getting all data to download

        if (cmdRec == null) {
            // cmdRec is the reply to command 30 from doReplicaInNewBlock.
            RplLogger.LogDebug(" *** RPL IN BLOCK: " + "retCmd is null.");
            return false;
        }

        try {
            BatchOperations bachOper;
            // Blocks while a history request pauses the download, then stops the loop when the
            // exit flag is set.
            while (!checkIfBatchDownloadPaused()) {

                // Cleared per block so the values relate only to the current one.
                sLastError = "";
                sLastSql = "";

                // The reply to the previous confirmation was missing.
                if (cmdRec == null) {
                    nErrorCode = -1;
                    RplLogger.LogError(" *** RPL IN: " + "Error in doReplicaInBlock(), retCmd == null");
                    return false;
                }

                // 202 means nothing more to download.
                if (cmdRec.getRetStatus() == 202) {
                    // No more records to download.
                    if (appDescriptor.getLogLevel() > 0)
                        RplLogger.LogDebug(" *** RPL IN: " + "no records to receive");
                    return true;
                }
                // 233 is an invalid session; logoff clears it so runCycle can log on again.
                if (cmdRec.getRetStatus() == 233) {
                    RplLogger.LogDebug(" *** RPL IN: " + "invalid session");
                    logoff();
                    return false;
                }
                if (cmdRec.getRetStatus() != 0) {
                    String sError = cmdRec.getStringResult();
                    RplLogger.LogError(sError);
                    logoff();
                    return false;
                }

                // A success reply without block data clears the session and fails.
                byte[] bSql = cmdRec.getBinParam("data");
                if (bSql == null) {
                    RplLogger.LogError("*** RPL IN ERROR: " + "Data empty.");
                    logoff();
                    return false;
                }
                ByteArrayInputStream bis = new ByteArrayInputStream(bSql);
                // The block is encoded little-endian, so it is read through
                // LittleEndianDataInputStream.
                LittleEndianDataInputStream lis = new LittleEndianDataInputStream(
                        bis);
                // Read with the same BLOCK_VERSION and ROWID field that the sending side uses.
                bachOper = new BatchOperations(BLOCK_VERSION, "ROWID", new LangModule(), appDescriptor);
                bachOper.Read(lis);

                BatchHeader header = bachOper.getHeader();

                if (appDescriptor.getLogLevel() > 0)
                    RplLogger.LogDebug(" *** RPL IN: " + "Batch Operations: " + header.getNumOpers());

                // An empty block ends the loop; the result is then nErrorCode == 0.
                if (header.getNumOpers() == 0) {
                    break;
                }

                // A negative count from the iqueue helper fails the download.
                if (addNewOperationsToIQueue(bachOper, sAppName) < 0) {
                    return false;
                }
                // The batch thread may already have set an error while applying an earlier block.
                if (this.nErrorCode != 0) {
                    return false;
                }

                // Starts the thread only when none is running, so there is at most one per
                // download through this flag.
                if (!bBatchIqueueRunning) {
                    // Un segon Thread es el que s'encarrega de processar la cua operaci
                    // batch-download
                    runBatch();
                }
                // The last server positions in this block, sent back in the confirmation.
                String sLastIDBatch = String.valueOf(bachOper.getLastID());
                String sLastDMIDBatch = String.valueOf(bachOper.getLastDMID());
                String sLastOperID = bachOper.getLastOperID();
                String sLastOperDMID = bachOper.getLastOperDMID();

                // Processing may have paused for history; after the pause, a set exit flag ends
                // the loop.
                if (checkIfBatchDownloadPaused()) {
                    break;
                }
                // In sync mode, waits for the queue to be applied before confirming, so a failure
                // (-1) is seen before the block is acknowledged.
                if (bSyncReplication) {
                    // Wait until the batch thread has processed the queue
                    while (bBatchIqueueRunning) {
                        // Polls every 100 ms until the batch thread clears the flag.
                        Thread.sleep(100);
                    }
                    if (nErrorCode == -1) {
                        return false;
                    }
                }
                // Confirms this block's last IDs and OPERIDs with command 31 and asks for the next
                // one.
                if (nErrorCode == 0) {
                    RplCommand oCmd = new RplCommand();
                    oCmd.setCommand(31);
                    oCmd.setParam("ts", getTs());
                    oCmd.setSID(appDescriptor.getSessionId());
                    oCmd.setParam("ldmid", sLastDMIDBatch);
                    oCmd.setParam("lid", sLastIDBatch);
                    oCmd.setParam("ldoid", sLastOperDMID);
                    oCmd.setParam("loid", sLastOperID);
                    oCmd.setParam("nxt", "1");
                    if (appDescriptor.getLogLevel() > 4) {
                        RplLogger.LogDebug(" *** RPL IN: "
                                + "Current SID: "
                                + RplUtils.getByteArrayRepresentation(appDescriptor
                                .getSessionId()) + " sAppName: " + sAppName);
                    }
                    // Confirm last batch ID, and get more to download if there's
                    // any
                    byte[] bData = oCmd.prepareBuffer(appDescriptor);
                    // The reply becomes cmdRec for the next iteration; a non-zero status is only
                    // logged here and handled when the loop checks it.
                    cmdRec = appDescriptor.transferData(bData);
                    if (cmdRec != null) {
                        if (cmdRec.getRetStatus() != 0
                                && !TextUtils.isEmpty(cmdRec.getStringResult())) {
                            RplLogger
                                    .LogDebug(cmdRec.getStringResult());
                        }
                    }
                } else if (nErrorCode == -2) {
                    // After a history request (-2), the confirmation uses the positions in the
                    // nLast*ServerProc fields rather than this block's last IDs.
                    if (appDescriptor.getLogLevel() > 0) {
                        RplLogger.LogDebug(" *** RPL IN: "
                                + "Confirm historic to SID: "
                                + RplUtils.getByteArrayRepresentation(appDescriptor
                                .getSessionId()) + " sAppName: " + sAppName);
                    }
                    RplCommand oCmd = new RplCommand();
                    oCmd.setCommand(31);
                    oCmd.setParam("ts", getTs());
                    oCmd.setSID(appDescriptor.getSessionId());
                    // Confirm last batch ID, and get more to download if there's
                    // any
                    oCmd.setParam("ldmid", String.valueOf(nLastDmidServerProc));
                    // Numeric positions are sent as decimal strings; their reset value in
                    // doReplicaInNewBlock is -1.
                    oCmd.setParam("lid", String.valueOf(nLastIdServerProc));
                    oCmd.setParam("ldoid", sLastDmidOperIdProc);
                    oCmd.setParam("loid", sLastIdOperIdProc);
                    oCmd.setParam("nxt", "1");
                    byte[] bData = oCmd.prepareBuffer(appDescriptor);
                    // As in the branch above, the reply drives the next iteration.
                    cmdRec = appDescriptor.transferData(bData);
                    if (cmdRec != null) {
                        if (cmdRec.getRetStatus() != 0
                                && !TextUtils.isEmpty(cmdRec.getStringResult())) {
                            RplLogger
                                    .LogDebug(cmdRec.getStringResult());
                        }
                    }
                }
            }
        } catch (Exception e) {
            nErrorCode = -1;
            RplLogger.LogError(" *** RPL IN: " + "Error in doReplicaInBlock()", e);
            RplLogger.updateWidgetWithError(context, e);
            return false;
        }

        // A loop that ends by the empty block or the exit flag still fails if an error code was
        // set.
        return nErrorCode == 0;
    }

    /**
     * Runs one complete block download. It resets the shared state, starts the download with
     * command 30, feeds the reply to doReplicaInBlock, and makes sure the batch thread ran and has
     * finished. -1 clears the iqueue and is fatal. -2 sleeps BLOCK_REPLICA_IN_TIMEOUT and returns
     * REPLICA_IN_REPEAT. Otherwise the session is checked again. In async mode the thread starts
     * before downloading so blocks are applied while more arrive.
     */
    public int doReplicaInNewBlock(String sAppName, boolean bSyncReplication)
            throws InterruptedException {
        // Main Loop for downloading and inserting records
        nErrorCode = 0;
        // Reset before the thread starts, as the thread reads and writes these fields.
        bBatchIqueueRunning = false;
        bBatchDownloadPaused = false;
        bBatchDownloadExit = false;
        nLastIdServerProc = -1;
        nLastDmidServerProc = -1;
        sLastDmidOperIdProc = "";
        sLastIdOperIdProc = "";
        int nRet = REPLICA_IN_OK;

        // Without sync the batch thread runs during the download; in sync mode doReplicaInBlock
        // starts it for each block instead.
        if (!bSyncReplication) {
            runBatch();
        }

        // The descriptor's own session check; no download is attempted without a session.
        if (!appDescriptor.isValidSid()) {
            RplLogger.LogError(" *** RPL IN: " + "Session Error -> Empty session key. ***");
            return REPLICA_IN_FATAL_ERROR;
        }

        RplCommand cmd = new RplCommand();
        // Command 30 starts the block download; its reply is the first block.
        cmd.setCommand(30);
        cmd.setParam("ts", getTs());
        cmd.setSID(appDescriptor.getSessionId());
        if (appDescriptor.getLogLevel() > 4) {
            RplLogger.LogDebug(" *** RPL IN: "
                    + "Current SID: "
                    + RplUtils.getByteArrayRepresentation(appDescriptor.getSessionId())
                    + " appname: " + sAppName);
        }
        byte[] bData = cmd.prepareBuffer(appDescriptor);
        RplCommand retCmd = appDescriptor.transferData(bData);
        // No reply skips doReplicaInBlock but still waits for the thread below.
        if (retCmd == null) {
            nRet = REPLICA_IN_FATAL_ERROR;
        }
        if (nRet == REPLICA_IN_OK) {
            // Uses the descriptor's sync flag, the same value doReplicaIn passes as
            // bSyncReplication.
            if (doReplicaInBlock(sAppName, retCmd, appDescriptor.isDoSyncReplicaIn())) {
                nRet = REPLICA_IN_OK;
            } else {
                nRet = REPLICA_IN_FATAL_ERROR;
            }
        }
        // Starts the thread if it never ran, so queued operations are applied before returning.
        if (!bBatchIqueueRunning && nErrorCode == 0) {
            runBatch();
        }

        // Polls every 100 ms until the batch thread has finished.
        while (bBatchIqueueRunning) {
            Thread.sleep(100);
        }
        // A fatal error drops the operations still queued.
        if (nErrorCode == -1) {
            RplLogger.LogError(" *** RPL IN: " + "Clean iqueue by error. ***");
            removeAllIQueue();
            return REPLICA_IN_FATAL_ERROR;
        }
        // After a history request, the error is cleared and the caller repeats the whole download.
        if (nErrorCode == -2) {
            nErrorCode = 0;
            RplLogger.LogError(" *** RPL IN: " + "repeat cycle by historic error. ***");
            Thread.sleep(BLOCK_REPLICA_IN_TIMEOUT);
            nRet = REPLICA_IN_REPEAT;
        } else {
            // The session may have been cleared while downloading; an empty session then makes the
            // result fatal.
            if (nRet != REPLICA_IN_FATAL_ERROR && !appDescriptor.isValidSid()) {
                RplLogger.LogError(" *** RPL IN Block: " + "Session Error -> Empty session key. ***");
                return REPLICA_IN_FATAL_ERROR;
            }
        }
        return nRet;
    }

    /**
     * Asks the server with command 12 to send the history of one row, giving its ROWID, table, the
     * OPERID that needed it and the history level as "dmidpr". Returns the reply status, or 182
     * when no reply arrives. doReplicaInSingle passes level 1 and resolveMappings its caller's
     * level plus one. An exception clears the session.
     */
    public int requestHistoric(String rowId, String sTable, String sOperId,
                               int nOptimizado) {
        int nErr = 0;
        try {
            if (appDescriptor.getLogLevel() > 0)
                RplLogger.LogDebug(" *** RPL IN: "
                        + "requesting historic od record: " + rowId
                        + " Tbl: " + sTable);
            if (appDescriptor.getLogLevel() > 4) {
                RplLogger.LogDebug(" *** RPL IN: "
                        + "Current SID: "
                        + RplUtils.getByteArrayRepresentation(appDescriptor.getSessionId())
                        + " appname: " + appDescriptor.getAppName());
            }

            RplCommand cmd = new RplCommand();
            cmd.setCommand(12);
            cmd.setParam("rid", rowId);
            cmd.setParam("tbl", sTable);
            cmd.setParam("oid", sOperId);
            // The history level deepens by one each time resolveMappings requests history from
            // within processing.
            cmd.setParam("dmidpr", String.valueOf(nOptimizado));
            cmd.setParam("ts", getTs());
            cmd.setSID(appDescriptor.getSessionId());

            byte[] bData = cmd.prepareBuffer(appDescriptor);
            RplCommand retCmd = appDescriptor.transferData(bData);
            // Cleared whenever a request was sent, whatever the reply.
            bAskHistory = false;
            if (retCmd == null) {
                return 182;
            }
            // A non-zero status is logged; the caller interprets it.
            if (retCmd.getRetStatus() != 0) {
                RplLogger.LogDebug(retCmd.getStringResult());
            }
            nErr = retCmd.getRetStatus();
        } catch (Exception e) {
            // The session is cleared so the next cycle logs on again.
            e.printStackTrace();
            // force logon error
            initSid();
        }
        return nErr;
    }


    /**
     * Builds the SqlMapper with ROWID as the row id field on a temporary connection. Returns false
     * if loading reports failure or throws; the connection is closed on every path.
     */
    private boolean initRL() {
        SqliteConnection con = null;
        boolean ok = true;

        try {
            con = DriverManager.getConnection(sDatabaseConnectionString);

            try {
                // Replaces any previous mapper, so a repeated initialize reloads the mappings.
                sqlMapper = new SqlMapper("ROWID");
                ok = sqlMapper.Initialize(con, false);
            } catch (Exception e) {
                RplLogger.LogError(e);
                closeConnectionSafely(con);
                return false;
            }
            // Loading reported failure without throwing.
            if (!ok) {
                closeConnectionSafely(con);
                return ok;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again after an earlier close is harmless, as closeConnectionSafely logs any
            // error instead of throwing.
            closeConnectionSafely(con);
        }
        return false;
    }

    /**
     * Ignores null and logs close errors rather than throwing, so cleanup in finally or catch
     * blocks cannot replace the original outcome.
     */
    private static void closeResultSetSafely(ResultSet rs) {
        if (rs == null) return;
        try {
            rs.close();
        } catch (Exception e) {
            RplLogger.LogError(e);
        }
    }

    /**
     * Same handling as closeResultSetSafely, for connections.
     */
    private static void closeConnectionSafely(Connection con) {
        if (con == null) return;
        try {
            con.close();
        } catch (Exception e) {
            RplLogger.LogError(e);
        }
    }

    /**
     * Runs one replication cycle: check radio, log on if needed, send inventory, send queued
     * operations, then receive unless the source is the secure provisioning cycle. Each break
     * leaves the loop at once with the error flag set, so only exceptions caught inside the loop
     * lead to retries, up to three. Afterwards it updates status, clears the session unless kept,
     * and broadcasts changed tables. Returns true when the last pass had no error.
     */
    public boolean runCycle(Context context, BatteryData batteryData, String sSource) {
        this.context = context;
        this.batteryData = batteryData;
        boolean error = false;
        boolean exit = false;
        int nRetries = 0;
        // Only tables changed in this cycle are broadcast.
        lstReplicaTables.clear();
        // Loads the stored totals that updateFixedRecordsWidget adds to.
        getRecordsCount(context, appDescriptor.getAppName());
        // Passes repeat only when a caught exception set the error and fewer than three retries
        // were used.
        while (!exit) {
            if (appDescriptor.getLogLevel() > 0)
                RplLogger.LogDebug(" *** RPL: " + "starting main ");
            bRunning = true;

            if (appDescriptor.getLogLevel() > 0)
                RplLogger.LogDebug(" *** RPL: " + "start database connection ");

            try {
                // With no connectivity the pass skips all network work and is not counted as an
                // error.
                if (RplUtils.isRadioOn(this.context)) {
                    sAllReplicaUrls = appDescriptor.getReplicaAddress();
                    RplLogger.updateWidget(context, R.string.startconnection);
                    // Without server addresses the cycle stops as an error.
                    if (sAllReplicaUrls == null) {
                        RplLogger.LogDebug(" *** RPL: " + context.getString(R.string.noserverurl));
                        RplLogger.updateWidget(context,
                                R.string.noserverurl);
                        error = true;
                        break;
                    }

                    // No session held, so logon is attempted; a failed logon records the status
                    // and ends the cycle.
                    if (!isOnline()) {
                        // Not logged in, need to log on again
                        if (!appDescriptor.doLogon()) {
                            error = true;
                            DatabaseFilesHelper.updateLogonStatus(this.context,
                                    "logon error",
                                    appDescriptor.getAppName());
                            break;
                        }
                    }
                    // Logon state is fine at this point, so the error from an earlier pass is
                    // cleared.
                    error = false;
                    DatabaseFilesHelper.updateLogonStatus(this.context,
                            appDescriptor.getAppName());
                    if (isOnline()) {
                        // A failed inventory triggers a new logon only if the session was also
                        // cleared.
                        if (!(doInventary(context)) && !isOnline()) {
                            if (!appDescriptor.doLogon()) {
                                error = true;
                                break;
                            }
                        }

                        // Local changes are sent before server changes are received; a failed send
                        // clears the session and ends the cycle.
                        if (!SendMultipleRecords()) {
                            RplLogger.LogError(" *** RPL: " + "Send failed. *** ");
                            Exception ex = new ReplicationException("Ha fallado el envío.");
                            RplLogger.updateWidgetWithError(context, ex);
                            DatabaseFilesHelper.updateStatus(this.context, "send",
                                    "Send failed.",
                                    appDescriptor.getAppName());
                            logoff();
                            error = true;
                            break;
                        } else {
                            updateFixedRecordsWidget(context, appDescriptor.getAppName());
                            RplLogger.updateWidget(context, R.string.sendoper);
                        }
                    }

                    if (isOnline()) {
                        // The secure provisioning source skips receiving but still sends.
                        if (isSecureProvisioningCycle(sSource)) {
                            RplLogger.LogVerbose(" *** RPL IN: Skipping replica in because of secure provisioning cycle. ***");
                        } else {
                            // A failed receive records the status, clears the session and ends the
                            // cycle.
                            if (!doReplicaIn(appDescriptor.getAppName())) {
                                RplLogger.LogError(" *** RPL IN: " + "Error receiving operations. ***");
                                DatabaseFilesHelper
                                        .updateStatus(this.context, "receive",
                                                "Error receiving operations.",
                                                appDescriptor.getAppName());
                                logoff();
                                error = true;
                                break;
                            }
                        }
                        updateFixedRecordsWidget(context, appDescriptor.getAppName());
                    }
                } else { // RadioOff
                    // Radio off only records the logon status; error stays false, so the
                    // last-sync-ok update below still runs.
                    RplLogger.LogError(" *** RPL MAIN: " + "Error connecting. Radio Off. Wifi Off ***");
                    DatabaseFilesHelper.updateLogonStatus(this.context,
                            "radio off",
                            appDescriptor.getAppName());
                    error = false;
                }
            } catch (Exception e) {
                RplLogger.LogError(e);
                error = true;
            }
            if (appDescriptor.getLogLevel() > 0)
                RplLogger.LogDebug(" *** RPL: " + "close database connections");

            if (appDescriptor.getLogLevel() > 0)
                RplLogger.LogDebug(" *** RPL: " + "main proc completed. ");
            // Ends the loop unless the retry rule below applies.
            exit = true;
            // With errors every time, there are four passes in total: the first and three retries.
            if (error && nRetries < 3) {
                exit = false;
                nRetries++;
            }
        }
        // Marks the cycle as successful only when the final pass had no error.
        if (!error) {
            DatabaseFilesHelper.updateLastSyncOk(context, appDescriptor.getAppName());
            RplLogger.updateWidget(context, R.string.replica_cycle_finished);
        } else {
            RplLogger.updateWidget(context,
                    R.string.replica_cycle_finished_with_error);
        }
        // Unless the descriptor keeps the session, it is cleared so the next cycle logs on afresh.
        if (!appDescriptor.isKeepSession()) {
            logoff();
        }

        // Sent only when received operations changed tables and notification was enabled in
        // executeSqlIn.
        if (lstReplicaTables.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(REPLICA_OK);
            String sPackageName = context.getPackageName();
            // Set package name to target framework only
            intent.setPackage(sPackageName);
            // Add current package name
            intent.putExtra("sourcePackageName", sPackageName);
            // The list of lowercased table names changed during this cycle.
            intent.putStringArrayListExtra("tables", lstReplicaTables);
            // The first eight characters of the replica license are sent as the database
            // identifier.
            intent.putExtra("database", appDescriptor.getReplicaLicense().substring(0, 8));
            intent.putExtra("appname", appDescriptor.getAppName());
            // setPackage limits delivery to receivers in this app's own package.
            context.sendBroadcast(intent);
        }
        // Cleared after the broadcast, so isRunning is true for the whole cycle.
        bRunning = false;
        return !error;
    }

    /**
     * Exact, case-sensitive match of the source name; null or empty is never the provisioning
     * source.
     */
    private boolean isSecureProvisioningCycle(String sSource) {
        if (TextUtils.isEmpty(sSource))
            return false;
        if (sSource.compareTo("replicator-source-secure-provisioning") == 0)
            return true;
        return false;
    }

    /**
     * Each app name has its own preferences file; missing keys read as 0.
     */
    public void getRecordsCount(Context context, String sAppname) {
        try {
            // The same file name is built in updateFixedRecordsWidget, so both methods share the
            // counters.
            SharedPreferences mPrefs = context.getSharedPreferences("com.pelvera.replicator.shared." + sAppname, Context.MODE_PRIVATE);
            nRecordsTxGlobal = mPrefs.getInt("tx", 0);
            nRecordsRxGlobal = mPrefs.getInt("rx", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the totals (stored value plus this instance's counters) and the session counts to the
     * app's preferences; exceptions are printed and ignored.
     */
    public void updateFixedRecordsWidget(Context context, String sAppname) {
        try {
            SharedPreferences mPrefs = context.getSharedPreferences("com.pelvera.replicator.shared." + sAppname, Context.MODE_PRIVATE);
            // With 100 stored and 7 sent by this instance, "tx" is written as 107.
            int nRecGlobalTx = nRecordsTxGlobal + nRecordsTx;
            int nRecGlobalRx = nRecordsRxGlobal + nRecordsRx;

            // Check for overflow
            if (nRecGlobalRx >= Integer.MAX_VALUE) {
                nRecGlobalRx = nRecordsRx;
            }
            // Check for overflow
            if (nRecGlobalTx >= Integer.MAX_VALUE) {
                nRecGlobalTx = nRecordsTx;
            }

            // commit writes synchronously, so the counters are on disk when the method returns.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("tx", nRecGlobalTx);
            editor.putInt("rx", nRecGlobalRx);
            editor.putInt("txsession", nRecordsTx);
            editor.putInt("rxsession", nRecordsRx);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the session bytes and the descriptor's cached keys; isOnline then returns false and
     * the next pass logs on again.
     */
    private void logoff() {
        try {
            initSid();
            // Runs after initSid; a failure in either step is printed and ignored.
            appDescriptor.cleanCachedKeys();
            RplLogger.LogError(" *** RPL Oper: " + "Logoff *** ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Purely local: reports whether a session id is held, with no network request.
     */
    private boolean isOnline() {
        // current sid is valid?
        return isValidSid();
    }

    /**
     * Reflects bRunning, which runCycle sets at the start of each pass and clears when the cycle
     * ends.
     */
    public boolean isRunning() {
        return bRunning;
    }

    /**
     * Writes through Utils.DebugLog under a fixed tag; used by the static sendError.
     */
    private static void DebugLog(CharSequence text) {
        Utils.DebugLog("XOneReplicator", text);
    }

}
