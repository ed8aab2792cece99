/*
 * Exports one selected table of recorded data to a CSV file chosen by the user. A create*Export
 * call stores the list to export, records its kind in inputData and sets the save dialog's title
 * and default file name on the ExportController. show then opens that dialog and routes the chosen
 * file to the matching write* method. Each writer emits a header row and then one row per list
 * item through opencsv, and closes the file on exit. A create* call must come before show;
 * otherwise inputData is null and no file is written.
 */
package com.norvivex.recorder.export;

import au.com.bytecode.opencsv.CSVWriter;

import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.utils.GPSType;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javafx.collections.ObservableList;
import javafx.stage.Window;

public class ExportManager {

    /**
     * Built in the constructor and only handed out by getExportHView; nothing else in this class
     * uses it.
     */
    private ExportHView exportHView;
    /**
     * Receives the title and default file name from each create* call, and supplies the save
     * dialog that show opens.
     */
    private ExportController exportController;

    /**
     * These lists are kept by reference, one per kind of data. show reads only the list that
     * matches inputData, and lists stored by earlier calls stay referenced until they are
     * replaced.
     */
    private ObservableList<GpsPosition> gpsPositionObservableList;
    private ObservableList<ChannelChange> channelChangeObservableList;
    private ObservableList<NameChange> nameChangeObservableList;
    private ObservableList<ConnectionChange> connectionChangeObservableList;
    private ObservableList<IndividualCall> individualCallObservableList;
    private ObservableList<GroupCall> groupCallObservableList;
    private ObservableList<Message> messageObservableList;
    private ObservableList<EmergencyCall> emergencyCallObservableList;
    private ObservableList<PTTSession> pttSessionObservableList;

    /**
     * Selects the writer that show runs; it stays null until a create* call sets it.
     */
    private Data inputData;

    /**
     * Holds one constant per export kind, and each constant matches exactly one branch in show and
     * one write* method.
     */
    public enum Data{
        GPS,
        CHANNEL,
        NAME,
        CONNECTION,
        INDIVIDUAL_CALL,
        GROUP_CALL,
        MESSAGE,
        EMERGENCY_CALL,
        PTT_SESSION
    }

    /**
     * Both collaborators are created here, so the controller already exists when the first create*
     * call sets its title.
     */
    public ExportManager(){
        exportHView = new ExportHView();
        exportController = new ExportController();
    }

    ////////
    //    ExportManager setters
    ////////

    public void createGpsExport(ObservableList<GpsPosition> observableList){
        // Every create* call overwrites inputData, so the last call wins: createGpsExport followed
        // by createChannelExport exports channel changes, even though the GPS list is still held.
        this.gpsPositionObservableList = observableList;
        this.inputData = Data.GPS;
        exportController.setTitle("Save GPS data to CSV");
        exportController.setFileName("gps");
    }

    public void createChannelExport(ObservableList<ChannelChange> observableList){
        this.channelChangeObservableList = observableList;
        this.inputData = Data.CHANNEL;
        exportController.setTitle("Save Channel data to CSV");
        exportController.setFileName("channel_change");
    }

    public void createNamesChangesExport(ObservableList<NameChange> observableList){
        this.nameChangeObservableList = observableList;
        this.inputData = Data.NAME;
        exportController.setTitle("Save Name Changes data to CSV");
        exportController.setFileName("name_changes");
    }

    public void createConnectionDataExport(ObservableList<ConnectionChange> observableList){
        this.connectionChangeObservableList = observableList;
        this.inputData = Data.CONNECTION;
        exportController.setTitle("Save Connection data to CSV");
        exportController.setFileName("connection_data");
    }

    public void createIndividualCallExport(ObservableList<IndividualCall> observableList){
        this.individualCallObservableList = observableList;
        this.inputData = Data.INDIVIDUAL_CALL;
        exportController.setTitle("Save Individual call data to CSV");
        exportController.setFileName("individual_call");
    }

