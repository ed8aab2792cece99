package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.utils.Utils;

import java.util.Date;

import javafx.scene.control.TableRow;

/**
 * Row of the record table that loads its record into the player; a double click plays it.
 */
public class RecordTableRow extends TableRow<Record> {

   public RecordTableRow(AudioPlayerRow audioPlayerRow) {
      setOnMouseClicked(event -> {
         Record record = getItem();
         if (record != null) {
            // The record server has no voice server port; the player fetches through its service.
            audioPlayerRow.newTrack(0, record.getId(),
                  Utils.getInitialFileName(record.getSourceId(), new Date(record.getBeginTime())),
                  record.getSourceId(), record.getBeginTime(), record.getDuration());
         } else {
            audioPlayerRow.emptyTrack();
         }

         if (event.getClickCount() == 2 && !isEmpty()) {
            audioPlayerRow.play(null);
         }
      });
   }
}
