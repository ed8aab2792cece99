package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.kenwood_server.model.RecordStatus;

import javafx.scene.control.TableCell;

public class StatusCell<T> extends TableCell<T, RecordStatus> {
   @Override
   protected void updateItem(final RecordStatus item, final boolean empty) {
      super.updateItem(item, empty);
      setText(empty || item == null ? null : item.name().toLowerCase());
   }
}
