/*
 * Builds the metadata for a new recorded sample from the id of the user whose voice arrived. It
 * returns null when no user is logged in, or when the sender is unknown or not in a channel.
 * Otherwise the info targets the sender's channel, with both user ids null, a type chosen by
 * whether the channel is temporary, the current time as start, and an empty session list.
 * `buildName` then turns the start time plus the channel or user names into a file-safe name.
 */
package norvivex.plugins.record.audio.info;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;

public class AudioSampleInfoBuilder
{
    public AudioSampleInfoBuilder()
    {
        // do nothing
    }

    public AudioSampleInfo build(Integer fromUserId)
    {
        Integer toUserId = null;
        Integer toChannelId = null;
        AudioSampleType recordType;
        User currentUser;
        User participant = null;
        User individualCallParticipant = null;
        Channel voiceChanel;

        currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

        // With no logged-in current user, no sample is recorded.
        if (currentUser == null)
        {
            return null;
        }

        participant = Globals.SERVICE.getUserManager().getUser(fromUserId);
        voiceChanel = participant != null ? participant.getChannel() : null;
        // the sample is attributed to the channel only, not to the sender
        fromUserId = null;

        // Covers both an unknown sender and a sender who is not in any channel.
        if (voiceChanel == null)
        {
            return null;
        }

        toChannelId = voiceChanel.getId();
        // Temporary channels are recorded as temporary group calls; every other channel counts as
        // a static group call.
        if (voiceChanel.isTemporary())
        {
            recordType = AudioSampleType.TEMPORARY_GROUP_CALL_VOICE;
        }
        else
        {
            recordType = AudioSampleType.STATIC_GROUP_CALL_VOICE;
        }

        AudioSampleInfo audioSampleInfo = new AudioSampleInfo();
        audioSampleInfo.setFromUserId(fromUserId);
        audioSampleInfo.setToUserId(toUserId);
        audioSampleInfo.setToChannelId(toChannelId);
        audioSampleInfo.setType(recordType);
        // The start time has to be set before `buildName` runs, because the name is formatted from
        // it.
        audioSampleInfo.setStartTimestamp(System.currentTimeMillis());
        audioSampleInfo.setAudioSampleUserSessions(new ArrayList<>());
        String audioSampleName = buildName(audioSampleInfo);
        audioSampleInfo.setName(audioSampleName);
        return audioSampleInfo;
    }

    private String buildName(AudioSampleInfo audioSampleInfo)
    {
        String name;
        // `kk` is the hour of day from 1 to 24, so midnight prints as 24. A new formatter is
        // created on each call because `SimpleDateFormat` is not thread-safe.
        name = new SimpleDateFormat("kk-mm-ss.SSS-dd-MM-yyyy").format(new Date(audioSampleInfo.getStartTimestamp()));
        if (audioSampleInfo.getToChannelId() != null)
        {
            Channel voiceChanel = Globals.SERVICE.getChannalManager().getChannel(audioSampleInfo.getToChannelId());
            // `defaultString` turns a null channel name into an empty string, so the name then
            // ends in a bare hyphen.
            name = voiceChanel != null ? String.format("%s-%s", name, StringUtils.defaultString(voiceChanel.getName())) : name;
        }
        else if (audioSampleInfo.getFromUserId() != null && audioSampleInfo.getToUserId() != null)
        {
            User fromUser = Globals.SERVICE.getUserManager().getUser(audioSampleInfo.getFromUserId());
            User toUser = Globals.SERVICE.getUserManager().getUser(audioSampleInfo.getToUserId());
            name = fromUser != null && toUser != null ? String.format("%s-%s-%s", name, StringUtils.defaultString(fromUser.getName()), StringUtils.defaultString(toUser.getName())) : name;
        }
        // Every character other than a letter, digit, dot or hyphen becomes an underscore, so a
        // channel named "Team A/1" ends the name with "Team_A_1".
        return name.replaceAll("[^a-zA-Z0-9.-]", "_");
    }
}
