/*
 * Represents an emergency call read from a server JSON object and exposes its parts through plain
 * getters and setters. The static fromJson builds the object in one pass. It takes the id, server
 * and channel, then finds the sender either in a "sender" object or in the first entry of
 * "listeners_changes". It then parses the begin and end timestamps and fills the call-id,
 * message-id and GPS lists only when their keys exist. Two private helpers turn those JSON arrays
 * into lists, the GPS one through CreateGpsPosition.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.operations.CreateGpsPosition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getId and setId override the Call accessors and read and write this class's own id field.
 */
public class EmergencyCall extends Call {
    private int id;
    private int serverId;
    private int channelId;
    private String channelName;
    private int senderId;
    private String senderName;
    private String senderAlias;
    private Date beginDate;
    private Date endDate;
    /**
     * These three lists stay null unless fromJson finds the "calls", "messages" or "gps" key, so
     * readers must check for null as well as for an empty list.
     */
    private List<Integer> callListIds;
    private List<Integer> messageListIds;
    private List<GpsPosition> gpsPositions;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAlias() {
        return senderAlias;
    }

    public void setSenderAlias(String senderAlias) {
        this.senderAlias = senderAlias;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Integer> getCallListIds() {
        return callListIds;
    }

    public void setCallListIds(List<Integer> callListIds) {
        this.callListIds = callListIds;
    }

    public List<Integer> getMessageListIds() {
        return messageListIds;
    }

    public void setMessageListIds(List<Integer> messageListIds) {
        this.messageListIds = messageListIds;
    }

    public List<GpsPosition> getGpsPositions() {
        return gpsPositions;
    }

    public void setGpsPosition(List<GpsPosition> gpsPositions) {
        this.gpsPositions = gpsPositions;
    }

    /**
     * Missing required keys (server_id, a channel with id and name, begin, end) make org.json
     * throw JSONException; a timestamp or GPS entry that does not parse throws ParseException.
     */
    public static EmergencyCall fromJson(JSONObject jsonObject) throws ParseException {
        EmergencyCall result = new EmergencyCall();
        // "id" wins when present; otherwise "call_id" is read, and getInt throws if neither key
        // exists.
        if (jsonObject.has("id"))
            result.setId(jsonObject.getInt("id"));
        else
            result.setId(jsonObject.getInt("call_id"));
        result.setServerId(jsonObject.getInt("server_id"));

        JSONObject channel = jsonObject.getJSONObject("channel");
        result.setChannelId(channel.getInt("id"));
        result.setChannelName(channel.getString("name"));

        if (jsonObject.has("sender")) {
            JSONObject user = jsonObject.getJSONObject("sender");
            result.setSenderId(user.getInt("id"));
            result.setSenderName(user.getString("name"));
            // The alias is optional; without it senderAlias stays null.
            if (user.has("alias"))
                result.setSenderAlias(user.getString("alias"));
        }
        else {
            // Without a "sender" object the sender is taken to be the user of the first listener
            // change, so an empty array throws at getJSONObject(0).
            JSONArray listeners = jsonObject.getJSONArray("listeners_changes");
            JSONObject listener = listeners.getJSONObject(0);

            JSONObject user = listener.getJSONObject("user");
            result.setSenderId(user.getInt("id"));
            result.setSenderName(user.getString("name"));
            if (user.has("alias"))
                result.setSenderAlias(user.getString("alias"));
        }

        // The pattern needs three fraction digits and an ISO offset such as +03:00 or Z; a new
        // SimpleDateFormat is made for each parse because a shared instance is not thread-safe.
        result.setBeginDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("begin")));
        result.setEndDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("end")));

        if (jsonObject.has("calls")) {
            JSONArray callList = jsonObject.getJSONArray("calls");
            result.setCallListIds(parseIntegerArray(callList));
        }
        if (jsonObject.has("messages")) {
            JSONArray messageList = jsonObject.getJSONArray("messages");
            result.setMessageListIds(parseIntegerArray(messageList));
        }
        if (jsonObject.has("gps")) {
            JSONArray gpsPositionList = jsonObject.getJSONArray("gps");
            result.setGpsPosition(parseGpsPositions(gpsPositionList));
        }

        return result;
    }

    /**
     * Reads each element with getInt, so an empty array yields an empty list and a non-numeric
     * element throws.
     */
    private static List<Integer> parseIntegerArray(JSONArray integerArray) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < integerArray.length(); i++) {
            result.add(integerArray.getInt(i));
        }

        return result;
    }

    private static List<GpsPosition> parseGpsPositions(JSONArray gpsPositionArray) throws ParseException {
        List<GpsPosition> result = new ArrayList<>();
        // One CreateGpsPosition is reused for every entry; each entry is turned back into a JSON
        // string because createGpsData takes text, and a ParseException from any entry stops the
        // whole parse.
        CreateGpsPosition operation = new CreateGpsPosition();
        for (int i = 0; i < gpsPositionArray.length(); i++) {
            result.add(operation.createGpsData(gpsPositionArray.getJSONObject(i).toString()));
        }

        return result;
    }
}
