/*
 * Wraps one of four record kinds (group call, individual call, emergency call, journal record) so
 * a list can read a date, id, caller, length, type label and file name without knowing the kind.
 * Each constructor stores one object and sets the matching TYPE tag. Every accessor switches on
 * that tag and delegates to the stored object, while the other three fields stay null. Type labels
 * come from Globals.VALUES_BUNDLE, and file names combine record fields with Utils' filename date
 * format before toFilename replaces unsafe characters.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.utils.Utils;

import java.util.Date;

public class EventRow {
    /**
     * The tag decides which of the four fields the accessors read; only that field is non-null
     * after construction.
     */
    public enum TYPE {GroupCall, IndividualCall, EmergencyCall, JournalRecord};


    private GroupCall groupCall = null;
    private IndividualCall individualCall = null;
    private EmergencyCall emergencyCall = null;
    private JournalRecord journalRecord = null;
    private TYPE type;

    public EventRow(GroupCall groupCall){
        this.type = TYPE.GroupCall;
        this.groupCall = groupCall;
    }

    public EventRow(IndividualCall individualCall){
        this.type = TYPE.IndividualCall;
        this.individualCall = individualCall;
    }

    public EventRow(EmergencyCall emergencyCall){
        this.type = TYPE.EmergencyCall;
        this.emergencyCall = emergencyCall;
    }

    public EventRow(JournalRecord journalRecord){
        this.type = TYPE.JournalRecord;
        this.journalRecord = journalRecord;
    }

    /**
     * Individual calls supply their time and journal records their creation time as the begin
     * date.
     */
    public Date getBeginDate(){
        switch (this.type){
            case GroupCall:
                return groupCall.getBeginDate();
            case IndividualCall:
                return individualCall.getTime();
            case EmergencyCall:
                return emergencyCall.getBeginDate();
            case JournalRecord:
                return journalRecord.getCreatedAt();
        }

        return null;
    }

    public int getId(){
        switch (this.type){
            case GroupCall:
                return groupCall.getId();
            case IndividualCall:
                return individualCall.getId();
            case EmergencyCall:
                return emergencyCall.getId();
            case JournalRecord:
                return journalRecord.getId();
        }

        return -1;
    }

    public String getCallerName(){
        switch (this.type){
            case GroupCall:
                return groupCall.getCallerName();
            case IndividualCall:
                return individualCall.getSenderName();
            case EmergencyCall:
                return emergencyCall.getSenderName();
            case JournalRecord:
                return journalRecord.getUserName();
        }

        return "";
    }

    /**
     * Any exception from the delegated call, such as a null stored object, is printed and turned
     * into 0; GroupCall.getCallerId also returns 0 when it has no sessions or listeners.
     */
    public int getCallerId(){
        try {
            switch (this.type) {
                case GroupCall:
                    return groupCall.getCallerId();
                case IndividualCall:
                    return individualCall.getSenderId();
                case EmergencyCall:
                    return emergencyCall.getSenderId();
                case JournalRecord:
                    return journalRecord.getUserId();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns the length of the call, or -1 for journal records.
     */
    public double getLength(){
        switch (this.type){
            case GroupCall:
                // The boxed duration is unboxed, so a null duration throws NullPointerException
                // here.
                return groupCall.getDuration().longValue();
            case IndividualCall:
                return individualCall.getLength();
            case EmergencyCall:
                // The emergency length is end minus begin in milliseconds, e.g. begin at 1000 and
                // end at 61000 gives 60000.
                return emergencyCall.getEndDate().getTime() - emergencyCall.getBeginDate().getTime();
            case JournalRecord:
                return -1.0d;
        }

        return -1.0d;
    }

    public TYPE getPureType(){
        return this.type;
    }

    /**
     * Returns a localized label; for a group call the emergency flag is checked before the name
     * prefixes, so an emergency PTV call is labeled as an emergency call.
     */
    public String getType(){
        if (this.type == TYPE.GroupCall){
            if (getGroupCall().isEmergency())
                return Globals.VALUES_BUNDLE.getString("emergency_call");

            // Appending "" turns a null name into the text "null", which matches neither prefix
            // and falls through to the group call label.
            String groupName = getGroupCall().getGroupName() + "";
            if(groupName != null && groupName.startsWith("ptv call #"))
                return Globals.VALUES_BUNDLE.getString("ptv_call");

            if(groupName != null && groupName.startsWith("video call #"))
                return Globals.VALUES_BUNDLE.getString("video_call");

            return Globals.VALUES_BUNDLE.getString("group_call");
        }else if (this.type == TYPE.IndividualCall){
            return Globals.VALUES_BUNDLE.getString("individual_call");
        }else if (this.type == TYPE.EmergencyCall){
            return Globals.VALUES_BUNDLE.getString("emergency_call");
        }
        else if(this.type  == TYPE.JournalRecord){
            // A journal record's label is its type, with the subtype in parentheses when set, e.g.
            // type "Login" and subtype "Web" give "Login (Web)".
            return journalRecord.getType() + (journalRecord.getSubtype() == null ? "" : " (" + journalRecord.getSubtype() + ")");
        }

        return type.toString();
    }

    /**
     * Change the tag only to the kind of object passed to the constructor, since the switches read
     * the field that matches the tag.
     */
    public void setType(TYPE type){
        this.type = type;
    }

    public GroupCall getGroupCall() {
        return groupCall;
    }

    public IndividualCall getIndividualCall() {
        return individualCall;
    }
    public EmergencyCall getEmergencyCall() {
        return emergencyCall;
    }

    public JournalRecord getJournalRecord() {
        return journalRecord;
    }

    /**
     * The group name is cut at the first "#", and a space just before it is dropped too, as in
     * the prefixes: "video call #7" becomes "video call". Id 12, group "Ops" gives
     * "12GOps_<date>".
     */
    public static String getGroupCallFileName(GroupCall groupCall){
        // Only one trailing space is removed, a name without "#" is kept whole, and a null name is
        // formatted as "null".
        String gn = (groupCall.getGroupName() != null && groupCall.getGroupName().indexOf("#") >= 0
                ? groupCall.getGroupName().substring(0, groupCall.getGroupName().indexOf("#")).replaceFirst(" $", "") : groupCall.getGroupName());
        return EventRow.toFilename(String.format("%dG%s_%s", groupCall.getId(), gn,
                Utils.getInitialFilenameDateFormat().format(groupCall.getBeginDate())));
    }

    //senderName_userName_date/time
    public static String getIndividualCallFileName(IndividualCall individualCall){
        // Both names and the formatted date pass through toFilename, so spaces and colons in them
        // become underscores.
        return EventRow.toFilename(String.format("%s_%s_%s", individualCall.getSenderName(), individualCall.getUserName(),
                Utils.getInitialFilenameDateFormat().format(individualCall.getTime())));
    }

    //creator fullName_date/time
    public static String getEmergencyFileName(EmergencyCall emergencyCall){
        return EventRow.toFilename(String.format("%s_%s", emergencyCall.getSenderName(),
                Utils.getInitialFilenameDateFormat().format(emergencyCall.getBeginDate())));
    }

    /**
     * Each path separator, colon, space, comma, wildcard, quote, angle bracket and pipe becomes an
     * underscore; dots and all other characters are kept, e.g. "a b:c" becomes "a_b_c".
     */
    public static String toFilename(String string){
        return string.replace(':','_').replace('\\', '_').replace('/','_').replace(' ','_')
                .replace(',', '_').replace('*', '_').replace('?', '_').replace('"', '_')
                .replace('<', '_').replace('>', '_').replace('|', '_');
    }

    public String getFileName(){
        switch (this.type){
            case GroupCall:
                return getGroupCallFileName(groupCall);
            case IndividualCall:
                return getIndividualCallFileName(individualCall);
            case EmergencyCall:
                return getEmergencyFileName(emergencyCall);
        }

        // Journal records have no name builder, so their id alone is used as the file name.
        return String.valueOf(this.getId());
    }
}
