package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.kenwood_server.util.RecordUtils;

import javafx.scene.control.TableCell;

public class CallTypeCell<T> extends TableCell<T, Integer> {
   @Override
   protected void updateItem(final Integer item, final boolean empty) {
      super.updateItem(item, empty);
      setText(empty || item == null ? null : RecordUtils.getCallTypeString(item));
   }
}
