/*
 * Shows a JavaFX panel with a list of server users and a tree of channels, and turns button
 * presses and drag gestures between them into user moves, channel merges, channel releases and
 * listening changes. The service's channel and user observers feed the tree and the list: channels
 * are attached through an id-to-item map, and user updates are buffered and applied together.
 * Cells report the drag source and drop target through setDragSource and setDragTarget, then
 * initDialog picks the action from that pair. The mouse event stored at drag start decides the
 * path: the left button opens a dialog, and the right button acts at once. registerObservers must
 * be called before any data appears.
 */
package norvivex.plugins.dguc;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.ChannelChangeListener;
import norvivex.model.OnUserChangeListener;
import norvivex.model.User;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.dguc.cells.ChannelCell;
import norvivex.plugins.dguc.cells.UserCell;
import norvivex.plugins.dguc.components.DGUCButton;
import norvivex.plugins.dguc.dialogs.ChannelMergeDialog;
import norvivex.plugins.dguc.dialogs.DGUCDialog;
import norvivex.plugins.dguc.dialogs.ReleaseDialog;
import norvivex.plugins.dguc.dialogs.UserMoveDialog;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;

public class DGUCPluginView extends BorderPane implements NorvivexService.ChannelObserver, NorvivexService.UserObserver, OnUserChangeListener, ChannelChangeListener {
    /**
     * Delay in milliseconds between the first buffered user update and the pass that applies all
     * updates gathered since then.
     */
    private static final double BUFFER_DELAY = 500.0;
    private static final UserComparator userComparator = new UserComparator();
    /**
     * Holds user updates waiting for the next processing pass. Code that reads or writes it locks
     * on the list itself.
     */
    private final List<User> updatedUsersBuffer = new ArrayList<>();
    /**
     * Backing list for the user view. The filter always passes, and the sorted view re-sorts with
     * userComparator, so the list view shows every entry here in sorted order.
     */
    private final ObservableList<User> userList = FXCollections.observableArrayList();
    private final FilteredList<User> filteredUserList = new FilteredList<>(userList, user -> true);
    private final SortedList<User> sortedUserList = new SortedList<>(filteredUserList, userComparator);
    /**
     * Maps channel id to its tree item. The root channel maps to the tree's root item, so lookups
     * by parent id also find the root.
     */
    private final HashMap<Integer, TreeItem<Channel>> channelMap = new HashMap<>();
    /**
     * Stays null while no processing pass is pending. onUserUpdated sets it to start a window, and
     * processUpdatedBufferedUsers sets it back to null to close it.
     */
    private volatile Timeline updatedUsersBufferTimeline;
    // Drag and drop
    private MouseEvent dragDetectEvent;
    /**
     * Cells set these during a drag. initDialog uses their types to tell user-to-channel,
     * channel-to-channel and channel-to-user gestures apart.
     */
    private Object dragSource, dragTarget;
    private TreeView<Channel> channelTreeView;
    private ListView<User> userListView;
    // Buttons
    private DGUCButton mergeButton;
    private DGUCButton releaseButton;
    private DGUCButton selectUsersByChannelButton;
    private DGUCButton selectUsersButton;
    private DGUCButton startListeningButton;
    private DGUCButton stopListeningButton;
    private final EventHandler<ActionEvent> buttonHandler = event -> {
        // Clearing the stored drag event makes mergeChannels take the dialog path, since it treats
        // a null event as a button press.
        dragDetectEvent = null;
        if (event.getSource().equals(mergeButton)) {
            mergeChannels(null);
        } else if (event.getSource().equals(releaseButton)) {
            // The release button is enabled only while the selected tree item holds a temporary
            // channel, so a selected item exists here.
            releaseChannel(channelTreeView.getSelectionModel().getSelectedItem().getValue());
        } else if (event.getSource().equals(selectUsersByChannelButton)) {
            selectUsersByChannel(channelTreeView.getSelectionModel().getSelectedItem().getValue());
        } else if (event.getSource().equals(selectUsersButton)) {
            selectUsers();
        } else if (event.getSource().equals(startListeningButton) || event.getSource().equals(stopListeningButton)) {
            // The tree root can hold a null value before the root channel arrives, so items
            // without a channel are skipped.
            List<TreeItem<Channel>> channelTreeItems = channelTreeView.getSelectionModel().getSelectedItems();
            List<Channel> channels = new ArrayList<>();
            for (TreeItem<Channel> treeItem : channelTreeItems) {
                if (treeItem.getValue() != null) {
                    channels.add(treeItem.getValue());
                }
            }
            // Both listening buttons share this branch. Which button was pressed sets start versus
            // stop, and the action covers every selected user against every selected channel.
            startStopChannelListening(event.getSource().equals(startListeningButton),
                    userListView.getSelectionModel().getSelectedItems(), channels);
        }
    };

