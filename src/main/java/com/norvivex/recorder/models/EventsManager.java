/*
 * Turns server JSON arrays of group calls, emergency calls, individual calls and journal records
 * into EventRow objects and appends them to one static observable list that every table built by
 * createTableView shows. Each public parse method first builds its rows into a local list, then
 * adds them with one addAll. It then rebinds the given table to the shared list and asks for a
 * descending sort on the first column. Rows are only ever appended in this class, so repeated
 * parses accumulate. Group calls go through buildGroupCallFromJSON and parsePTTSession; when video
 * merging is on, later video calls of one group are folded into the first.
 */
package com.norvivex.recorder.models;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.JournalRecord;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.controllers.eventsdata.EventsRowColumnFactory;
import com.norvivex.recorder.gui.controllers.eventsdata.EventsRowColumnFactoryImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsManager {
    /**
     * Shared by every table from createTableView and by all parse methods; being static, its
     * contents outlive any one table, and the parse methods only append to it.
     */
    private static ObservableList<EventRow> eventsObservableList = FXCollections.observableArrayList(new ArrayList<>());
    private final static Logger LOGGER = Logger.getLogger(EventsManager.class.getName());
    /**
     * Supplies the three columns; fillWithColumns adds them in a fixed order that setupSortType
     * depends on.
     */
    private static EventsRowColumnFactory columnFactory = new EventsRowColumnFactoryImpl();


    /**
     * Returns the live list itself, so changes a caller makes show at once in every table bound to
     * it.
     */
    public static ObservableList<EventRow> getEventsObservableList() {
        return eventsObservableList;
    }

    public static void parseGroupCallsJSON(JSONArray jsonArray, TableView<EventRow> eventsTableView) {
        List<EventRow> events = new ArrayList<>();

        // video group calls prepared for merging, keyed by group name
        Map<String, GroupCall> callsForMerging = new HashMap<>();
        // parse jsons
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            GroupCall groupCall = buildGroupCallFromJSON(jsonObject);
            // add to calls for merging (if its a video action and merging video group calls is enabled)
            if (Globals.VIDEO_GROUP_CALLS_MERGE && groupCall.isVideoAction()) {
                // With merging on, the first video call seen for a group name becomes the row and
                // stays in the map. Each later video call with the same name is handed to
                // putNextRecord on that first call and skipped by continue, so it gets no row. For
                // example, three video calls of one group yield one row.
                GroupCall vcExists = callsForMerging.get(groupCall.getGroupName());
                if (vcExists != null) {
                    vcExists.putNextRecord(groupCall);
                    continue;
                }else{
                    callsForMerging.put(groupCall.getGroupName(), groupCall);
                }
            }
                // Emergency group calls are rebuilt from the same JSON object as an EmergencyCall
                // rather than using the GroupCall parsed above; if that parse throws
                // ParseException the call is logged and left out.
                if (!groupCall.isEmergency()) {
                    EventRow eventRow = new EventRow(groupCall);
                    events.add(eventRow);
                } else {
                    EventRow eventRow;
                    try {
                        eventRow = new EventRow(EmergencyCall.fromJson(jsonObject));
                        events.add(eventRow);
                    } catch (ParseException e) {
                        LOGGER.warning("Unable to get an Emergency Data from json record: "+jsonObject.toString());
                    }
                }
        }
        // Adding all rows in one call fires a single list change instead of one per row.
        eventsObservableList.addAll(events);
        eventsTableView.setItems(eventsObservableList);
        eventsTableView.layout();
        // sort by time column
        setupSortType(eventsTableView);
        // setupSortType only queues its change for the JavaFX thread, so this sort uses whatever
        // sort order the table already has at this moment.
        eventsTableView.sort();
    }

    /**
     * Builds a table over the shared list with an unconstrained resize policy, so each column
     * keeps its own width and the total may exceed the table's width; the row factory yields plain
     * rows.
     */
    public static TableView<EventRow> createTableView(){
        TableView<EventRow> result = new TableView<>();
        result.setItems(eventsObservableList);
        result.setId("tableView");
        result.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        result.setRowFactory(tableView -> new TableRow<>());
        fillWithColumns(result);
        return result;
    }

    /**
     * Begin date goes first because setupSortType takes column index 0 as the time column.
     */
    private static void fillWithColumns(TableView<EventRow> result) {
        result.getColumns().addAll(new TableColumn[]{
                columnFactory.createBeginDateColumn(),
                columnFactory.createCallerColumn(),
                columnFactory.createTypeColumn()
        });
    }

    /**
     * Each scalar field is read in its own try block, so a missing or mistyped call_id, server_id
     * or channel leaves only that field unset and parsing continues.
     */
    private static GroupCall buildGroupCallFromJSON(JSONObject jsonObject) {
        GroupCall groupCall = new GroupCall();
        try {
            groupCall.setId(jsonObject.getInt("call_id"));
        } catch (Exception e) {
            LOGGER.severe(String.format("Failed to parse date from group call json. %s", e.getMessage()));
        }
        try {
            groupCall.setServerId(jsonObject.getInt("server_id"));
        } catch (Exception e) {
            LOGGER.severe(String.format("Failed to parse date from group call json. %s", e.getMessage()));
        }
        try {
            groupCall.setGroupId(jsonObject.getJSONObject("channel").getInt("id"));
        } catch (Exception e) {
            LOGGER.severe(String.format("Failed to parse date from group call json. %s", e.getMessage()));
        }
        try {
            groupCall.setGroupName(jsonObject.getJSONObject("channel").getString("name"));
        } catch (Exception e) {
            LOGGER.severe(String.format("Failed to parse date from group call json. %s", e.getMessage()));
        }
        // Begin, end and length are set together: if either date fails to parse, none of the three
        // is set. Only ParseException is caught, so a missing begin, end or length key throws
        // JSONException out of parseGroupCallsJSON and stops the whole batch.
        try {
            // The pattern needs milliseconds and an ISO offset such as Z or +03:00; a timestamp
            // without the milliseconds part fails to parse.
            Date beginDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).parse(jsonObject.getString("begin"));
            Date endDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).parse(jsonObject.getString("end"));
            Long duration = jsonObject.getLong("length");
            groupCall.setBeginDate(beginDate);
            groupCall.setEndDate(endDate);
            groupCall.setDuration(duration);
        } catch (ParseException e) {
            LOGGER.severe(String.format("Failed to parse date from group call json. %s", e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(e);
        }
        // An absent emergency key counts as false.
        groupCall.setIsEmergency(jsonObject.has("emergency") && jsonObject.getBoolean("emergency"));
        // setting ptt sessions
        /// listeners_changes
        ArrayList<PTTSession> listeners = new ArrayList<>();
        // Listener changes and PTT changes share one parser; absent arrays give empty lists, and
        // entries whose dates fail to parse are dropped.
        JSONArray jsonListenersArray = jsonObject.has("listeners_changes") ?
                jsonObject.getJSONArray("listeners_changes") : null;
        if (jsonListenersArray != null) {
            for (int i = 0; i < jsonListenersArray.length(); i++) {
                JSONObject item = jsonListenersArray.getJSONObject(i);
                PTTSession pttSession = parsePTTSession(item);
                if (pttSession != null) listeners.add(pttSession);
            }
        }
        groupCall.setListeners(listeners);
        /// ptts_changes
        ArrayList<PTTSession> pttSessions = new ArrayList<>();
        JSONArray pttSessionArray = jsonObject.has("ptts_changes") ?
                jsonObject.getJSONArray("ptts_changes") : null;
        if (pttSessionArray != null) {
            for (int i = 0; i < pttSessionArray.length(); i++) {
                JSONObject pttSessionObject = pttSessionArray.getJSONObject(i);
                PTTSession pttSession = parsePTTSession(pttSessionObject);
                if (pttSession != null) pttSessions.add(pttSession);
            }
        }
        groupCall.setPttSessions(pttSessions);
        return groupCall;
    }

    /**
     * Returns null only when a date fails to parse, which callers treat as skip. A missing user
     * object or user id throws JSONException to the caller, while a missing name or alias leaves
     * an empty string.
     */
    private static PTTSession parsePTTSession(JSONObject pttSessionObject) {
        try {
            Date beginDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).
                    parse(pttSessionObject.getString("begin"));
            Date endDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).
                    parse(pttSessionObject.getString("end"));
            JSONObject userObject = pttSessionObject.getJSONObject("user");
            Integer userId = userObject.getInt("id");
            String userName = "";
            try {
                userName = userObject.getString("name");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String userAlias = "";
            try {
                if (userObject.has("alias")) userAlias = userObject.getString("alias");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            PTTSession pttSession = new PTTSession();
            pttSession.setBeginDate(beginDate);
            pttSession.setEndDate(endDate);
            pttSession.setUserId(userId);
            pttSession.setUserName(userName);
            pttSession.setUserAlias(userAlias);
            return pttSession;
        } catch (ParseException exception) {
            LOGGER.severe(String.format("Failed to parse date from PTT session call json. %s", exception.getMessage()));
            return null;
        }

    }

    /**
     * Every entry is read as an EmergencyCall; entries that throw ParseException are logged and
     * skipped, and the rest are appended and sorted as in parseGroupCallsJSON.
     */
    public static void parseEmergencyCalls(JSONArray jsonArray, TableView<EventRow> eventsTableView) {
        List<EventRow> events = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            EventRow eventRow = null;
            try {
                eventRow = new EventRow(EmergencyCall.fromJson(jsonObject));
            } catch (ParseException e) {
                LOGGER.warning(e.getMessage());
            }
            if (eventRow != null) {
                events.add(eventRow);
            }
        }
        eventsObservableList.addAll(events);
        eventsTableView.setItems(eventsObservableList);
        eventsTableView.layout();
        // sort by time column
        setupSortType(eventsTableView);
        eventsTableView.sort();
    }

    /**
     * Takes raw JSON text and parses it into an array itself, so malformed text throws
     * JSONException before any row is added. Bad entries are not skipped: because rows are
     * collected locally first, an exception from any entry means nothing from the batch reaches
     * the shared list.
     */
    public static void parseIndividualCalls(String indCallJson, TableView<EventRow> eventsTableView) {
        JSONArray jsonArray = new JSONArray(indCallJson);
        List<EventRow> events = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            EventRow eventRow = new EventRow(buildIndividualCallFromJSON(jsonObject));
            events.add(eventRow);
        }
        eventsObservableList.addAll(events);
        eventsTableView.setItems(eventsObservableList);
        eventsTableView.layout();
        // sort by time column
        setupSortType(eventsTableView);
        eventsTableView.sort();
    }

    /**
     * Appends one row per journal entry; an exception from buildJournalDataFromJSON stops the loop
     * before addAll, so nothing from that batch is added.
     */
    public static void parseJournalEvents(JSONArray jsonArray, TableView<EventRow> eventsTableView) {
        List<EventRow> events = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            EventRow eventRow = new EventRow(buildJournalDataFromJSON(jsonObject));
            events.add(eventRow);
        }
        eventsObservableList.addAll(events);
        eventsTableView.setItems(eventsObservableList);
        eventsTableView.layout();
        // sort by time column
        setupSortType(eventsTableView);
        eventsTableView.sort();
    }

    /**
     * call_id, length, server_id and sender are required, and a missing one throws JSONException.
     * The user block is optional, and each sender field that fails to read is logged on its own
     * without stopping the parse.
     */
    private static IndividualCall buildIndividualCallFromJSON(JSONObject jsonObject) {
        IndividualCall call = new IndividualCall();
        call.setId(jsonObject.getInt("call_id"));
        // user
        if (jsonObject.has("user")) {
            call.setUserId(jsonObject.getJSONObject("user").getInt("id"));
            JSONObject jsonUser = jsonObject.getJSONObject("user");
            if (jsonUser.has("name")) {
                call.setUserName(jsonUser.getString("name"));
            }
            if (jsonUser.has("alias")) {
                call.setUserAlias(jsonUser.getString("alias"));
            }
        }

        //missed
        call.setMissed(jsonObject.optBoolean("missed"));
        //length
        long recordLength = jsonObject.getLong("length");
        call.setLength(recordLength);
        //server_id
        call.setServerId(jsonObject.getInt("server_id"));
        //sender
        JSONObject sender = jsonObject.getJSONObject("sender");
        try { call.setSenderId(sender.getInt("id")); } catch (Exception ex) { LOGGER.warning(ex.getMessage()); }
        try { call.setSenderName(sender.getString("name")); } catch (Exception ex) { LOGGER.warning(ex.getMessage()); }
        try { if (sender.has("alias")){ call.setSenderAlias(sender.getString("alias")); } } catch (Exception ex) { LOGGER.warning(ex.getMessage()); }
        // time
        try {
            // Failure to parse begin is only logged, leaving the call's time unset.
            call.setTime((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).parse(jsonObject.getString("begin")));
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
        }
        // direction is always set to outgoing
        String direction = "outgoing";
        call.setDirection(direction);
        return call;
    }

    /**
     * id, server_id, type and data are required; created_at, subtype and user_id may fail or be
     * absent without stopping the parse.
     */
    private static JournalRecord buildJournalDataFromJSON(JSONObject jsonObject) {
        JournalRecord journalRecord = new JournalRecord();

        journalRecord.setId(jsonObject.getInt("id"));
        try {
            // Unlike the call parsers, this pattern has no milliseconds, so created_at must be
            // whole seconds plus an offset.
            journalRecord.setCreatedAt((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")).parse(jsonObject.getString("created_at")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        journalRecord.setServerId(jsonObject.getInt("server_id"));
        journalRecord.setType(jsonObject.getString("type"));
        // A subtype that is absent or JSON null leaves the subtype unset.
        if (jsonObject.has("subtype") && !jsonObject.isNull("subtype") ) {
            journalRecord.setSubtype(jsonObject.getString("subtype"));
        }

        try{
            if(jsonObject.has("user_id")) {
                journalRecord.setUserId(jsonObject.getInt("user_id"));
            }
        }catch (Exception ex){
            // A user_id that cannot be read as an int falls back to 0; an absent key leaves the
            // field at whatever JournalRecord starts with.
            journalRecord.setUserId(0);
            System.err.println("ERROR! "+ex.getMessage()+"\n"+jsonObject.toString());
        }

        // data holds JSON encoded as a string, so it is parsed a second time; only gps lat and lon
        // are taken from it, and both must be present once gps exists.
        String sData = jsonObject.getString("data");
        JSONObject data = new JSONObject(sData);
        JSONObject gps;
        if (data.has("gps")) {
            gps = data.getJSONObject("gps");
            if(gps!=null){
                journalRecord.setGpsLat(gps.getDouble("lat"));
                journalRecord.setGpsLon(gps.getDouble("lon"));
            }
        }

        return journalRecord;
    }

    /**
     * Queued on the JavaFX thread, the task marks the first column descending and adds it to the
     * sort order only when no sort order exists, so a sort the user picked survives later loads. A
     * table with no columns throws IndexOutOfBoundsException inside the queued task.
     */
    public static void setupSortType(TableView<EventRow> tableView) {
        Platform.runLater(() -> {
            TableColumn timeColumn = (TableColumn) tableView.getColumns().get(0);
            if (tableView.getSortOrder().isEmpty()) {
                timeColumn.setSortType(TableColumn.SortType.DESCENDING);
                tableView.getSortOrder().add(timeColumn);
            }
        });
    }
}
