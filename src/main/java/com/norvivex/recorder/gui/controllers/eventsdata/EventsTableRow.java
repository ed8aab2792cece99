/*
 * Turns clicks on an events-table row into audio-player actions. A click loads the clicked event
 * into the shared audio player, and a double click also starts playback. Journal-record rows carry
 * no audio and are rejected before anything is loaded. After a track is loaded or cleared, the
 * main window's timeline selects the same row, which keeps the table and the timeline in step.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.utils.Utils;

import java.util.Arrays;

import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;

public class EventsTableRow extends TableRow<EventRow>
{

    public EventsTableRow(int serverPort, AudioPlayerRow audioPlayerRow)
    {
        // A double click only asks for playback when the row holds an item, so double-clicking the
        // blank rows below the data never plays anything.
        this.setOnMouseClicked((MouseEvent event) -> {onEvenrRowClick(audioPlayerRow, serverPort, getItem(), ((event.getClickCount() == 2) && !isEmpty()));});
    }
    

    public static void onEvenrRowClick(AudioPlayerRow audioPlayerRow, int serverPort, EventRow eventRow, boolean letsPlay)
    {
        // The early return also skips the timeline selection at the end, and the warning only
        // appears when playback was asked for.
        if ((eventRow != null) && (eventRow.getJournalRecord() != null))
        {
            if (letsPlay)
                Globals.NOTIFICATION_MANAGER.warning(Globals.VALUES_BUNDLE.getString("jounal_rec_hasnt_audio"));
            return;
        }
        
        if (eventRow == null)
        {
            audioPlayerRow.emptyTrack();
        }
        else
        {
            // The track name is type, id and the begin date in the initial filename format (empty
            // when there is no begin date), joined by underscores.
            String callName = String.format("%s_%s_%s", eventRow.getType(), eventRow.getId(), (eventRow.getBeginDate() != null) ? Utils.getInitialFilenameDateFormat().format(eventRow.getBeginDate()) : "");
            Call.TYPE callType = Call.TYPE.AUDIO_CALL;
            if (eventRow.getGroupCall() != null)
            {
                // Appending "" turns a null group name into the text "null", which matches neither
                // prefix, so that case ends up as a group audio call. For example, "ptv call #3"
                // gives PTV_CALL.
                String groupName = eventRow.getGroupCall().getGroupName() + "";
                if ((groupName != null) && groupName.startsWith("ptv call #"))
                    callType = Call.TYPE.PTV_CALL;
                else if ((groupName != null) && groupName.startsWith("video call #"))
                    callType = Call.TYPE.GROUP_VIDEO_CALL;
                else
                    callType = Call.TYPE.GROUP_AUDIO_CALL;
            }

            if (eventRow.getGroupCall() == null)
                audioPlayerRow.newTrack(serverPort, eventRow.getId(), callName, eventRow.getCallerId(), (eventRow.getBeginDate() != null) ? eventRow.getBeginDate().getTime() : Long.MIN_VALUE, eventRow.getLength(), callType, null, null);
            else
                audioPlayerRow.newTrack(serverPort, eventRow.getId(), callName, eventRow.getCallerId(), (eventRow.getBeginDate() != null) ? eventRow.getBeginDate().getTime() : Long.MIN_VALUE, eventRow.getLength(), callType, eventRow.getGroupCall().getPttSessions(), (eventRow.getGroupCall().getIncludeList() != null) ? eventRow.getGroupCall().getIncludeList() : Arrays.asList(new GroupCall[]{eventRow.getGroupCall()}));
        }
        // Playback starts after the track has been set. If the row was null, it starts right after
        // the track was emptied.
        if (letsPlay)
            audioPlayerRow.play(null);

        Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanel().selectEventRow(eventRow);
     }
}
