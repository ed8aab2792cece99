/*
 * Displays one user as a horizontal row: an icon and the name on the left, then three small state
 * icons, each drawn by the stylesheet through the ids and style classes set here. The row is built
 * empty. setUser attaches it to a user, registers it as that user's change listener and draws the
 * full current state, after detaching from any previous user. From then on, onUserChanged redraws
 * only the parts whose change flags are set on the event.
 */
package norvivex.dc;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import norvivex.model.OnUserChangeListener;
import norvivex.model.User;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.service.NorvivexService;

public class UserTreeItemComponent extends HBox implements OnUserChangeListener {

    /**
     * Null until setUser runs; the private redraw helpers use it unchecked and are reached only
     * through paths that test it for null first.
     */
    private User                       user;
    private NorvivexService.UserManager  userManager;
    private HBox                       remoteStateHBox  = new HBox();
    private HBox                       activeStateHBox  = new HBox();
    private Label                      userName;
    private Region                     locationPicture;
    private Region                     activeState;
    private Region                     remoteState;
    private Region                     userIcon;

    public UserTreeItemComponent(NorvivexService.UserManager userManager) {
        this.userManager = userManager;
        userIcon = new Region();
        userName = new Label();
        userName.setId("treeViewUsersText");
        activeState = new Region();
        remoteState = new Region();

        locationPicture = new Region();
        locationPicture.setId("iconLocationMarker");
        HBox locationStateHBox = new HBox();
        locationStateHBox.getChildren().addAll(locationPicture);

        remoteStateHBox.getChildren().addAll(remoteState);
        activeStateHBox.getChildren().addAll(activeState);

        // The order of the boxes here fixes the on-screen order of the state icons: location, then
        // remote, then sound state.
        HBox iconBox = new HBox(locationStateHBox, remoteStateHBox, activeStateHBox);

        HBox userNameHBox = new HBox(userIcon, userName);
        getChildren().addAll(userNameHBox, iconBox);

        VBox.setVgrow(this, Priority.ALWAYS);
        // Letting the row and the name box grow horizontally gives the name area all spare width,
        // which pushes iconBox to the right edge.
        setHgrow(this, Priority.ALWAYS);
        VBox.setVgrow(userNameHBox, Priority.ALWAYS);
        setHgrow(userNameHBox, Priority.ALWAYS);

        locationStateHBox.getStyleClass().addAll("userTreeItemLocationStateHBox");
        remoteStateHBox.getStyleClass().addAll("userTreeItemRemoteStateHBox");
        activeStateHBox.getStyleClass().addAll("userTreeItemActiveStateHBox");
        userNameHBox.getStyleClass().addAll("userTreeItemNameHBox");
        iconBox.getStyleClass().addAll("userTreeItemIconHBox");

        this.setId("treeViewUsers");
    }

    /**
     * Must only be called with a user set, as setUser ensures, since it registers on that user and
     * then draws every part of its state.
     */
    public void subscribe() {
        user.addOnUserChangeListener(this);
        refreshUser();
    }

    private void unsubscribe() {
        user.removeOnUserChangeListener(this);
    }

    /**
     * Each flag passed to isChanged selects which part to redraw; flag 11 appears in two branches,
     * so it refreshes both the location and remote parts.
     */
    @Override
    public void onUserChanged(User user) {
        // Events that arrive while no user is attached are dropped; the checks and redraws below
        // read the event's user, not the stored one.
        if (this.user == null) {
            return;
        }

        if (user.isChanged(2)) {
            userName.setText(user.getName());
        }
        if (user.isChanged(3)) {
            changeCallStyle();
        }
        if (user.isChanged(6) || user.isChanged(11)) {
            checkShareLocation();
        }
        if (user.isChanged(10) || user.isChanged(11)) {
            checkRemoteListening();
        }
    }

    private void refreshUser() {
        if (user == null) {
            return;
        }

        changeCallStyle();
        changeLogoIcon();
        userName.setText(user.getName());
        checkShareLocation();
        checkRemoteListening();
    }

    /**
     * setAll leaves activeState as the only child of its box before its id switches between the
     * muted and active icon ids.
     */
    private void changeCallStyle() {
        activeStateHBox.getChildren().setAll(activeState);

        String stateId = user.isMuted() ? "iconSoundStateMute" : "iconSoundStateActive";
        activeState.setId(stateId);
    }

    private void changeLogoIcon() {
        // Only refreshUser calls this, so a later change event never swaps the logo.
        String logoId = BridgePlugin.isUserFromServer(user) ? "iconUserLogoBig" : "iconBridgeUserLogoBig";
        userIcon.setId(logoId);
    }

    private void checkRemoteListening() {
    }

    private void checkShareLocation() {
        // Both location classes are removed before one is added, so each call leaves exactly one
        // of them; without the removal, repeated calls would stack classes and rule order would
        // decide the picture.
        locationPicture.getStyleClass().remove("treeViewLocationPictureNotshared");
        locationPicture.getStyleClass().remove("treeViewLocationPictureShared");
        String style = user.isShareLocation() ? "treeViewLocationPictureShared" : "treeViewLocationPictureNotshared";
        locationPicture.getStyleClass().add(style);
    }

    public User getUser() {
        return user;
    }

    /**
     * Passing null only detaches; the last drawn state stays on screen.
     */
    public void setUser(User user) {
        if (this.user != null) {
            unsubscribe();
        }
        this.user = user;
        if (this.user != null) {
            subscribe();
        }
    }

    public NorvivexService.UserManager getUserManager() {
        return userManager;
    }
}