    public void createGroupCallExport(ObservableList<GroupCall> observableList){
        this.groupCallObservableList = observableList;
        this.inputData = Data.GROUP_CALL;
        exportController.setTitle("Save group call data to CSV");
        exportController.setFileName("group_call");
    }

    public void createPTTSessionListExport(ObservableList<PTTSession> observableList){
        this.pttSessionObservableList = observableList;
        this.inputData = Data.PTT_SESSION;
        exportController.setTitle("Save PTT sessions data to CSV");
        exportController.setFileName("ptt_sessions");
    }

    public void createMessageExport(ObservableList<Message> observableList){
        this.messageObservableList = observableList;
        this.inputData = Data.MESSAGE;
        exportController.setTitle("Save messages data to CSV");
        exportController.setFileName("messages");
    }

    public void createEmergencyCall(ObservableList<EmergencyCall> observableList){
        this.emergencyCallObservableList = observableList;
        this.inputData = Data.EMERGENCY_CALL;
        exportController.setTitle("Save emergency call data to CSV");
        exportController.setFileName("emergency_calls");
    }

    ////////
    //    ExportManager methods
    ////////

    public void show(Window mainApp){
        // A null result from the dialog skips all writing, so nothing is created or truncated.
        File file = exportController.showSaveDialog(mainApp);
        if(file != null){
            // The branch chosen depends only on inputData, not on which list fields are set; a
            // null inputData matches no branch and the chosen file is never opened.
            if(inputData == Data.GPS){
                writeGPS(file);
            } else if (inputData == Data.CHANNEL){
                writeChannel(file);
            } else if (inputData == Data.NAME){
                writeNameChanges(file);
            } else if (inputData == Data.CONNECTION){
                writeConnectionData(file);
            } else if (inputData == Data.INDIVIDUAL_CALL){
                writeIndividualCall(file);
            } else if (inputData == Data.GROUP_CALL){
                writeGroupCall(file);
            } else if (inputData == Data.MESSAGE){
                writeMessage(file);
            } else if (inputData == Data.EMERGENCY_CALL){
                writeEmergencyCall(file);
            } else if (inputData == Data.PTT_SESSION){
                writePTTSessions(file);
            }
        }
    }

