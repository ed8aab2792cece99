/*
 * Implements the record service for one server by passing listing and decoding straight to the
 * connection manager and adding a local file cache to downloads. get first looks for a saved file
 * under a key built from a format prefix and the given name. On a miss it blocks the record list
 * and streams the record into a file in the system temp directory. It registers that file in the
 * cache once the transfer reports no error. Every path through get ends by unblocking the list and
 * handing the file and any error to the caller on the JavaFX application thread.
 */
package com.norvivex.recorder.kenwood_server.service;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManager;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordServiceImp implements RecordService {

   private static final Logger LOGGER = LogManager.getLogger(RecordServiceImp.class.getName());

   private static final String RECEIVED_FILE_FORMAT = ".opus";

   /**
    * Returned by getServer and not otherwise read here.
    */
   private final Server server;
   private final RecordConnectionManager repository;

   public RecordServiceImp(final Server server, final RecordConnectionManager repository) {
      this.server = server;
      this.repository = repository;
   }

   @Override
   public void getAll(final DateRange dateRange, final ResultConsumer<List<Record>> consumer) {
      repository.getAll(dateRange, consumer);
   }

   @Override
   public void get(final int recordId, final String initFileName,
                   final ResultConsumer<File> resultConsumer, final boolean rawData) {
      // The cache key and the temp-file name share the prefix, so the raw and decoded forms of one
      // record stay apart: rawData true with name "r12" gives key "wavr12", false gives "opusr12".
      File localTargetFile = FileAccessManager.getFile(getPrefix(rawData) + initFileName);
      if (localTargetFile == null) {
         // On a cache miss the record is downloaded into the temp directory under the same
         // prefixed name used as the cache key.
         localTargetFile = new File(System.getProperty("java.io.tmpdir"), getPrefix(rawData) + initFileName);

         final String blockText = String.format("%s: %s",
               Globals.STRINGS_BUNDLE.getString("downloading_file"), localTargetFile.getName());
         Globals.WINDOW_MANAGER.getRecordListController().block(blockText);

         // Effectively-final copy so the callbacks below can capture the target file.
         final File savedFile = localTargetFile;
         try {
            repository.get(recordId,
                  new FileOutputStream(localTargetFile),
                  error -> {
                     if (error == null) {
                        // Registered only on success, so a failed download leaves no cache entry
                        // and the next call downloads again.
                        FileAccessManager.putFile(getPrefix(rawData) + initFileName, savedFile.getAbsolutePath());
                     } else {
                        Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("download_record"),
                              error.getMessage());
                     }
                     // The unblock and the callback are queued to the JavaFX application thread
                     // because this completion callback may run on the connection manager's
                     // thread.
                     Platform.runLater(() -> {
                        Globals.WINDOW_MANAGER.getRecordListController().unblock();
                        resultConsumer.accept(savedFile, error);
                     });
                  },
                  rawData);
         } catch (IOException e) {
            // Reached when opening the output stream or starting the request throws; the caller
            // still receives the target file together with the exception.
            LOGGER.warn("Failed to save the call record. {}", e.getMessage());
            Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("save_call_record"), e);
            Platform.runLater(() -> {
               Globals.WINDOW_MANAGER.getRecordListController().unblock();
               resultConsumer.accept(savedFile, e);
            });
         }
      } else {
         final File savedFile = localTargetFile;
         // On a cache hit nothing is downloaded or blocked, and the cached file is delivered with
         // a null error.
         Platform.runLater(() -> {
            Globals.WINDOW_MANAGER.getRecordListController().unblock();
            resultConsumer.accept(savedFile, null);
         });
      }
   }

   @Override
   public void startDecode(final int recordId, final Consumer<Exception> resultConsumer) {
      repository.startDecode(recordId, resultConsumer);
   }

   @Override
   public void stopDecode(final int recordId, final Consumer<Exception> resultConsumer) {
      repository.stopDecode(recordId, resultConsumer);
   }

   @Override
   public Server getServer() {
      return server;
   }

   private String getPrefix(final boolean rawData) {
      return rawData ? "wav" : "opus";
   }
}
