/*
 * Holds one group call recording and lets later records of the same call be merged into it. The
 * group name prefix decides whether it counts as a PTV, group video or group audio call. The
 * caller name and id come from the first PTT session, else from the first listener. The first
 * putNextRecord call turns the object into a collection by saving a clone of its current state as
 * the first entry of includeList. Each appended record then extends the end date, duration and PTT
 * sessions of this object.
 */
package com.norvivex.recorder.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupCall extends Call implements Serializable{
    public static final String IVC_PREFIX = "video call #";
    public static final String PTV_PREFIX = "ptv call #";

    /**
     * The PTV prefix is checked first; a null name or one with neither prefix counts as an audio
     * call.
     */
    @Override
    public TYPE getType() {
        if(groupName != null && groupName.startsWith(PTV_PREFIX))
            return TYPE.PTV_CALL;

        if(groupName != null && groupName.startsWith(IVC_PREFIX))
            return TYPE.GROUP_VIDEO_CALL;

        return TYPE.GROUP_AUDIO_CALL;
    }

    public boolean isVideoAction(){
        return getType() == TYPE.GROUP_VIDEO_CALL || getType() == TYPE.PTV_CALL;
    }

    private int serverId;
    private int groupId;
    private String groupName;
    private Date beginDate;
    private Date endDate;
    private Long duration;
    private boolean isEmergency;
    private ArrayList<PTTSession> pttSessions;
    private ArrayList<PTTSession> listeners;
    /**
     * Stays null until the first putNextRecord, which is what isCollection tests.
     */
    private ArrayList<GroupCall> includeList = null; //используется при сборке

    public GroupCall(){
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public boolean isEmergency() {
        return isEmergency;
    }

    public void setIsEmergency(boolean emergency) {
        isEmergency = emergency;
    }

    public List<PTTSession> getPttSessions() {
        return pttSessions;
    }

    public void setPttSessions(ArrayList<PTTSession> pttSessions) {
        this.pttSessions = pttSessions;
    }

    public ArrayList<PTTSession> getListeners() {
        return listeners;
    }

    public void setListeners(ArrayList<PTTSession> listeners) {
        this.listeners = listeners;
    }

    public String getCallerName(){
        if (getPttSessions() != null && getPttSessions().size() > 0)
            return getPttSessions().get(0).getUserName();
        if (getListeners() != null && getListeners().size() > 0)
            return getListeners().get(0).getUserName();

        // With no sessions and no listeners the group name stands in for the caller, and it may be
        // null.
        return getGroupName();
    }

    public int getCallerId(){
        if (getPttSessions() != null && getPttSessions().size() > 0)
            return getPttSessions().get(0).getUserId();
        if (getListeners() != null && getListeners().size() > 0)
            return getListeners().get(0).getUserId();

        return 0;
    }

    public List<GroupCall> getIncludeList() { return includeList; }

    /**
     * Используется при создании объединения (последующие участники по времени)
     */
    @Override
    public GroupCall clone(){
        // Builds a new object instead of calling super.clone; pttSessions gets its own list so
        // later merges into this object leave the copy alone, while listeners is the same list
        // object in both.
        GroupCall result = new GroupCall();
        result.setId(this.getId());

        // A clone is never a collection, so it cannot carry nested merges of its own.
        result.includeList = null;
        result.beginDate = this.beginDate;
        result.endDate = this.endDate;
        result.duration = this.duration;
        result.groupName = this.groupName;
        result.groupId = this.groupId;
        result.pttSessions = this.pttSessions != null ? new ArrayList<>(this.pttSessions) : null;
        result.listeners = this.listeners;
        result.serverId = this.serverId;
        result.isEmergency = this.isEmergency;

        return result;
    }

    public void putNextRecord(GroupCall nextRecord){
        if (includeList == null){
            // The clone is taken before the next record is added, so includeList's first entry
            // keeps the state from before any merge.
            GroupCall clone = this.clone();
            includeList = new ArrayList<>();
            includeList.add(clone);
        }

        includeList.add(nextRecord);

        // Duration runs from this record's begin to the next record's end in milliseconds, so gaps
        // between records count, e.g. begin 0 and next end 90000 give 90000; both dates must be
        // non-null.
        this.duration = nextRecord.endDate.getTime() - this.beginDate.getTime();
        this.endDate = nextRecord.endDate;

        // The first clone holds a copy of this list, so includeList's first entry keeps only its own
        // sessions. Listeners are not merged.
        if (this.pttSessions != null && nextRecord.getPttSessions() != null)
            this.pttSessions.addAll(nextRecord.getPttSessions());
    }

    /**
     * True after the first putNextRecord, even if only one record was appended.
     */
    public boolean isCollection(){
        return includeList != null;
    }
}