    private void writeEmergencyCall(File file){
        // FileWriter replaces any existing content of the file. try-with-resources closes
        // csvWriter and then fileWriter, which flushes the rows even if the loop throws.
        try (FileWriter fileWriter = new FileWriter(file); CSVWriter csvWriter = new CSVWriter(fileWriter)){

            // The order of these labels must match the order of values in dataToWrite below,
            // because opencsv writes both arrays positionally.
            String[] labelsOfColumn =
                    {
                            "ID",
                            "Sender ID ",
                            "Sender name",
                            "Sender alias",
                            "Channel ID",
                            "Channel name",
                            "Begin",
                            "End",
                            "GPS"
                    };

            // The header is written even when the list is empty, so an empty list gives a file
            // with one line.
            csvWriter.writeNext(labelsOfColumn);

            for (EmergencyCall call : emergencyCallObservableList){

                // All GPS positions of one call are joined with ";" into a single field, so the
                // comma-separated row keeps nine columns whatever the number of positions.
                String[] dataToWrite =
                        {
                                String.valueOf(call.getId()),
                                String.valueOf(call.getSenderId()),
                                call.getSenderName(),
                                call.getSenderAlias(),
                                String.valueOf(call.getChannelId()),
                                call.getChannelName(),
                                UserDataUtils.stringFromDate(call.getBeginDate()),
                                UserDataUtils.stringFromDate(call.getEndDate()),
                                UserDataUtils.gpsPositionsToString(call.getGpsPositions(),";")
                        };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            // The error is only printed. show returns normally, the user gets no notice, and a
            // partly written file may remain.
            e.printStackTrace();
        }
    }

    /**
     * Each session becomes one row with its begin and end times followed by the user's id, name
     * and alias.
     */
    private void writePTTSessions(File file){
        try (FileWriter fileWriter = new FileWriter(file); CSVWriter csvWriter = new CSVWriter(fileWriter)){

            String[] labelsOfColumn =
                    {
                            "Begin",
                            "End",
                            "User id",
                            "User name",
                            "User alias"
                    };

            csvWriter.writeNext(labelsOfColumn);

            for (PTTSession pttSession : pttSessionObservableList){

                // Dates are formatted by UserDataUtils.stringFromDate, as in every other writer,
                // so all exports share one date format.
                String[] dataToWrite =
                        {
                                UserDataUtils.stringFromDate(pttSession.getBeginDate()),
                                UserDataUtils.stringFromDate(pttSession.getEndDate()),
                                String.valueOf(pttSession.getUserId()),
                                pttSession.getUserName(),
                                pttSession.getUserAlias()
                        };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages give the widest export, with thirteen columns, and some of its fields are replaced
     * by defaults when they are absent.
     */
    private void writeMessage(File file){
        try(FileWriter fileWriter = new FileWriter(file); CSVWriter csvWriter = new CSVWriter(fileWriter)){

            String[] labelsOfColumn =
                    {
                            "ID",
                            "Sender ID",
                            "Sender name",
                            "Sender alias",
                            "Receiver ID",
                            "Receiver name",
                            "Receiver alias",
                            "Message type",
                            "Message subtype",
                            "Date",
                            "Text",
                            "File name",
                            "File deleted"
                    };

            csvWriter.writeNext(labelsOfColumn);

            for (Message message : messageObservableList){

                // A null text or file name becomes an empty field; the other string getters are
                // passed through unchanged.
                String text = (message.getText() != null) ? message.getText() : "";
                String fileName = (message.getFileName() != null) ? message.getFileName() : "";
                // The boolean is written as the literal "true" or "false".
                String fileDeleted = (message.isFileDeleted()) ? "true" : "false";

                // The type column uses toString() and the subtype column uses getLabel(). A null
                // type or subtype throws NullPointerException, which the IOException handler does
                // not catch, so it propagates out of show.
                String[] dataToWrite =
                        {
                                String.valueOf(message.getId()),
                                String.valueOf(message.getSenderId()),
                                message.getSenderName(),
                                message.getSenderAlias(),
                                String.valueOf(message.getReceiverId()),
                                message.getReceiverName(),
                                message.getReceiverAlias(),
                                message.getMessageType().toString(),
                                message.getSubtype().getLabel(),
                                UserDataUtils.stringFromDate(message.getDate()),
                                text,
                                fileName,
                                fileDeleted
                        };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * This method is public and can be called with any file, bypassing the dialog. It still reads
     * groupCallObservableList, so calling it before createGroupCallExport throws
     * NullPointerException in the loop.
     */
    public void writeGroupCall(File file){
        try (FileWriter fileWriter = new FileWriter(file); CSVWriter csvWriter = new CSVWriter(fileWriter)) {

            String[] labelsOfColumn = {
                    "ID", "Group ID", "Group name", "Started", "Ended", "Length"
            };

            csvWriter.writeNext(labelsOfColumn);

            for (GroupCall groupCall : groupCallObservableList) {

                // The Length column comes from getDuration() formatted by
                // UserDataUtils.stringFromSeconds, while the Started and Ended columns use the
                // date formatter.
                String[] dataToWrite = {
                        String.valueOf(groupCall.getId()),
                        String.valueOf(groupCall.getGroupId()),
                        groupCall.getGroupName(),
                        UserDataUtils.stringFromDate(groupCall.getBeginDate()),
                        UserDataUtils.stringFromDate(groupCall.getEndDate()),
                        UserDataUtils.stringFromSeconds(groupCall.getDuration())
                };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The sender and receiver columns mirror the layout of the message export, so the two files
     * line up column by column for the first seven fields.
     */
    public void writeIndividualCall(File file){
        try (FileWriter fileWriter = new FileWriter(file); CSVWriter csvWriter = new CSVWriter(fileWriter)) {

            String[] labelsOfColumn = {
                    "ID",
                    "Sender ID",
                    "Sender name",
                    "Sender alias",
                    "Receiver ID",
                    "Receiver name",
                    "Receiver alias",
                    "Direction",
                    "Time",
                    "Missed",
                    "Length"
            };

            csvWriter.writeNext(labelsOfColumn);

            for (IndividualCall individualCall : individualCallObservableList) {

                // The receiver columns come from getUserId, getUserName and getUserAlias, and
                // Missed is written through String.valueOf.
                String[] dataToWrite = {
                        String.valueOf(individualCall.getId()),
                        String.valueOf(individualCall.getSenderId()),
                        individualCall.getSenderName(),
                        individualCall.getSenderAlias(),
                        String.valueOf(individualCall.getUserId()),
                        individualCall.getUserName(),
                        individualCall.getUserAlias(),
                        individualCall.getDirection(),
                        UserDataUtils.stringFromDate(individualCall.getTime()),
                        String.valueOf(individualCall.getMissed()),
                        UserDataUtils.stringFromSeconds(individualCall.getLength())
                };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a two-column file with the name and the time of each change.
     */
    public void writeNameChanges(File file){
        try (FileWriter fileWriter = new FileWriter(file);
             CSVWriter csvWriter = new CSVWriter(fileWriter)) {

            String[] labelsOfColumn = {"Name", "Time"};
            csvWriter.writeNext(labelsOfColumn);

            for (NameChange nameChange : nameChangeObservableList) {

                String[] dataToWrite = {
                        nameChange.getName(),
                        UserDataUtils.stringFromDate(nameChange.getTime())
                };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Coordinates are written as DMS text rather than raw numbers, so a consumer of this file must
     * parse that format back.
     */
    public void writeGPS(File file){
        try (FileWriter fileWriter = new FileWriter(file);
             CSVWriter csvWriter = new CSVWriter(fileWriter)) {

            String[] labelsOfColumn = {"Latitude", "Longitude", "Time"};
            csvWriter.writeNext(labelsOfColumn);

            for (GpsPosition gpsPosition : gpsPositionObservableList) {

                // The GPSType argument tells coordinateToDMS which axis the value belongs to: LAT
                // for latitude, LON for longitude.
                String[] dataToWrite = {
                        UserDataUtils.coordinateToDMS(gpsPosition.getLatitude(), GPSType.LAT),
                        UserDataUtils.coordinateToDMS(gpsPosition.getLongitude(), GPSType.LON),
                        UserDataUtils.stringFromDate(gpsPosition.getTime())
                };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row holds the channel id as text, then its name and change time.
     */
    public void writeChannel(File file){
        try (FileWriter fileWriter = new FileWriter(file);
             CSVWriter csvWriter = new CSVWriter(fileWriter)) {

            String[] labelsOfColumn = {"Id", "Name", "Time"};
            csvWriter.writeNext(labelsOfColumn);

            for (ChannelChange channelChange : channelChangeObservableList) {

                String[] dataToWrite = {
                        String.valueOf(channelChange.getId()),
                        channelChange.getName(),
                        UserDataUtils.stringFromDate(channelChange.getTime())
                };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row pairs the connect and disconnect times of one connection change.
     */
    public void writeConnectionData(File file){
        try (FileWriter fileWriter = new FileWriter(file);
             CSVWriter csvWriter = new CSVWriter(fileWriter)) {

            String[] labelsOfColumn = {"Connected", "Disconnected"};
            csvWriter.writeNext(labelsOfColumn);

            for (ConnectionChange connectionChange : connectionChangeObservableList) {

                // Both columns go through stringFromDate, so any handling of a missing disconnect
                // time is up to that formatter.
                String[] dataToWrite = {
                        UserDataUtils.stringFromDate(connectionChange.getConnected()),
                        UserDataUtils.stringFromDate(connectionChange.getDisconnected())
                };

                csvWriter.writeNext(dataToWrite);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    ////////
    //    ExportManager getters
    ////////

    public ExportHView getExportHView() {
        // Returns the instance created in the constructor, which is the same one on every call.
        return exportHView;
    }
}
