/*
 * Renders one group call in the table. It keeps an emergency style class in step with the item,
 * loads the call into the shared audio player on click and plays it on double-click. It rebuilds a
 * context menu with PTT sessions and download on every item change. Calls with an include list go
 * through newTrack, others through newTrackGroupSingle, which also receives the call itself.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ptt.PTTSessionListWindowController;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;

class GroupCallTableRow extends TableRow<GroupCall> {

    private static final String EMERGENCY_STYLE_CLASS = "emergency";
    /**
     * Per row: set from the constructor arguments. The download action in updateItem reads
     * them, while the click handler uses the constructor arguments.
     */
    private final int serverPort;
    private final AudioPlayerRow audioPlayerRow;

    public GroupCallTableRow(int serverPort, AudioPlayerRow audioPlayerRow) {
        this.serverPort = serverPort;
        this.audioPlayerRow = audioPlayerRow;
        // Runs on every click, so a single click already loads the track before a double-click
        // plays it.
        setOnMouseClicked((MouseEvent event) -> {
            GroupCall call = getItem();
            if (trackIsEmpty(call)) {
                audioPlayerRow.emptyTrack();
            } else {
                if (call.getIncludeList() != null) {
                    // A missing begin date is passed as Long.MIN_VALUE.
                    audioPlayerRow.newTrack(serverPort, call.getId(), EventRow.getGroupCallFileName(call),
                            call.getCallerId(), call.getBeginDate() != null ? call.getBeginDate().getTime() : Long.MIN_VALUE, call.getDuration(),
                            call.getType(), call.getPttSessions(), call.getIncludeList());
                } else {
                    audioPlayerRow.newTrackGroupSingle(serverPort, call.getId(), EventRow.getGroupCallFileName(call),
                            call.getCallerId(), call.getBeginDate() != null ? call.getBeginDate().getTime() : Long.MIN_VALUE, call.getDuration(),
                            call.getType(), call.getPttSessions(), call);
                }
            }
            // Playback is deferred so it starts after the track set just above.
            if (event.getClickCount() == 2 && !isEmpty()) {
                Platform.runLater(() -> {
                    audioPlayerRow.play(null);
                });
            }
        });
    }

    /**
     * Null call or name counts as empty; names starting "ptv call #" or "video call #" never do;
     * any other call is empty only at zero duration, e.g. "Ops" with duration 0 gives true.
     */
    protected boolean trackIsEmpty(GroupCall call) {
        return call == null || call.getGroupName() == null
                ? true
                : !(call.getGroupName().startsWith("ptv call #") || call.getGroupName().startsWith("video call #"))
                ? call.getDuration() == 0L
                : false;
    }

    @Override
    protected void updateItem(GroupCall call, boolean empty) {
        super.updateItem(call, empty);

        // Rows are reused for other items, so the emergency class must be removed when the row
        // empties or the call is not an emergency.
        if (empty || call == null) {
            setGraphic(null);
            getStyleClass().remove(EMERGENCY_STYLE_CLASS);
        } else {
            if (call.isEmergency() && !getStyleClass().contains(EMERGENCY_STYLE_CLASS)) {
                getStyleClass().add(EMERGENCY_STYLE_CLASS);
            }
            if (!call.isEmergency()) {
                getStyleClass().remove(EMERGENCY_STYLE_CLASS);
            }
        }

        // A new menu is built on every update so its entries match the current item.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem pttSessionsItem = new MenuItem("PTT Sessions");
        pttSessionsItem.setOnAction(event -> PTTSessionListWindowController.show(getItem()));
        MenuItem downloadItem = new MenuItem("Download");
        // Reads getItem() when clicked, so it acts on the row's current call, then loads it into
        // the player before downloading.
        downloadItem.setOnAction(event -> {
            if (getItem().getIncludeList() != null) {
            audioPlayerRow.newTrack(serverPort, getItem().getId(), EventRow.getGroupCallFileName(getItem()),
                    getItem().getCallerId(), getItem().getBeginDate() != null ? getItem().getBeginDate().getTime() : Long.MIN_VALUE, getItem().getDuration(),
                    getItem().getType(), getItem().getPttSessions(), getItem().getIncludeList());
            } else {
                audioPlayerRow.newTrackGroupSingle(serverPort, getItem().getId(), EventRow.getGroupCallFileName(getItem()),
                        getItem().getCallerId(), getItem().getBeginDate() != null ? getItem().getBeginDate().getTime() : Long.MIN_VALUE, getItem().getDuration(),
                        getItem().getType(), getItem().getPttSessions(), getItem());
            }
            audioPlayerRow.download(event);
        });
        GroupCall item = getItem();
        // PTT Sessions is offered only for calls that are neither emergencies nor named "video
        // call #..."; a null name is treated as the text "null".
        if (item != null && !(item.getGroupName() + "").startsWith("video call #") && !item.isEmergency()) {
            contextMenu.getItems().add(pttSessionsItem);
        }
        contextMenu.getItems().add(downloadItem);
        // The binding hides the menu while the row holds no item.
        contextMenuProperty().bind(
                Bindings.when(Bindings.isNotNull(itemProperty()))
                        .then(contextMenu)
                        .otherwise((ContextMenu) null));
    }
}
