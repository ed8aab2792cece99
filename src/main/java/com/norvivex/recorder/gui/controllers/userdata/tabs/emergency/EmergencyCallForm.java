package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall.GroupCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagesTabController;
import com.norvivex.recorder.gui.date.DateRange;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;

/**
 * The calls and messages an emergency names, each in its own tab. Messages are looked up among the
 * sender's messages between the emergency's begin and end. An emergency naming neither throws, so
 * no empty window opens.
 */
class EmergencyCallForm extends StackPane {

    public EmergencyCallForm(EmergencyCall emergencyCall) {
        if (emergencyCall.getCallListIds() == null && emergencyCall.getMessageListIds() == null) {
            throw new IllegalStateException("The emergency has no messages or calls");
        }
        int serverPort = Globals.SERVER.getPort();
        User sender = new User();
        sender.setUserId(emergencyCall.getSenderId());
        sender.setName(emergencyCall.getSenderName());
        DateRange dateRange = new DateRange(emergencyCall.getBeginDate(), emergencyCall.getEndDate());

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        if (emergencyCall.getCallListIds() != null) {
            tabPane.getTabs().add(new Tab("Group calls",
                    new GroupCallTabController(serverPort, sender, emergencyCall.getCallListIds(), dateRange)));
        }
        if (emergencyCall.getMessageListIds() != null) {
            tabPane.getTabs().add(new Tab("Messages",
                    new MessagesTabController(serverPort, sender, dateRange, emergencyCall.getMessageListIds())));
        }
        setPrefSize(900, 500);
        getChildren().add(tabPane);
    }
}
