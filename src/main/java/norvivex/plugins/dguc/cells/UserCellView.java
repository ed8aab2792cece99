package norvivex.plugins.dguc.cells;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.model.User;
import norvivex.plugins.dguc.DGUCPluginView;

/**
 * One user row: the user's name then the name of the channel the user is in.
 */
public class UserCellView extends VBox {
    public UserCellView(DGUCPluginView dgucPluginView, User user) {
        super(0);

        getStyleClass().add("list-cell-view");

        Label userLabel = new Label(user.getName());
        userLabel.getStyleClass().add("list-user-name");
        Label channelLabel = new Label(user.getChannel().getName());
        channelLabel.getStyleClass().add("list-channel-name");

        this.getChildren().add(new HBox(0, userLabel, channelLabel));
    }
}