    public DGUCPluginView() {
        init();
    }

    private void init() {
        setId("dgucPlugin");
        setPadding(new Insets(5, 0, 0, 0));
        // The buttons must exist before buildChannelTree, because the tree's selection listeners
        // enable and disable mergeButton and releaseButton.
        mergeButton = new DGUCButton(DGUCPlugin.getResourceByName("merge_channels"), buttonHandler, false);
        releaseButton = new DGUCButton(DGUCPlugin.getResourceByName("release_channels"), buttonHandler, false);
        selectUsersByChannelButton = new DGUCButton(DGUCPlugin.getResourceByName("select_users_by_channel"), buttonHandler, false);
        selectUsersButton = new DGUCButton(DGUCPlugin.getResourceByName("select_users"), buttonHandler, true);
        startListeningButton = new DGUCButton(DGUCPlugin.getResourceByName("start_listening"), buttonHandler, false);
        stopListeningButton = new DGUCButton(DGUCPlugin.getResourceByName("stop_listening"), buttonHandler, false);
        channelTreeView = buildChannelTree();
        userListView = buildUserListView();
        VBox userBox = buildUserBox();
        HBox controlBox = buildControlBox();
        // Selecting users by channel needs a selected channel. Start and stop listening need both
        // a selected channel and a selected user. Merge and release are switched by listeners in
        // buildChannelTree instead of by bindings.
        selectUsersByChannelButton.disableProperty().bind(channelTreeView.getSelectionModel().selectedItemProperty().isNull());
        ObservableBooleanValue listeningObservable = channelTreeView.getSelectionModel().selectedItemProperty().isNull()
                .or(userListView.getSelectionModel().selectedItemProperty().isNull());
        startListeningButton.disableProperty().bind(listeningObservable);
        stopListeningButton.disableProperty().bind(listeningObservable);
        setLeft(userBox);
        setCenter(channelTreeView);
        setBottom(controlBox);
    }

