/*
 * Table cell that shows a timestamp string formatted by TimeUtils without the zone, and clears
 * both text and graphic on empty or null rows because cells are reused.
 */
package com.norvivex.recorder.kenwood_server.view.table;

import javafx.scene.control.TableCell;

import norvivex.dc.common.TimeUtils;

public class DateTimeCell<T> extends TableCell<T, String> {
   @Override
   protected void updateItem(final String item, final boolean empty) {
      super.updateItem(item, empty);
      if (empty || item == null) {
         setText(null);
         setGraphic(null);
      } else {
         setText(TimeUtils.getFormattedDateTimeWithoutZone(item));
      }
   }
}
