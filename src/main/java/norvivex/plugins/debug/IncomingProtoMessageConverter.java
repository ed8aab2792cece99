/*
 * Turns a received protocol message, given as its type and raw bytes, into a multi-line text
 * summary for debugging. convert wraps convertSafely and replaces any exception with a one-line
 * message naming the type's ordinal. convertSafely picks a branch by message type. Some types are
 * parsed with the matching NorvivexProto parser, and each field is printed as a "Name value" line,
 * or "Name no data" when the field is unset. The other types only add a fixed label and never read
 * the bytes.
 */
package norvivex.plugins.debug;

import de.vontis.vontis.NorvivexProto;

import java.io.IOException;

import norvivex.service.MessageType;

public class IncomingProtoMessageConverter {

    /**
     * Catching Exception rather than IOException also covers runtime failures inside a branch. A
     * parse error on malformed bytes therefore becomes text instead of reaching the caller.
     */
    public String convert(MessageType messageType, byte data[]) {
        try {
            return this.convertSafely(messageType, data);
        } catch (Exception e) {
            // The fallback uses the ordinal, not the constant name. A null messageType makes the
            // switch throw and then makes this ordinal() call throw too, so that
            // NullPointerException escapes convert.
            return String.format("Can't parse message with type %d", messageType.ordinal());
        }
    }

