package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.data.Message;

import javafx.scene.control.TableRow;

/**
 * A double click opens the message in a popup at the pointer, where its text can be copied and its
 * attachment downloaded. Emergency and event messages get the emergency style class.
 */
class MessageTableRow extends TableRow<Message> {

    private static final String EMERGENCY_STYLE_CLASS = "emergency";

    public MessageTableRow(int serverId) {
        setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && getItem() != null) {
                new MessagePopup(getScene().getWindow(), getItem())
                        .show(getScene().getWindow(), event.getScreenX(), event.getScreenY());
            }
        });
    }

    @Override
    protected void updateItem(Message message, boolean empty) {
        super.updateItem(message, empty);
        getStyleClass().remove(EMERGENCY_STYLE_CLASS);
        if (!empty && message != null && message.isEmergency()) {
            getStyleClass().add(EMERGENCY_STYLE_CLASS);
        }
    }
}
