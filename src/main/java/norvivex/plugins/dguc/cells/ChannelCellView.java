/*
 * Lays out a channel as one row holding its name and a user count, each label tagged with a style
 * class for CSS.
 */
package norvivex.plugins.dguc.cells;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.model.Channel;

public class ChannelCellView extends VBox {
    public ChannelCellView(Channel channel, Long userCount) {
        super(0);

        getStyleClass().add("tree-cell-view");

        // userCount must not be null here.
        Label userCountLabel = new Label(userCount.toString());
        userCountLabel.getStyleClass().add("tree-user-count");
        Label channelLabel = new Label();
        channelLabel.setText(channel.getName());
        channelLabel.getStyleClass().add("tree-channel-name");

        this.getChildren().add(new HBox(0, channelLabel, userCountLabel));
    }
}
