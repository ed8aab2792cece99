/*
 * Opens a PTTSessionListWindow for one group call: the static show builds the window and
 * controller, the private constructor sets the title from the call id and passes the call's PTT
 * sessions to the window, and then the window is shown.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.ptt;

import com.norvivex.recorder.data.GroupCall;

public class PTTSessionListWindowController {

    private final PTTSessionListWindow window;

    /**
     * Because the constructor is private, this is the only way to open the window; each call opens
     * a new one.
     */
    public static void show(GroupCall groupCall) {
        PTTSessionListWindow window = new PTTSessionListWindow();
        PTTSessionListWindowController windowController = new PTTSessionListWindowController(window, groupCall);
        windowController.show();
    }

    private PTTSessionListWindowController(PTTSessionListWindow window, GroupCall groupCall) {
        this.window = window;

        String title = String.format("PTT Sessions. Group call id: %d", groupCall.getId());
        window.setTitle(title);
        window.setData(groupCall.getPttSessions());
    }

    private void show() {
        window.show();
    }
}
