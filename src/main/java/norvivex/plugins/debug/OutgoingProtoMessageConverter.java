/*
 * Turns an outgoing protobuf message builder, picked by its MessageType, into readable multi-line
 * text for debug output. The single convert method switches on the type and, for the detailed
 * cases, casts the builder to the matching NorvivexProto builder class. It then appends a "Label
 * value" line for each listed field, writing "no data" where the field is unset. The other types
 * yield only a fixed label, usually followed by "(content not printed out)", and their builder is
 * never read. The class has no fields, so the output depends only on the two arguments.
 */
package norvivex.plugins.debug;

import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import norvivex.service.MessageType;

public class OutgoingProtoMessageConverter {

    /**
     * Callers must pass a builder whose runtime class matches messageType for every detailed case;
     * otherwise the cast throws ClassCastException. A null messageType makes the enum switch throw
     * NullPointerException. A null builder gets through the cast but fails on the first has-call,
     * while the label-only cases never touch the builder and accept null.
     */
    public String convert(MessageType messageType, MessageLite.Builder builder){
        // Each case grows this string by concatenation. Lines are joined with "\n", and the last
        // field line of a case has no trailing newline, except after a config loop, where every
        // entry ends with "\n".
        String result = "";
        switch (messageType){
            case Version:
                // The cast is the only type check. Passing, say, an Authenticate builder with
                // messageType Version fails here rather than printing wrong fields.
                NorvivexProto.Version.Builder version = (NorvivexProto.Version.Builder)builder;
                result += "Version\n";
                // Every field line checks hasX before calling getX, because an unset field's
                // getter returns its default, such as 0, false or an empty string. Without the
                // check, an unset field would look like a real zero. For example, a Version
                // builder with only Os set to "abc" prints "Version\nOs abc\nOs version no
                // data\nRelease no data\nVersion no data".
                result += "Os " + (version.hasOs() ? version.getOs() : "no data") + "\n";
                result += "Os version " + (version.hasOsVersion() ? version.getOsVersion() : "no data") + "\n";
                result += "Release " + (version.hasRelease() ? version.getRelease() : "no data") + "\n";
                // This last line of the case has no "\n", so the returned text does not end with a
                // newline.
                result += "Version " + (version.hasVersion() ? version.getVersion() : "no data") ;
                break;
            case UDPTunnel:
                // UDPTunnel yields a fixed label, and its builder is neither cast nor read.
                result += "UDP message";
                break;
            case Authenticate:
                NorvivexProto.Authenticate.Builder authenticate = (NorvivexProto.Authenticate.Builder)builder;
                result += "Authenticate\n";
                result += "Username " + (authenticate.hasUsername() ? authenticate.getUsername() : "no data") + "\n";
                // The password itself is never written to the debug output
                result += "Password " + (authenticate.hasPassword() ? "***" : "no data") + "\n";
                result += "DeviceId " + (authenticate.hasDeviceId() ? authenticate.getDeviceId() : "no data") + "\n";
                // Boolean fields go through string concatenation, so they print as "true" or
                // "false".
                result += "Reconnect " + (authenticate.hasReconnect() ? authenticate.getReconnect() : "no data") ;
                break;
            case Reject:
                NorvivexProto.Reject.Builder reject = (NorvivexProto.Reject.Builder)builder;
                result += "Reject\n";
                result += "Reason " + (reject.hasReason() ? reject.getReason() : "no data") + "\n";
                // Enum-typed fields are printed by getNumber(), giving the numeric wire value
                // rather than the constant name. A constant whose number is 3 prints "Type 3".
                result += "Type " + (reject.hasType() ? reject.getType().getNumber() : "no data");
                break;
            case Ping:
                result += "Ping";
                break;
            case ServerSync:
                NorvivexProto.ServerSync.Builder serverSync = (NorvivexProto.ServerSync.Builder)builder;
                result += "ServerSync\n";
                result += "WelcomeText " + (serverSync.hasWelcomeText() ? serverSync.getWelcomeText() : "no data") + "\n";
                // As with Reject's Type, CallSurvived prints its enum number, not its name.
                result += "CallSurvived " + (serverSync.hasCallSurvived() ? serverSync.getCallSurvived().getNumber() : "no data") + "\n";
                result += "MaxBandwidth " + (serverSync.hasMaxBandwidth() ? serverSync.getMaxBandwidth() : "no data") + "\n";
                result += "Permissions " + (serverSync.hasPermissions() ? serverSync.getPermissions() : "no data") + "\n";
                result += "Session " + (serverSync.hasSession() ? serverSync.getSession() : "no data");
                break;
            case ChannelRemove:
                NorvivexProto.ChannelRemove.Builder channelRemove = (NorvivexProto.ChannelRemove.Builder)builder;
                result += "ChannelRemove\n";
                // This single line is the whole body for ChannelRemove, so the text is just the
                // header and the id.
                result += "ChannelId " + (channelRemove.hasChannelId() ? channelRemove.getChannelId() : "no data");
                break;
            case ChannelState:
                NorvivexProto.ChannelState.Builder channelState = (NorvivexProto.ChannelState.Builder)builder;
                result += "ChannelState\n";
                result += "ChannelId " + (channelState.hasChannelId() ? channelState.getChannelId(): "no data") + "\n";
                result += "Name " + (channelState.hasName() ? channelState.getName() : "no data") + "\n";
                result += "Description " + (channelState.hasDescription() ? channelState.getDescription() : "no data") + "\n";
                result += "Parent " + (channelState.hasParent() ? channelState.getParent() : "no data") + "\n";
                result += "Position " + (channelState.hasPosition() ? channelState.getPosition() : "no data") + "\n";
                result += "Temporary " + (channelState.hasTemporary() ? channelState.getTemporary() : "no data") + "\n";
                // The previous line already ends with "\n", so the leading "\n" here leaves one
                // blank line before the "Config:" header.
                result += "\nConfig:\n";
                // The config entries are printed in list order. If the list is empty, the text
                // ends right after "Config:\n".
                for (NorvivexProto.KeyValue keyValue: channelState.getConfigList()){
                    // An entry with no key set is skipped entirely and adds no line to the output.
                    if (!keyValue.hasKey()){
                        continue;
                    }
                    // An entry with a key but no value still gets a line, with "no data" in place
                    // of the value. Key "k" with value "v" prints "Key: k. Value: v".
                    if (keyValue.hasValue()){
                        result += "Key: " + keyValue.getKey() + ". Value: " + keyValue.getValue() + "\n";
                    }
                    else{
                        result += "Key: " + keyValue.getKey() + ". Value: no data\n";
                    }
                }
                break;
            case UserRemove:
                NorvivexProto.UserRemove.Builder userRemove = (NorvivexProto.UserRemove.Builder)builder;
                result += "UserRemove\n";
                result += "UserId " + (userRemove.hasUserId() ? userRemove.getUserId() : "no data") + "\n";
                result += "Actor " + (userRemove.hasActor() ? userRemove.getActor() : "no data") + "\n";
                result += "Ban " + (userRemove.hasBan() ? userRemove.getBan() : "no data") + "\n";
                result += "Reason " + (userRemove.hasReason() ? userRemove.getReason() : "no data") + "\n";
                result += "Session " + (userRemove.hasSession() ? userRemove.getSession() : "no data");
                break;
            case UserState:
                NorvivexProto.UserState.Builder userState = (NorvivexProto.UserState.Builder)builder;
                result += "UserState\n";
                // UserState follows the same has/get pattern for each of its listed scalar fields,
                // one line each, in the order written here.
                result += "UserId " + (userState.hasUserId() ? userState.getUserId() : "no data") + "\n";
                result += "Actor " + (userState.hasActor() ? userState.getActor() : "no data") + "\n";
                result += "AllowIndividualCalls " + (userState.hasAllowIndividualCalls() ? userState.getAllowIndividualCalls() : "no data") + "\n";
                result += "AllowMap " + (userState.hasAllowMap() ? userState.getAllowMap() : "no data") + "\n";
                result += "AllowOfs " + (userState.hasAllowOfs() ? userState.getAllowOfs() : "no data") + "\n";
                result += "Bitrate " + (userState.hasBitrate() ? userState.getBitrate() : "no data") + "\n";
                result += "ChannelId " + (userState.hasChannelId() ? userState.getChannelId() : "no data") + "\n";
                result += "Comment " + (userState.hasComment() ? userState.getComment() : "no data") + "\n";
                result += "Complexity " + (userState.hasComplexity() ? userState.getComplexity() : "no data") + "\n";
                result += "Deaf " + (userState.hasDeaf() ? userState.getDeaf() : "no data") + "\n";
                result += "hasFEC " + (userState.hasFEC() ? userState.getFEC() : "no data") + "\n";
                // GeoPoint is a nested message and is rendered by its toString, so its layout
                // comes from the generated message class rather than from this method.
                result += "GeoPoint " + (userState.hasGeoPoint() ? userState.getGeoPoint().toString() : "no data") + "\n";
                result += "IsChannel " + (userState.hasIsChannel() ? userState.getIsChannel() : "no data") + "\n";
                result += "LastOnline " + (userState.hasLastOnline() ? userState.getLastOnline() : "no data") + "\n";
                result += "MaxListLen " + (userState.hasMaxListLen() ? userState.getMaxListLen() : "no data") + "\n";
                result += "Mute " + (userState.hasMute() ? userState.getMute() : "no data") + "\n";
                result += "Name " + (userState.hasName() ? userState.getName() : "no data") + "\n";
                result += "NameAlias " + (userState.hasNameAlias() ? userState.getNameAlias() : "no data") + "\n";
                result += "PacketLossPerc " + (userState.hasPacketLossPerc() ? userState.getPacketLossPerc() : "no data") + "\n";
                result += "PluginIdentity " + (userState.hasPluginIdentity() ? userState.getPluginIdentity() : "no data") + "\n";
                result += "Priority " + (userState.hasPriority() ? userState.getPriority() : "no data") + "\n";
                result += "PrioritySpeaker " + (userState.hasPrioritySpeaker() ? userState.getPrioritySpeaker() : "no data") + "\n";
                result += "Recording " + (userState.hasRecording() ? userState.getRecording() : "no data") + "\n";
                result += "SelfDeaf " + (userState.hasSelfDeaf() ? userState.getSelfDeaf() : "no data") + "\n";
                result += "SelfMute " + (userState.hasSelfMute() ? userState.getSelfMute() : "no data") + "\n";
                result += "Complexity " + (userState.hasComplexity() ? userState.getComplexity() : "no data") + "\n";
                result += "Session " + (userState.hasSession() ? userState.getSession() : "no data") + "\n";
                result += "ShareLocation " + (userState.hasShareLocation() ? userState.getShareLocation() : "no data") + "\n";
                result += "Suppress " + (userState.hasSuppress() ? userState.getSuppress() : "no data") + "\n";
                result += "VBR " + (userState.hasVBR() ? userState.getVBR() : "no data") + "\n";
                // Unlike ChannelState and ServerRecord, no "Config:" header or blank line comes
                // first, so config entries follow straight after the VBR line. Keyless entries are
                // skipped, as they are there.
                for (NorvivexProto.KeyValue keyValue: userState.getConfigList()){
                    if (!keyValue.hasKey()){
                        continue;
                    }
                    if (keyValue.hasValue()){
                        result += "Key: " + keyValue.getKey() + ". Value: " + keyValue.getValue() + "\n";
                    }
                    else{
                        result += "Key: " + keyValue.getKey() + ". Value: no data\n";
                    }
                }
                break;
            case BanList:
                // From here, many types print only their name and a note. The builder is not cast,
                // so any builder, or null, is accepted for these cases.
                result += "BanList (content not printed out)";
                break;
            case TextMessage:
                result += "TextMessage (content not printed out)";
                break;
            case PermissionDenied:
                result += "PermissionDenied (content not printed out)";
                break;
            case ACL:
                result += "ACL (content not printed out)";
                break;
            case QueryUsers:
                result += "QueryUsers (content not printed out)";
                break;
            case CryptSetup:
                result += "CryptSetup (content not printed out)";
                break;
            case ContextActionModify:
                result += "ContextActionModify (content not printed out)";
                break;
            case ContextAction:
                result += "ContextAction (content not printed out)";
                break;
            case UserList:
                result += "UserList (content not printed out)";
                break;
            case VoiceTarget:
                result += "VoiceTarget (content not printed out)";
                break;
            case PermissionQuery:
                result += "PermissionQuery (content not printed out)";
                break;
            case CodecVersion:
                result += "CodecVersion (content not printed out)";
                break;
            case UserStats:
                result += "UserStats (content not printed out)";
                break;
            case RequestBlob:
                result += "RequestBlob (content not printed out)";
                break;
            case ServerConfig:
                result += "ServerConfig (content not printed out)";
                break;
            case SuggestConfig:
                result += "SuggestConfig (content not printed out)";
                break;
            case CallReq:
                // As in the other detailed cases, a builder of another class makes this cast throw
                // ClassCastException.
                NorvivexProto.CallReq.Builder callReq = (NorvivexProto.CallReq.Builder)builder;
                result += "CallReq\n";
                result += "UserId " + (callReq.hasUserId() ? callReq.getUserId() : "no data") + "\n";
                result += "CalledSession " + (callReq.hasCalledSession() ? callReq.getCalledSession() : "no data") + "\n";
                result += "CallingSession " + (callReq.hasCallingSession() ? callReq.getCallingSession() : "no data") + "\n";
                // DirectThrough is the last line of the case and carries no trailing newline.
                result += "DirectThrough " + (callReq.hasDirectThrough() ? callReq.getDirectThrough() : "no data");
                break;
            case CallRes:
                NorvivexProto.CallRes.Builder callRes = (NorvivexProto.CallRes.Builder)builder;
                result += "CallRes\n";
                // Result is an enum and is printed as its number, the same way as Reject's Type.
                result += "Result " + (callRes.hasResult() ? callRes.getResult().getNumber() : "no data");
                break;
            case CallEnd:
                // CallEnd has no fields shown, only the bare label with no note.
                result += "CallEnd";
                break;
            case PttRequest:
                NorvivexProto.PttRequest.Builder pttRequest = (NorvivexProto.PttRequest.Builder)builder;
                result += "PttRequest\n";
                result += "ChannelId " + (pttRequest.hasChannelId() ? pttRequest.getChannelId() : "no data") + "\n";
                result += "Start " + (pttRequest.hasStart() ? pttRequest.getStart() : "no data") + "\n";
                // The PTT request type is printed by its enum number.
                result += "Type " + (pttRequest.hasType() ? pttRequest.getType().getNumber() : "no data");
                break;
            case PttUpdate:
                NorvivexProto.PttUpdate.Builder pttUpdate = (NorvivexProto.PttUpdate.Builder)builder;
                result += "PttUpdate\n";
                result += "ChannelId " + (pttUpdate.hasChannelId() ? pttUpdate.getChannelId() : "no data") + "\n";
                result += "GrantedSession " + (pttUpdate.hasGrantedSession() ? pttUpdate.getGrantedSession() : "no data") + "\n";
                // GrantedInfo is appended as-is with no trailing newline and closes the PttUpdate
                // text.
                result += "GrantedInfo " + (pttUpdate.hasGrantedInfo() ? pttUpdate.getGrantedInfo() : "no data");
                break;
            case StatusTable:
                result += "StatusTable (content not printed out)";
                break;
            case TAMessageReq:
                result += "TAMessageReq (content not printed out)";
                break;
            case TAMessage:
                result += "TAMessage (content not printed out)";
                break;
            case TAMessageList:
                result += "TAMessageList (content not printed out)";
                break;
            case OFSRequest:
                result += "OFSRequest (content not printed out)";
                break;
            case OFSStatus:
                result += "OFSStatus (content not printed out)";
                break;
            case OFSNewOrder:
                result += "OFSNewOrder (content not printed out)";
                break;
            case OFS:
                result += "OFS (content not printed out)";
                break;
            case OfsAction:
                result += "OfsAction (content not printed out)";
                break;
            case RemoteRecording:
                result += "RemoteRecording (content not printed out)";
                break;
            case Notification:
                result += "Notification (content not printed out)";
                break;
            case ServerRange:
                result += "ServerRange (content not printed out)";
                break;
            case ServerList:
                result += "ServerList (content not printed out)";
                break;
            case ServerState:
                result += "ServerState (content not printed out)";
                break;
            case ServerRecord:
                // ServerRecord is the third case with a config list. It uses the same
                // cast-then-print pattern, with a blank line before its "Config:" header.
                NorvivexProto.ServerRecord.Builder serverRecord = (NorvivexProto.ServerRecord.Builder)builder;
                result += "ServerRecord\n";
                result += "Id " + (serverRecord.hasId() ? serverRecord.getId() : "no data") + "\n";
                result += "Port " + (serverRecord.hasPort() ? serverRecord.getPort() : "no data") + "\n";
                result += "NameAlias " + (serverRecord.hasNameAlias() ? serverRecord.getNameAlias() : "no data") + "\n";
                result += "Running " + (serverRecord.hasRunning() ? serverRecord.getRunning() : "no data") + "\n";
                result += "OnlineUsers " + (serverRecord.hasOnlineUsers() ? serverRecord.getOnlineUsers() : "no data") + "\n";
                // As in ChannelState, the "\n" after OnlineUsers plus this leading "\n" gives one
                // blank line before the header.
                result += "\nConfig:\n";
                for (NorvivexProto.KeyValue keyValue: serverRecord.getConfigList()){
                    // Entries without a key are skipped here too, so the number of config lines
                    // can be lower than the list size.
                    if (!keyValue.hasKey()){
                        continue;
                    }
                    if (keyValue.hasValue()){
                        result += "Key: " + keyValue.getKey() + ". Value: " + keyValue.getValue() + "\n";
                    }
                    else{
                        result += "Key: " + keyValue.getKey() + ". Value: no data\n";
                    }
                }
                break;
            case GpsHistory:
                result += "GpsHistory (content not printed out)";
                break;
            // DUMMY is handled like the other label-only types.
            case DUMMY:
                result += "DUMMY (content not printed out)";
                break;
            // Only MessageType constants without a case of their own reach this branch. It uses
            // the constant's ordinal, its zero-based declaration position, so a constant declared
            // 41st prints "Unknown message type 40". That number shifts if constants in
            // MessageType are reordered.
            default:
                // The text is assigned with "=" rather than appended, so it fully replaces result,
                // which is still empty at this point.
                result = String.format("Unknown message type %d", messageType.ordinal());
                break;
        }
        // The text is returned in one piece. This method does no logging or output of its own.
        return result;
    }
}