    private TreeView<Channel> buildChannelTree() {
        // The root item starts with no channel. onChannelAdded later gives it the channel whose
        // parent id is negative.
        TreeView<Channel> treeView = new TreeView<>(new TreeItem<>());
        treeView.getRoot().setExpanded(true);
        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        treeView.setCellFactory(tree -> new ChannelCell(this));
        treeView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<TreeItem<Channel>>) change -> {
            // Merging needs at least two selected channels. One or none leaves the merge button
            // disabled.
            boolean disabled = treeView.getSelectionModel().getSelectedItems() == null ||
                    treeView.getSelectionModel().getSelectedItems().size() < 2;
            mergeButton.setDisable(disabled);
        });
        treeView.getSelectionModel().selectedItemProperty().addListener((observable, oldChannel, newChannel) ->
                releaseButton.setDisable(newChannel == null || !newChannel.getValue().isTemporary()));
        treeView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && treeView.getSelectionModel().getSelectedItem() != null) {
                selectUsersByChannel(treeView.getSelectionModel().getSelectedItem().getValue());
            }
        });
        return treeView;
    }

    private ListView<User> buildUserListView() {
        ListView<User> listView = new ListView<>();
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setCellFactory(list -> new UserCell(this));
        // The view shows the sorted list, so selection indexes refer to sorted order and not to
        // userList order.
        listView.setItems(sortedUserList);
        listView.setPrefHeight(2000.0);
        listView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) {
                // Reads the userListView field rather than the local variable. The field is
                // assigned as soon as this builder returns, so it is set before any click arrives.
                User user = userListView.getSelectionModel().getSelectedItem();
                // A double click sends a UserState message holding only the user's id and session.
                NorvivexProto.UserState.Builder userState = NorvivexProto.UserState.newBuilder()
                        .setUserId(user.getId())
                        .setSession(user.getSession());
                Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, userState);
            }
        });
        return listView;
    }

    private HBox buildControlBox() {
        HBox box = new HBox(2.0, startListeningButton, stopListeningButton, selectUsersButton,
                selectUsersByChannelButton, mergeButton, releaseButton);
        box.setPadding(new Insets(5, 0, 0, 0));
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }

    private VBox buildUserBox() {
        VBox userBox = new VBox(0, userListView);
        userBox.setMaxWidth(250.0);
        userBox.setMinWidth(250.0);
        userBox.setPadding(new Insets(0, 5, 0, 0));
        return userBox;
    }

    private void moveUsersToChannel(List<User> userList, Channel channel) {
        // Each user is moved one at a time by id. An empty list sends nothing.
        userList.forEach(user -> DynamicCallService.moveUser(user, channel.getId()));
    }

    private void moveUsersToPreviousChannel(List<User> userList) {
        userList.forEach(user -> DynamicCallService.moveUser(user,
                Globals.SERVICE.getChannalManager().getDefaultChannelId(user)));
    }

    // #################### UserObserver methods #################### //
    @Override
    public void onUsersAdded(Collection<User> users) {
        // Adds users that are online, accepted by BridgePlugin.isUserFromServer, and visible.
        // Unlike onUserAdded, this bulk path does not require the user to have a channel.
        users.stream()
                .filter(user -> user.isOnline() && BridgePlugin.isUserFromServer(user))
                .forEach(filteredUser -> {
                    if (filteredUser.isVisible()) {
                        userList.add(filteredUser);
                    }
                });
    }

    @Override
    public void onUserAdded(User user) {
        if (user.isOnline() && user.getChannel() != null && BridgePlugin.isUserFromServer(user) && user.isVisible()) {
            userList.add(user);
        }
    }

    @Override
    public void onUserUpdated(User user) {
        // Invisible users are never added to the list, so updates for them are ignored.
        if (!user.isVisible()) {
            return;
        }
        // Buffer updates and process them together after a short delay
        synchronized (updatedUsersBuffer) {
            updatedUsersBuffer.add(user);
            if (updatedUsersBufferTimeline != null) {
                return;
            }
            // Only the first update in a window starts a timeline. For example, updates at 0, 100
            // and 400 ms all wait in the buffer and are applied in one pass at about 500 ms. When
            // the KeyFrame fires, the handler runs on the JavaFX thread.
            updatedUsersBufferTimeline = new Timeline(
                    new KeyFrame(Duration.millis(BUFFER_DELAY),
                            event -> processUpdatedBufferedUsers(),
                            new KeyValue[0]));
            updatedUsersBufferTimeline.play();
        }
    }

    @Override
    public void onUserRemoved(User user) {
        if (!user.isVisible()) {
            return;
        }
        // Matches by id rather than by object, so a removal still works after an update has put a
        // different User instance in the list. Only the first match is removed.
        userList.stream()
                .filter(u -> u.getId() == user.getId())
                .findFirst()
                .ifPresent(userList::remove);
    }

    // #################### ChannelObserver methods #################### //
    @Override
    public void onChannelAdded(Channel channel) {
        // A negative parent id marks the root channel. It takes over the tree's existing root item
        // instead of getting a new one.
        if (channel.getParentId() < 0) {
            channelTreeView.getRoot().setValue(channel);
            channelMap.put(channel.getId(), channelTreeView.getRoot());
        } else {
            TreeItem<Channel> treeItem = new TreeItem<>(channel);
            channelMap.put(channel.getId(), treeItem);
            treeItem.setExpanded(true);
            // A channel whose parent is not yet in the map is put under the root. It stays there
            // even if the parent arrives later, so where it appears depends on the order channels
            // arrive.
            if (channelMap.containsKey(channel.getParentId())) {
                channelMap.get(channel.getParentId()).getChildren().add(treeItem);
            } else {
                channelTreeView.getRoot().getChildren().add(treeItem);
            }
        }
        // Registers this view as a change listener on every channel it adds. onChannelChanged does
        // nothing.
        channel.addChannelChangeListener(this);
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        TreeItem<Channel> treeItem = channelMap.get(channel.getId());
        // Replaces the item's value with the new Channel instance so its cell redraws.
        treeItem.setValue(channel);
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        int channelId = channel.getId();
        TreeItem<Channel> treeItem = channelMap.get(channelId);
        if (treeItem != null) {
            // The item is detached only from its parent's item, and the map entry is dropped only
            // in that case. If the parent is not in the map, the channel stays in the tree.
            TreeItem<Channel> parentTreeItem = channelMap.get(channel.getParentId());
            if (parentTreeItem != null) {
                parentTreeItem.getChildren().remove(treeItem);
                channelMap.remove(channelId);
            }
        }
    }

    @Override
    public void onUserChanged(User user) {

    }

    @Override
    public void onChannelChanged(Channel channel, int field) {

    }

    // #################### Registering observers #################### //
    public void registerObservers() {
        // Channel and user callbacks start only after this runs. unregisterObservers removes both
        // registrations.
        Globals.SERVICE.getChannalManager().registerChannelObserver(this);
        Globals.SERVICE.getUserManager().registerUserObserver(this);
    }

    public void unregisterObservers() {
        Globals.SERVICE.getChannalManager().unregisterChannelObserver(this);
        Globals.SERVICE.getUserManager().unregisterUserObserver(this);
    }

    private void moveSelectedUsersToChannel(Channel channel) {
        // Depends on setDragSource having stored the drag event. initDialog calls this only after
        // a user-cell drag, which supplies that event.
        if (dragDetectEvent.isPrimaryButtonDown()) {
            // Left mouse
            UserMoveDialog dialog = new UserMoveDialog(channel);
            Optional<Map<DGUCDialog.DialogKeys, String>> result = dialog.showAndWait();
            result.ifPresent(map -> {
                // If the dialog returns true for MAKE_DYNAMIC, the users go into a new dynamic
                // call under the drop target. Otherwise they are moved straight into it.
                boolean makeDynamic = Boolean.parseBoolean(map.get(DGUCDialog.DialogKeys.MAKE_DYNAMIC));
                if (makeDynamic) {
                    DynamicCall dynamicCall = new DynamicCall();
                    // The call id is the current time in milliseconds written as a decimal string.
                    dynamicCall.setCallId(String.valueOf(System.currentTimeMillis()));
                    dynamicCall.setChannelName(map.get(DGUCDialog.DialogKeys.CHANNEL_NAME));
                    dynamicCall.setParentChannelId(channel.getId());
                    dynamicCall.setUserIdsToAdd(userListView.getSelectionModel().getSelectedItems()
                            .stream()
                            .map(user -> user.getId())
                            .collect(Collectors.toList()));
                    DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
                    dgucPlugin.createDynamicCall(dynamicCall, false);
                } else {
                    moveUsersToChannel(userListView.getSelectionModel().getSelectedItems(), channel);
                }
            });
        } else if (dragDetectEvent.isSecondaryButtonDown()) {
            // Right mouse
            moveUsersToChannel(userListView.getSelectionModel().getSelectedItems(), channel);
        }
    }

    private void mergeChannels(Channel targetChannel) {
        List<User> selectedChannelUsers = new ArrayList<>();
        // Gathers the users of every selected channel from the full user list. For example,
        // selecting channels 4 and 9 collects the users whose current channel id is 4 or 9.
        channelTreeView.getSelectionModel().getSelectedItems().forEach(treeItem -> {
            int channelId = treeItem.getValue().getId();
            selectedChannelUsers.addAll(
                    userList.stream().filter(user -> user.getChannel() != null && user.getChannel().getId() == channelId)
                            .collect(Collectors.toList()));
        });
        if (dragDetectEvent == null || dragDetectEvent.isPrimaryButtonDown()) {
            // Either from button (dragDetectEvent is null) or from a drag with the left mouse button
            ChannelMergeDialog dialog = new ChannelMergeDialog(targetChannel, channelMap);
            Optional<Map<DGUCDialog.DialogKeys, String>> result = dialog.showAndWait();
            result.ifPresent(map -> {
                Channel parentChannel = targetChannel;
                // A null target means the merge came from the button, so the destination is the
                // PARENT_CHANNEL id chosen in the dialog, parsed and looked up in channelMap.
                if (targetChannel == null) {
                    TreeItem<Channel> treeItem = channelMap.get(Integer.parseInt(map.get(DGUCDialog.DialogKeys.PARENT_CHANNEL)));
                    parentChannel = treeItem.getValue();
                }
                boolean makeDynamic = Boolean.parseBoolean(map.get(DGUCDialog.DialogKeys.MAKE_DYNAMIC));
                if (makeDynamic) {
                    DynamicCall dynamicCall = new DynamicCall();
                    dynamicCall.setCallId(String.valueOf(System.currentTimeMillis()));
                    dynamicCall.setChannelName(map.get(DGUCDialog.DialogKeys.CHANNEL_NAME));
                    dynamicCall.setParentChannelId(parentChannel.getId());
                    dynamicCall.setUserIdsToAdd(selectedChannelUsers.stream().map(User::getId).collect(Collectors.toList()));
                    DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
                    dgucPlugin.createDynamicCall(dynamicCall, false);
                } else {
                    moveUsersToChannel(selectedChannelUsers, parentChannel);
                }
            });
        } else if (dragDetectEvent.isSecondaryButtonDown()) {
            // A right-button drag between channels moves the users into the drop target without
            // asking.
            moveUsersToChannel(selectedChannelUsers, targetChannel);
        }
    }

    public void setDragSource(MouseEvent event) {
        // The event is kept so that later steps can check which mouse button started the drag.
        dragDetectEvent = event;
        dragSource = event.getSource();
    }

    public void setDragTarget(Object dragTarget) {
        this.dragTarget = dragTarget;
    }

    /**
     * Acts only when source and target are a known pair of cell types. A drag from a user cell
     * onto a user cell does nothing.
     */
    public void initDialog() {
        if (dragSource instanceof UserCell && dragTarget instanceof ChannelCell) {
            // User to Channel
            Channel destChannel = ((ChannelCell) dragTarget).getItem();
            if (destChannel != null) {
                moveSelectedUsersToChannel(destChannel);
            }
        } else if (dragSource instanceof ChannelCell && dragTarget instanceof ChannelCell) {
            // Merge channels
            Channel targetChannel = ((ChannelCell) dragTarget).getItem();
            if (targetChannel != null) {
                mergeChannels(targetChannel);
            }
        } else if (dragSource instanceof ChannelCell && dragTarget instanceof UserCell) {
            // Start/stop listening
            startStopChannelListening(!dragDetectEvent.isSecondaryButtonDown(),
                    Collections.singletonList(((UserCell) dragTarget).getItem()),
                    channelTreeView.getSelectionModel().getSelectedItems()
                            .stream()
                            .map(TreeItem::getValue)
                            .collect(Collectors.toList()));
        }
    }

    private void releaseChannel(Channel channel) {
        ReleaseDialog dialog = new ReleaseDialog(channel, channelMap);
        Optional<Map<DGUCDialog.DialogKeys, String>> result = dialog.showAndWait();
        result.ifPresent(map -> {
            // First, get the users of the channel, then delete the dynamic channel
            List<User> releasedUsers = new ArrayList<>();
            releasedUsers.addAll(userList.stream()
                    .filter(u -> u.getChannel() != null && u.getChannel().getId() == channel.getId())
                    .collect(Collectors.toList()));
            DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
            DynamicCall dynamicCall = dgucPlugin.getDynamicCall(channel);
            // If the channel belongs to a dynamic call, the call is removed and the chosen parent
            // id, if any, is passed along. Otherwise the users are moved to the chosen parent
            // channel or to their default channels. If the dialog returns neither key, nothing
            // happens.
            if (dynamicCall != null) {
                // Delete dynamic call
                if (map.containsKey(DGUCDialog.DialogKeys.PARENT_CHANNEL)) {
                    int channelId = Integer.parseInt(map.get(DGUCDialog.DialogKeys.PARENT_CHANNEL));
                    TreeItem<Channel> treeItem = channelMap.get(channelId);
                    Channel parentChannel = treeItem.getValue();
                    dgucPlugin.removeDynamicCall(dynamicCall.getCallId(),
                            parentChannel != null ? parentChannel.getId() : null);
                } else {
                    dgucPlugin.removeDynamicCall(dynamicCall.getCallId(), null);
                }
            } else if (map.containsKey(DGUCDialog.DialogKeys.PARENT_CHANNEL)) {
                int cid = Integer.parseInt(map.get(DGUCDialog.DialogKeys.PARENT_CHANNEL));
                TreeItem<Channel> ti = channelMap.get(cid);
                Channel tc = ti.getValue();
                moveUsersToChannel(releasedUsers, tc);
            } else if (map.containsKey(DGUCDialog.DialogKeys.DEFAULT_CHANNEL)) {
                moveUsersToPreviousChannel(releasedUsers);
            }
        });
    }

    private void selectUsersByChannel(Channel channel) {
        if (channel != null) {
            // Clears the selection first, so the users of this channel replace the earlier
            // selection. A null channel leaves the selection unchanged.
            userListView.getSelectionModel().clearSelection();
            sortedUserList.stream()
                    .filter(user -> {
                        Channel userChannel = user != null ? user.getChannel() : null;
                        return userChannel != null && userChannel.getId() == channel.getId();
                    })
                    .forEach(user -> userListView.getSelectionModel().select(user));
        }
    }

    private void selectUsers() {
        userListView.getSelectionModel().selectAll();
    }

    private void startStopChannelListening(boolean start, List<User> userList, List<Channel> channelList) {
        userList.stream()
                .filter(user -> user != null && user.isOnline())
                .forEach(user -> {
                        NorvivexProto.UserState.Builder userState = NorvivexProto.UserState.newBuilder();
                        channelList.forEach(channel -> {
                            // Stopping is encoded as the negative of the id minus one. Channel 5
                            // becomes -6 and channel 0 becomes -1, so a stop entry is always
                            // negative and never equals a valid id.
                            userState.addListeningChannels(start ? channel.getId() : -channel.getId() - 1);
                            userState.setUserId(user.getId());
                            userState.setSession(user.getSession());
                            Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, userState);
                    });
                });
    }

    private void processUpdatedBufferedUsers() {
        synchronized (updatedUsersBuffer) {
            // Copies the selection first, because clearing it and then removing and re-adding
            // users would otherwise lose it.
            List<User> selectedItems = new ArrayList<>(userListView.getSelectionModel().getSelectedItems());
            userListView.getSelectionModel().clearSelection();
            // Disable sorting while the buffered users are applied
            sortedUserList.setComparator(null);
            for (User user : updatedUsersBuffer) {
                processUpdatedUser(user);
            }
            // Refreshes the channel cells after user membership has changed.
            updateChannelMap();
            sortedUserList.setComparator(userComparator);
            // The selection is restored by object. A user re-added as a new instance is selected
            // only if it equals the stored one.
            selectedItems.forEach(user -> userListView.getSelectionModel().select(user));
            updatedUsersBuffer.clear();
            // Resetting the timeline lets the next onUserUpdated start a new buffering window.
            updatedUsersBufferTimeline = null;
        }
    }

    private void processUpdatedUser(User user) {
        // Removes every entry with this id, so a user listed twice is reduced to at most one copy.
        // If the user is now offline, has no channel, or fails the server check, the user is not
        // re-added.
        userList.removeIf(u -> u.getId() == user.getId());
        Channel channel = user.getChannel();
        if (user.isOnline() && channel != null && BridgePlugin.isUserFromServer(user)) {
            userList.add(user);
        }
    }

    private void updateChannelMap() {
        channelMap.values().forEach(treeItem -> {
            Channel channel = treeItem.getValue();
            // Setting the same value again would not fire a change, so the value is set to null
            // first to make the cell update.
            treeItem.setValue(null);
            treeItem.setValue(channel); // Forces the tree cell to refresh
        });
    }

    public ObservableList<User> getUserList() {
        // Returns the live backing list, not a copy. Changes made through it appear in the view.
        return userList;
    }

    public SortedList<User> getSortedUserList() {
        return sortedUserList;
    }
}
