/*
 * Vertical root pane of the record plugin, set to fill VBox or HBox parents, with a CSS class.
 */
package norvivex.plugins.record.view;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class RecordPluginView extends VBox {

  public RecordPluginView() {
    VBox.setVgrow(this, Priority.ALWAYS);
    HBox.setHgrow(this, Priority.ALWAYS);

    getStyleClass().add("record-plugin-view");
  }
}
