/*
 * On each mouse click, this table row loads the clicked call's recording into the shared audio
 * player, or clears the player when the row is empty or the call has zero length. A double click
 * on a non-empty row also starts playback.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;

import javafx.scene.control.TableRow;

/**
 * <code>IndividualCallTableRow</code> that initiates <code>AudioPlayerRow</code>.
 */
class IndividualCallTableRow extends TableRow<IndividualCall> {

    /**
     * Handle media player.
     */
    private AudioPlayerRow audioPlayerRow;

    /**
     * Create <code>IndividualCallTableRow</code>.
     *
     * @param serverPort selected server port.
     * @param audioPlayerRow media player.
     */
    public IndividualCallTableRow(int serverPort, AudioPlayerRow audioPlayerRow) {
        this.audioPlayerRow = audioPlayerRow;

        setOnMouseClicked(event -> {
            IndividualCall call = getItem();
            // A zero length means there is no recording to load. A null time is passed on as
            // Long.MIN_VALUE.
            if (call != null && call.getLength() != 0L) {
                audioPlayerRow.newTrack(serverPort, call.getId(), EventRow.getIndividualCallFileName(call), call.getSenderId(),
                        call.getTime() != null ? call.getTime().getTime() : Long.MIN_VALUE, call.getLength());
            } else {
                audioPlayerRow.emptyTrack();
            }

            //  Play audio after double click
            if (event.getClickCount() == 2 && !isEmpty()) {
                // This runs after the track is chosen above, so play acts on the player state that
                // the same click just set.
                audioPlayerRow.play(null);
            }
        });
    }
}