    private String convertSafely(MessageType messageType, byte data[]) throws IOException {

        // Every branch appends to this string. Each label-only branch and the default leave
        // exactly one line with no trailing newline.
        String res = "";

        switch (messageType) {
            case Authenticate:
                // parseFrom fails with InvalidProtocolBufferException, an IOException, on
                // malformed bytes. Empty data parses to a message with no fields set, so every
                // line reads "no data".
                NorvivexProto.Authenticate authenticate = NorvivexProto.Authenticate.parseFrom(data);

                res += "Authenticate\n";
                // Each line pairs a has-check with its getter, so an unset field prints "no data"
                // rather than the getter's default. For example, an empty username that is set
                // prints "Username " with nothing after it.
                res += "Username " + (authenticate.hasUsername() ? authenticate.getUsername() : "no data") + "\n";
                // the password itself is never shown
                res += "Password " + (authenticate.hasPassword() ? "<hidden>" : "no data") + "\n";
                res += "DeviceId " + (authenticate.hasDeviceId() ? authenticate.getDeviceId() : "no data") + "\n";
                // The last field of a parsed branch gets no trailing "\n", matching the
                // single-line label branches.
                res += "Reconnect " + (authenticate.hasReconnect() ? authenticate.getReconnect() : "no data");
                break;
            case TextMessage:
                // Label-only branches never touch data, so malformed bytes for these types still
                // produce their label and cannot reach the error fallback.
                res += "TextMessage (content not printed out)";
                break;

            case QueryUsers:
                res += "QueryUsers (content not printed out)";
                break;

            case CryptSetup:
                res += "CryptSetup (content not printed out)";
                break;

            case ACL:
                res += "ACL (content not printed out)";
                break;

            case UserList:
                res += "UserList (content not printed out)";
                break;

            case PermissionQuery:
                res += "PermissionQuery (content not printed out)";
                break;

            case ServerConfig:
                res += "ServerConfig (content not printed out)";
                break;

            case Reject:
                // A Reject with reason "x" and no type set renders as "Reject\nReason x\nType no
                // data".
                NorvivexProto.Reject reject = NorvivexProto.Reject.parseFrom(data);

                res += "Reject\n";
                res += "Reason " + (reject.hasReason() ? reject.getReason() : "no data") + "\n";
                // The enum is printed as its numeric value through getNumber(), not its name; a
                // type whose number is 2 prints "Type 2".
                res += "Type " + (reject.hasType() ? reject.getType().getNumber() : "no data");
                break;

            case ServerSync:
                NorvivexProto.ServerSync serverSync = NorvivexProto.ServerSync.parseFrom(data);

                res += "ServerSync\n";
                // The welcome text is appended verbatim, so any line breaks inside it split that
                // field across several lines of the summary.
                res += "WelcomeText " + (serverSync.hasWelcomeText() ? serverSync.getWelcomeText() : "no data") + "\n";
                res += "CallSurvived " + (
                        serverSync.hasCallSurvived() ? serverSync.getCallSurvived().getNumber() : "no data") + "\n";
                res += "MaxBandwidth " + (serverSync.hasMaxBandwidth() ?
                        serverSync.getMaxBandwidth() : "no data") + "\n";
                res += "Permissions " + (serverSync.hasPermissions() ?
                        serverSync.getPermissions() : "no data") + "\n";
                res += "Session " + (serverSync.hasSession() ? serverSync.getSession() : "no data");
                break;

            case Ping:
                // Ping carries nothing worth showing, so only the name is added and the bytes are
                // not parsed.
                res += "Ping";
                break;

            case CodecVersion:
                res += "CodecVersion (content not printed out)";
                break;

            case UserStats:
                res += "UserStats (content not printed out)";
                break;

            case Version:
                NorvivexProto.Version version = NorvivexProto.Version.parseFrom(data);

                res += "Version\n";
                res += "Os " + (version.hasOs() ? version.getOs() : "no data") + "\n";
                res += "Os version " + (version.hasOsVersion() ? version.getOsVersion() : "no data") + "\n";
                res += "Release " + (version.hasRelease() ? version.getRelease() : "no data") + "\n";
                res += "Version " + (version.hasVersion() ? version.getVersion() : "no data");
                break;

            case UDPTunnel:
                // This label differs from the constant name, UDPTunnel, so the output does not
                // match the type name here.
                res += "UDP message";
                break;

            case RequestBlob:
                res += "RequestBlob (content not printed out)";
                break;

            case UserState:
                // UserState gets the longest dump. Every optional field is listed in a fixed
                // order, and each line ends with "\n", unlike the other parsed branches.
                NorvivexProto.UserState userState = NorvivexProto.UserState.parseFrom(data);

                res += "UserState\n";
                res += "UserId " + (userState.hasUserId() ? userState.getUserId() : "no data") + "\n";
                res += "Actor " + (userState.hasActor() ? userState.getActor() : "no data") + "\n";
                res += "AllowIndividualCalls " +
                        (userState.hasAllowIndividualCalls() ? userState.getAllowIndividualCalls() : "no data") + "\n";
                res += "AllowMap " + (userState.hasAllowMap() ? userState.getAllowMap() : "no data") + "\n";
                res += "AllowOfs " + (userState.hasAllowOfs() ? userState.getAllowOfs() : "no data") + "\n";
                res += "Bitrate " + (userState.hasBitrate() ? userState.getBitrate() : "no data") + "\n";
                res += "ChannelId " + (userState.hasChannelId() ? userState.getChannelId() : "no data") + "\n";
                res += "Comment " + (userState.hasComment() ? userState.getComment() : "no data") + "\n";
                res += "Complexity " + (userState.hasComplexity() ? userState.getComplexity() : "no data") + "\n";
                res += "Deaf " + (userState.hasDeaf() ? userState.getDeaf() : "no data") + "\n";
                res += "hasFEC " + (userState.hasFEC() ? userState.getFEC() : "no data") + "\n";
                // The nested point is printed through the message's toString(), which for protobuf
                // messages is text format and may span several lines.
                res += "GeoPoint " + (userState.hasGeoPoint() ? userState.getGeoPoint().toString() : "no data") + "\n";
                res += "IsChannel " + (userState.hasIsChannel() ? userState.getIsChannel() : "no data") + "\n";
                res += "LastOnline " + (userState.hasLastOnline() ? userState.getLastOnline() : "no data") + "\n";
                res += "MaxListLen " + (userState.hasMaxListLen() ? userState.getMaxListLen() : "no data") + "\n";
                res += "Mute " + (userState.hasMute() ? userState.getMute() : "no data") + "\n";
                res += "Name " + (userState.hasName() ? userState.getName() : "no data") + "\n";
                res += "NameAlias " + (userState.hasNameAlias() ? userState.getNameAlias() : "no data") + "\n";
                res += "PacketLossPerc " + (userState.hasPacketLossPerc() ? userState.getPacketLossPerc() : "no data") + "\n";
                res += "PluginIdentity " + (userState.hasPluginIdentity() ? userState.getPluginIdentity() : "no data") + "\n";
                res += "Priority " + (userState.hasPriority() ? userState.getPriority() : "no data") + "\n";
                res += "PrioritySpeaker " + (userState.hasPrioritySpeaker() ? userState.getPrioritySpeaker() : "no data") + "\n";
                res += "Recording " + (userState.hasRecording() ? userState.getRecording() : "no data") + "\n";
                res += "SelfDeaf " + (userState.hasSelfDeaf() ? userState.getSelfDeaf() : "no data") + "\n";
                res += "SelfMute " + (userState.hasSelfMute() ? userState.getSelfMute() : "no data") + "\n";
                res += "Complexity " + (userState.hasComplexity() ? userState.getComplexity() : "no data") + "\n";
                res += "Session " + (userState.hasSession() ? userState.getSession() : "no data") + "\n";
                res += "ShareLocation " + (userState.hasShareLocation() ? userState.getShareLocation() : "no data") + "\n";
                res += "Suppress " + (userState.hasSuppress() ? userState.getSuppress() : "no data") + "\n";
                res += "VBR " + (userState.hasVBR() ? userState.getVBR() : "no data") + "\n";
                // Config entries follow the fixed fields directly, with no "Config:" header as in
                // ChannelState and ServerRecord. An entry with key "a" and value "b" prints "Key:
                // a. Value: b".
                for (NorvivexProto.KeyValue config : userState.getConfigList()) {
                    // Entries without a key are skipped even if they carry a value. A keyed entry
                    // without a value still prints, with "Value: no data".
                    if (config.hasKey()) {
                        if (config.hasValue()) {
                            res += "Key: " + config.getKey() + ". Value: " + config.getValue() + "\n";
                        } else {
                            res += "Key: " + config.getKey() + ". Value: no data" + "\n";
                        }
                    }
                }
                break;

            case BanList:
                res += "BanList (content not printed out)";
                break;

            case ContextActionModify:
                res += "ContextActionModify (content not printed out)";
                break;

            case ContextAction:
                res += "ContextAction (content not printed out)";
                break;

            case UserRemove:
                // Like the other parsed branches, a parse failure here leaves the switch, and
                // convert returns its fallback text instead of a partial summary.
                NorvivexProto.UserRemove userRemove = NorvivexProto.UserRemove.parseFrom(data);

                res += "UserRemove\n";
                res += "UserId " + (userRemove.hasUserId() ? userRemove.getUserId() : "no data") + "\n";
                res += "Actor " + (userRemove.hasActor() ? userRemove.getActor() : "no data") + "\n";
                res += "Ban " + (userRemove.hasBan() ? userRemove.getBan() : "no data") + "\n";
                res += "Reason " + (userRemove.hasReason() ? userRemove.getReason() : "no data") + "\n";
                res += "Session " + (userRemove.hasSession() ? userRemove.getSession() : "no data");
                break;

            case ChannelState:
                NorvivexProto.ChannelState channelState = NorvivexProto.ChannelState.parseFrom(data);

                res += "ChannelState\n";
                res += "ChannelId " + (
                        channelState.hasChannelId() ? channelState.getChannelId() : "no data") + "\n";
                res += "Name " + (channelState.hasName() ? channelState.getName() : "no data") + "\n";
                res += "Description " + (
                        channelState.hasDescription() ? channelState.getDescription() : "no data") + "\n";
                res += "Parent " + (channelState.hasParent() ? channelState.getParent() : "no data") + "\n";
                res += "Position " + (channelState.hasPosition() ? channelState.getPosition() : "no data") + "\n";
                res += "Temporary " + (channelState.hasTemporary() ? channelState.getTemporary() : "no data") + "\n";
                // The blank line and "Config:" header are written even when the list is empty. A
                // ChannelState with no config therefore ends in "\n\nConfig:\n".
                res += "\n" + "Config:" + "\n";
                // Same key/value rules as the UserState loop: keyless entries are dropped and
                // missing values show "no data".
                for (NorvivexProto.KeyValue config : channelState.getConfigList()) {
                    if (config.hasKey()) {
                        if (config.hasValue()) {
                            res += "Key: " + config.getKey() + ". Value: " + config.getValue() + "\n";
                        } else {
                            res += "Key: " + config.getKey() + ". Value: no data" + "\n";
                        }
                    }
                }
                break;

            case ChannelRemove:
                NorvivexProto.ChannelRemove channelRemove = NorvivexProto.ChannelRemove.parseFrom(data);

                res += "ChannelRemove\n";
                res += "ChannelId " + (
                        channelRemove.hasChannelId() ? channelRemove.getChannelId() : "no data");
                break;

            case PermissionDenied:
                res += "PermissionDenied (content not printed out)";
                break;

            case VoiceTarget:
                res += "VoiceTarget (content not printed out)";
                break;

            case SuggestConfig:
                res += "SuggestConfig (content not printed out)";
                break;

            case CallReq:
                // CallReq shows the session fields without resolving them to names.
                NorvivexProto.CallReq callReq = NorvivexProto.CallReq.parseFrom(data);

                res += "CallReq\n";
                res += "UserId " + (callReq.hasUserId() ? callReq.getUserId() : "no data") + "\n";
                res += "CalledSession " + (callReq.hasCalledSession() ? callReq.getCalledSession() : "no data") + "\n";
                res += "CallingSession " + (
                        callReq.hasCallingSession() ? callReq.getCallingSession() : "no data") + "\n";
                res += "DirectThrough " + (callReq.hasDirectThrough() ? callReq.getDirectThrough() : "no data");
                break;

            case CallRes:
                NorvivexProto.CallRes callRes = NorvivexProto.CallRes.parseFrom(data);

                res += "CallRes\n";
                // The call result is shown only as its enum number, so reading it needs the enum
                // definition in NorvivexProto.
                res += "Result " + (callRes.hasResult() ? callRes.getResult().getNumber() : "no data");
                break;

            case CallEnd:
                // CallEnd is listed by name only; its payload is not parsed.
                res += "CallEnd";
                break;

            case PttRequest:
                NorvivexProto.PttRequest pttRequest = NorvivexProto.PttRequest.parseFrom(data);

                res += "PttRequest\n";
                res += "ChannelId " + (pttRequest.hasChannelId() ? pttRequest.getChannelId() : "no data") + "\n";
                res += "Start " + (pttRequest.hasStart() ? pttRequest.getStart() : "no data") + "\n";
                // Start is printed as the parsed value and Type as the enum's number.
                res += "Type " + (pttRequest.hasType() ? pttRequest.getType().getNumber() : "no data");
                break;

            case PttUpdate:
                NorvivexProto.PttUpdate pttUpdate = NorvivexProto.PttUpdate.parseFrom(data);

                res += "PttUpdate\n";
                res += "ChannelId " + (pttUpdate.hasChannelId() ? pttUpdate.getChannelId() : "no data") + "\n";
                res += "GrantedSession " + (
                        pttUpdate.hasGrantedSession() ? pttUpdate.getGrantedSession() : "no data") + "\n";
                // GrantedInfo is appended as returned by its getter with no formatting, as the
                // last line without a newline.
                res += "GrantedInfo " + (pttUpdate.hasGrantedInfo() ? pttUpdate.getGrantedInfo() : "no data");
                break;

            case StatusTable:
                res += "StatusTable (content not printed out)";
                break;

            case TAMessageReq:
                res += "TAMessageReq (content not printed out)";
                break;

            case TAMessage:
                res += "TAMessage (content not printed out)";
                break;

            case TAMessageList:
                res += "TAMessageList (content not printed out)";
                break;

            case OFSRequest:
                res += "OFSRequest (content not printed out)";
                break;

            case OFSStatus:
                res += "OFSStatus (content not printed out)";
                break;

            case OFSNewOrder:
                res += "OFSNewOrder (content not printed out)";
                break;

            case OFS:
                res += "OFS (content not printed out)";
                break;

            case OfsAction:
                res += "OfsAction (content not printed out)";
                break;

            case RemoteRecording:
                res += "RemoteRecording (content not printed out)";
                break;

            case Notification:
                res += "Notification (content not printed out)";
                break;

            case ServerRange:
                res += "ServerRange (content not printed out)";
                break;

            case ServerList:
                res += "ServerList (content not printed out)";
                break;

            case ServerState:
                res += "ServerState (content not printed out)";
                break;

            case ServerRecord:
                // ServerRecord combines scalar fields with a config list, laid out like
                // ChannelState, including the blank line before the header.
                NorvivexProto.ServerRecord serverRecord = NorvivexProto.ServerRecord.parseFrom(data);

                res += "ServerRecord\n";
                res += "Id " + (serverRecord.hasId() ? serverRecord.getId() : "no data") + "\n";
                res += "Port " + (serverRecord.hasPort() ? serverRecord.getPort() : "no data") + "\n";
                res += "NameAlias " + (serverRecord.hasNameAlias() ? serverRecord.getNameAlias() : "no data") + "\n";
                res += "Running " + (serverRecord.hasRunning() ? serverRecord.getRunning() : "no data") + "\n";
                res += "OnlineUsers " + (
                        serverRecord.hasOnlineUsers() ? serverRecord.getOnlineUsers() : "no data") + "\n";
                // Unlike ChannelState, the header's leading newline is inside one literal, but the
                // output is the same: an empty line, then "Config:".
                res += "\nConfig:\n";
                for (NorvivexProto.KeyValue config : serverRecord.getConfigList()) {
                    if (config.hasKey()) {
                        if (config.hasValue()) {
                            res += "Key: " + config.getKey() + ". Value: " + config.getValue() + "\n";
                        } else {
                            res += "Key: " + config.getKey() + ". Value: no data" + "\n";
                        }
                    }
                }
                break;

            case GpsHistory:
                res += "GpsHistory (content not printed out)";
                break;

            case DUMMY:
                res += "DUMMY (content not printed out)";
                break;

            // Reached for any type without its own case. An unlisted constant at ordinal 40 gives
            // "Unknown message type 40", the same numbering the error fallback in convert uses.
            default:
                res += String.format("Unknown message type %d", messageType.ordinal());
        }

        // The result is never null; at minimum it holds the label or fallback line for the type.
        return res;
    }

}
