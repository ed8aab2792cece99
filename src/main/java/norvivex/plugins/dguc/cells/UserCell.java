/*
 * Shows one user in a list as a UserCellView and makes the cell a drag source and drop target with
 * the same view calls as the channel tree cells. Starting a drag records the source and clears the
 * target, a drop records the target, and the end of the gesture calls initDialog.
 */
package norvivex.plugins.dguc.cells;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import norvivex.model.User;
import norvivex.plugins.dguc.DGUCPluginView;

public class UserCell extends ListCell<User> {
    private final DGUCPluginView dgucPluginView;

    public UserCell(DGUCPluginView dgucPluginView) {
        this.dgucPluginView = dgucPluginView;

        // Set drag source

        this.setOnDragDetected(event -> {
            Dragboard dragBoard = startDragAndDrop(TransferMode.MOVE);

            ClipboardContent content = new ClipboardContent();
            // Placeholder text so hasString is true when these cells handle drag-over.
            content.put(DataFormat.PLAIN_TEXT, "");
            dragBoard.setContent(content);
            dragBoard.setDragView(new Image(getClass().getResource("/img/toolbar_user_normal.png").toString()));

            dgucPluginView.setDragSource(event);
            dgucPluginView.setDragTarget(null);

            event.consume();
        });

        // Set drop target

        this.setOnDragOver(event -> {
            if (event.getDragboard().hasString()) {
                // Dropping a cell onto itself is refused.
                if (event.getGestureSource() != null &&
                        event.getSource() != null &&
                        !event.getGestureSource().equals(event.getSource())) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
            }

            event.consume();
        });

        this.setOnDragDropped(event -> {
            dgucPluginView.setDragTarget(event.getGestureTarget());

            event.consume();
        });

        this.setOnDragDone(event -> {
            dgucPluginView.initDialog();

            event.consume();
        });
    }

    @Override
    protected void updateItem(User item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        setGraphic(null);
        // Empty rows and users without a channel stay blank; text and graphic were already cleared
        // above for reused cells.
        if (item == null || item.getChannel() == null || empty) {
            return;
        }

        UserCellView userCellView = new UserCellView(dgucPluginView, item);
        setGraphic(userCellView);
    }
}
