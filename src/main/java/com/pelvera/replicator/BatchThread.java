/*
 * Applies the queued incoming replication operations for one application on a background thread.
 * run calls doIqueueCheck, which walks the pending queue rows. A row whose operation id is already
 * in the descriptor's id cache is skipped. Any other row goes to processOperation, which parses
 * its SQL, applies it through the shared RplService and may ask the server for history when the
 * apply fails. After each handled row the last processed server position is recorded, the row is
 * deleted and its id is cached. The thread talks to RplService through that service's public flags
 * and counters.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.batch.ListBinParam;
import com.pelvera.replicator.data.MasterReplicaIQueueRow;
import com.pelvera.replicator.data.ReplicaType;
import com.pelvera.replicator.helpers.DatabaseIqueueHelper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashSet;

import xone.utils.Base64;

public class BatchThread extends Thread {

   private static final String TAG = "BatchThread";

   private final Context context;
   private final AppDescriptor appDescriptor;
   /**
    * Shared service that does the actual apply and history requests; this thread reads and writes
    * its public pause, exit, running and error fields.
    */
   private final RplService rplService;

   public BatchThread(Context context, final AppDescriptor appDescriptor, final RplService rplService) {

      super(TAG);

      this.context = context;
      this.appDescriptor = appDescriptor;
      this.rplService = rplService;
   }

   /**
    * Returns true when the operation was applied, or when the server answers 219, which lets the
    * row be skipped. It returns false on a syntax error, on an apply failure with no history
    * wanted, after a successful history fetch, or when the history request fails; false makes
    * doIqueueCheck stop with the row still queued. Exceptions clear the pause flag and are
    * rethrown.
    */
   private boolean processOperation(
      final String sql,
      final String operId,
      final Hashtable<String, String> map,
      final boolean bIsDmid,
      final int nDmidpr
   ) {

      try {

         SqlParser parser = new SqlParser("ROWID");
         // ParseSqlString returns -1 for SQL it cannot parse; any other value counts as parsed.
         if (-1 != parser.ParseSqlString(sql)) {

            if (rplService.processSingleOper(parser, operId, map, nDmidpr)) {

               if (rplService.bReplicaFilesSupport) {
                  rplService.checkFileFields(context, parser, ReplicaType.In);
               }

               return true;

            } else {

               if (rplService.bAskHistory) {

                  RplLogger.LogError(" *** RPL IN: Need history. ***");

                  // Downloading is paused while history is requested; nErrorCode stays -1 unless
                  // the result below is 0 or 219.
                  rplService.bBatchDownloadPaused = true;
                  rplService.nErrorCode = -1;

                  // DMID rows pass the next priority, nDmidpr + 1 (for example 3 gives 4); other
                  // rows pass 0.
                  int nHistoryResult = rplService.requestHistoric(
                     parser.GetRowId(),
                     parser.GetTableName(),
                     operId,
                     bIsDmid ? (nDmidpr + 1) : 0
                  );

                  /* 219: the server could not resolve the history */
                  if (nHistoryResult == 0 || nHistoryResult == 219) {

                     rplService.bBatchDownloadPaused = false;
                     rplService.sLastError = "";
                     rplService.sLastSql = "";

                     if (nHistoryResult == 219) {

                        rplService.nErrorCode = 0;
                        RplLogger.LogError(
                           " *** RPL IN: No history can be resolved in server. Continuing to next ***"
                        );

                        rplService.sendError(
                           "No history in server. Continue to next",
                           sql
                        );

                        return true;

                     } else {

                        // -2 marks that history arrived; the method still returns false, so this
                        // row is left queued and the pass stops here.
                        rplService.nErrorCode = -2;

                        if (appDescriptor.getLogLevel() > 0) {
                           RplLogger.LogDebug(" *** RPL IN: History OK. Download new Block.");
                        }

                     }

                  } else {

                     /* 233: the session id is unknown, so it gets reinitialized */
                     if (nHistoryResult == 233) {
                        // Only result 233 reinitializes the session; other failures just unpause
                        // and log.
                        rplService.initSid();
                     }

                     rplService.bBatchDownloadPaused = false;
                     RplLogger.LogError(" *** RPL IN: Error requesting history. ***");
                  }

                  return false;
               } else {
                  RplLogger.LogError(" *** RPL IN: Error processing received operation. ***");
               }

               return false;
            }

         } else {

            RplLogger.LogError(" *** RPL IN: Syntax error in operation. ***");

            return false;
         }
      } catch (Exception e) {

         e.printStackTrace();

         rplService.sLastError = Utils.getThrowableMessage(e);
         rplService.bBatchDownloadPaused = false;

         // The caller's catch in doIqueueCheck sets nErrorCode to -1 and reports the exception.
         throw e;
      }
   }

   /**
    * Decodes the Base64 map text and deserializes it into a key/value table; a null or empty
    * string gives an empty table, and an IOException is only logged.
    */
   private Hashtable<String, String> getMappings(final String mapStr) {

      Hashtable<String, String> map = new Hashtable<>();

      if (TextUtils.isEmpty(mapStr)) {
         return map;
      }

      try {
         ListBinParam.Deserialize(Base64.decode(mapStr), map);
      } catch (IOException e) {
         RplLogger.LogError(e);
      }

      return map;
   }

   private void deleteProcessOperation(final DatabaseIqueueHelper databaseIqueueHelper, final String id) throws InterruptedException {

      /* Retries the delete up to 10 times, sleeping between attempts */
      boolean deleted = false;
      int nIntents = 0;

      // If all 10 attempts fail the method returns without error and the row stays queued; an
      // interrupt during the sleep propagates to doIqueueCheck's catch.
      while (!deleted && nIntents < 10) {
         try {
            databaseIqueueHelper.deleteFromMasterReplicaIQueue(id);
            deleted = true;
         } catch (Exception e) {
            e.printStackTrace();
            nIntents++;
            Thread.sleep(100);
         }
      }
   }

   /**
    * A null cache or any exception counts as not seen, so the row is then processed.
    */
   private boolean checkIfProcOperid(final String sProcOperId) {

      try {
         final LinkedHashSet<String> sOperIds = appDescriptor.getOperids();

         if (sOperIds == null) {
            return false;
         }

         return sOperIds.contains(sProcOperId);

      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   private void addProcOperId(final String sProcOperId) {

      try {
         final LinkedHashSet<String> sOperIds = appDescriptor.getOperids();

         if (sOperIds == null) {
            return;
         }

         sOperIds.add(sProcOperId);

         if (appDescriptor.getLogLevel() > 0) {
            RplLogger.LogDebug("*** RPL IN: Add to cache OperID: " + sProcOperId + ".");
         }

         /* Controlamos el tamaño de la cache. */
         if (sOperIds.size() > appDescriptor.getMaxCacheOpers()) {

            // LinkedHashSet iterates in insertion order, so this is the oldest cached id; with a
            // maximum of 100, the 101st add drops the first one added. Re-adding an id already
            // present does not move it to the end.
            final String sRemoveOperId = sOperIds.iterator().next();

            sOperIds.remove(sRemoveOperId);

            if (appDescriptor.getLogLevel() > 0) {
               RplLogger.LogDebug("*** RPL IN: Drop from cache OperID: " + sRemoveOperId + ".");
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void doIqueueCheck() {

      try {

         DatabaseIqueueHelper databaseIqueueHelper = DatabaseIqueueHelper.getInstance(
            context,
            appDescriptor.getReplicaLicense()
         );

         // Rows are processed one at a time in the order the helper returns them; the loop stops
         // at the first row that fails.
         for (MasterReplicaIQueueRow row : databaseIqueueHelper.getPendingIQueueRows(
            appDescriptor.getAppName()
         )) {
            boolean doProcessOperation = true;

            // A cached id means this operation was already applied, so it is not run again.
            if (checkIfProcOperid(row.getOperId())) {

               doProcessOperation = false;

            } else {

               if (!processOperation(
                  row.getSql(),
                  row.getOperId(),
                  getMappings(row.getMap()),
                  row.getIsDmid(),
                  row.getDmidpr()
               )) {

                  RplLogger.LogError("*** RPL IN: Error processing operation.");

                  // The exit flag tells the service to stop batch downloading; this row and every
                  // later row stay in the queue.
                  rplService.bBatchDownloadExit = true;

                  return;
               }

            }

            // DMID and non-DMID rows keep separate last-processed positions; skipped rows advance
            // them too.
            if (row.getIsDmid()) {
               rplService.nLastDmidServerProc = row.getServerId();
               rplService.sLastDmidOperIdProc = row.getOperId();
            } else {
               rplService.nLastIdServerProc = row.getServerId();
               rplService.sLastIdOperIdProc = row.getOperId();
            }

            // The row is deleted before its id is cached, whether it was applied or skipped.
            deleteProcessOperation(databaseIqueueHelper, String.valueOf(row.getId()));

            if (doProcessOperation) {

               // The widgets refresh only when the service's nRecordsTx counter is a multiple of
               // 10 (0, 10, 20...); this thread never changes that counter.
               if (rplService.nRecordsTx % 10 == 0) {

                  rplService.updateFixedRecordsWidget(context, appDescriptor.getAppName());
                  RplLogger.updateWidget(context, "Enviando operaciones.");

               }

               addProcOperId(row.getOperId());

            } else {

               RplLogger.LogDebug("*** RPL IN: OperID: " + row.getOperId() + " already exists.");

               if (appDescriptor.getSendWarning()) {
                  RplService.sendError(
                     appDescriptor,
                     "OperID: " + row.getOperId() + " already exist. Skip operation in client.",
                     row.getOperId()
                  );
               }

            }
         }
      } catch (Exception e) {
         // Without a service the error can only be printed.
         if (rplService == null) {
            e.printStackTrace();
         } else {
            rplService.nErrorCode = -1;
            rplService.sendError(e);
         }
      }
   }

   @Override

   public void run() {

      doIqueueCheck();

      // The running flag is cleared whenever doIqueueCheck returns, including after an early stop
      // or a caught exception.
      rplService.bBatchIqueueRunning = false;
   }
}
