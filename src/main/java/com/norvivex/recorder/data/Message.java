/*
 * Holds one chat message sent to a user or a channel, with optional attached-file details, and
 * builds it from server JSON. fromJson reads the sender, then the receiver from "user" or else
 * "channel", then the server id, type and priority. The text is handled by priority: EMERGENCY
 * sets the EmergencySOS subtype and keeps the text as sent, while EVENT has its text split by
 * MessageHelper into a subtype and a body. Missing names and aliases become "-", and a sent date
 * that fails to parse is logged and left null.
 */
package com.norvivex.recorder.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Message {
  private static final Logger LOGGER = Logger.getLogger(Message.class.getName());

  /** Unique ID */
  private int id;

  private int senderId;
  private String senderName;
  private String senderAlias;
  private int receiverId;
  private String receiverName;
  private String receiverAlias;

  private int serverId;
  private Date date;
  private String text;
  private MessageType messageType;
  private PriorityLevel priorityLevel;
  /**
   * Stays Default unless fromJson sees EMERGENCY or EVENT priority.
   */
  private MessageSubtype subtype = MessageSubtype.Default;

  /**
   * These fields are set only when the JSON has a "file" object.
   */
  private String fileName;
  private String fileHash;
  private boolean fileDeleted;


  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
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

  public Date getDate() {
    return date;
  }

  public void setDate(Date sentDate) {
    this.date = sentDate;
  }

  public int getServerId() {
    return serverId;
  }

  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public MessageType getMessageType() {
    return messageType;
  }

  public void setMessageType(MessageType messageType) {
    this.messageType = messageType;
  }

  public PriorityLevel getPriorityLevel() {
    return priorityLevel;
  }

  public void setPriorityLevel(PriorityLevel priorityLevel) {
    this.priorityLevel = priorityLevel;
  }

  public MessageSubtype getSubtype() {
    return subtype;
  }

  public void setSubtype(MessageSubtype subtype) {
    this.subtype = subtype;
  }

  public int getReceiverId() {
    return receiverId;
  }

  public void setReceiverId(int receiverId) {
    this.receiverId = receiverId;
  }

  public String getReceiverName() {
    return receiverName;
  }

  public void setReceiverName(String receiverName) {
    this.receiverName = receiverName;
  }

  public String getReceiverAlias() {
    return receiverAlias;
  }

  public void setReceiverAlias(String receiverAlias) {
    this.receiverAlias = receiverAlias;
  }

  /**
   * Both EMERGENCY and EVENT priorities count as emergency here, although only EMERGENCY sets the
   * SOS subtype.
   */
  public boolean isEmergency(){
    return priorityLevel == PriorityLevel.EMERGENCY || priorityLevel == PriorityLevel.EVENT;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFileHash() {
    return fileHash;
  }

  public void setFileHash(String fileHash) {
    this.fileHash = fileHash;
  }

  public boolean isFileDeleted() {
    return fileDeleted;
  }

  public void setFileDeleted(boolean fileDeleted) {
    this.fileDeleted = fileDeleted;
  }

  public static Message fromJson(JSONObject messageObject) {
    JSONObject sender = messageObject.getJSONObject("sender");
    int senderId = sender.getInt("id");
    // Missing names and aliases become "-", whereas EmergencyCall leaves a missing alias null.
    String senderName = sender.has("name") ? sender.getString("name") : "-";
    String senderAlias = sender.has("alias") ? sender.getString("alias") : "-";

    Message message = new Message();
    // The id key here is "message_id"; getInt throws JSONException if it is absent.
    message.setId(messageObject.getInt("message_id"));
    message.setSenderId(senderId);
    message.setSenderName(senderName);
    message.setSenderAlias(senderAlias);

    // _____ message sent to user or group
    if (messageObject.has("user")) {
      //message sent to user
      JSONObject receiver = messageObject.getJSONObject("user");
      int receiverId = receiver.getInt("id");
      String receiverName = receiver.has("name") ? receiver.getString("name") : "-";
      String receiverAlias = receiver.has("alias") ? receiver.getString("alias") : "-";
      message.setReceiverId(receiverId);
      message.setReceiverName(receiverName);
      message.setReceiverAlias(receiverAlias);
    }
    else {
      // message sent to group
      message.setReceiverId(messageObject.getJSONObject("channel").getInt("id"));
      // For a channel the receiver id and name come from the channel object, and the alias is
      // always "-".
      message.setReceiverName(messageObject.getJSONObject("channel").has("name") ? messageObject.getJSONObject("channel").getString("name") : "-");
      message.setReceiverAlias("-");
    }
    message.setServerId(messageObject.getInt("server_id"));
    message.setMessageType(MessageType.fromId(messageObject.getInt("type")));
    message.setPriorityLevel(PriorityLevel.getById(messageObject.getInt("priority")));

    // Missing text becomes an empty string, which parseMessageText turns into an empty body and
    // the Default subtype.
    String text = messageObject.has("text") ? messageObject.getString("text") : "";
    // This check and the next are separate: EMERGENCY sets the SOS subtype and then takes the else
    // branch below, so its text is kept unchanged.
    if (message.getPriorityLevel() == PriorityLevel.EMERGENCY) {
      // convert emergency messages
      message.setSubtype(MessageSubtype.EmergencySOS);
    }
    if (message.getPriorityLevel() == PriorityLevel.EVENT) {
      // The first four characters become the subtype and everything from index 6 the body, e.g.
      // "ABCD: hello" gives subtype "ABCD" and text "hello".
      Map<String, String> info = MessageHelper.parseMessageText(text);
      message.setText(info.get("text"));
      message.setSubtype(MessageSubtype.getByValue(info.get("subtype")));
    }
    else {
      message.setText(text);
    }

    try {
      // Unlike EmergencyCall this pattern has no fraction digits; only ParseException is caught,
      // so a missing "sent_date" still throws JSONException.
      message.setDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(messageObject.getString("sent_date")));
    }
    catch (ParseException e) {
      // The message is still returned, with a null date.
      LOGGER.severe(String.format("Failed to parse date from data received from server. %s", e.getMessage()));
    }
    if (messageObject.has("file")) {
      JSONObject fileObject = messageObject.getJSONObject("file");
      message.setFileName(fileObject.has("name") ? fileObject.getString("name") : null);
      message.setFileHash(fileObject.has("hash") ? fileObject.getString("hash") : null);
      // Marked deleted only when "canceled" is present and true.
      message.setFileDeleted(fileObject.has("canceled") && fileObject.getBoolean("canceled"));
    }
    return message;
  }

}
