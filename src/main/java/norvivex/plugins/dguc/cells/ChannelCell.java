/*
 * Renders one channel in a tree as its name and the number of users the plugin view lists in it,
 * and makes the cell both a drag source and a drop target. Starting a drag records the source
 * event in the view and clears the target, a drop records the target, and when the gesture ends
 * the source cell calls the view's initDialog.
 */
package norvivex.plugins.dguc.cells;

import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import norvivex.model.Channel;
import norvivex.plugins.dguc.DGUCPluginView;

public class ChannelCell extends TreeCell<Channel> {
    private DGUCPluginView dgucPluginView;

    public ChannelCell(DGUCPluginView dgucPluginView) {
        this.dgucPluginView = dgucPluginView;

        // Set drag source

        this.setOnDragDetected(event -> {
            Dragboard dragBoard = startDragAndDrop(TransferMode.MOVE);

            ClipboardContent content = new ClipboardContent();
            // Placeholder text so hasString is true and the drag-over handler accepts the drag.
            content.put(DataFormat.PLAIN_TEXT, "");
            dragBoard.setContent(content);
            dragBoard.setDragView(new Image(getClass().getResource("/img/toolbar_group_normal.png").toString()));

            dgucPluginView.setDragSource(event);
            // Cleared so a gesture that ends without a drop leaves no target from an earlier one.
            dgucPluginView.setDragTarget(null);

            event.consume();
        });

        // Set drop target

        this.setOnDragOver(event -> {
            if (event.getDragboard().hasString()) {
                // A cell never accepts a drop onto itself.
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
            // Drag-done fires on the source cell whether or not a drop happened.
            dgucPluginView.initDialog();

            event.consume();
        });
    }

    @Override
    protected void updateItem(Channel item, boolean empty) {
        super.updateItem(item, empty);
        // Reset first because cells are reused and an empty row must not keep an earlier item's
        // content.
        setText(null);
        setGraphic(null);
        if (item == null || empty) {
            return;
        }

        // Counts users whose channel id equals this channel's; users without a channel are not
        // counted.
        long userCountInChannel = dgucPluginView.getUserList().stream()
                .filter(user -> user.getChannel() != null && user.getChannel().getId() == item.getId())
                .count();
        ChannelCellView channelCellView = new ChannelCellView(item, userCountInChannel);
        setGraphic(channelCellView);
    }
}
