package norvivex.service;

/**
 * Types of the messages on the control channel. The wire id of a type is its ordinal, so the order
 * below must not change.
 */
public enum MessageType {
    Version, UDPTunnel, Authenticate, Ping, Reject, ServerSync, ChannelRemove, ChannelState,
    UserRemove, UserState, BanList, TextMessage, PermissionDenied, ACL, QueryUsers, CryptSetup,
    ContextActionModify, ContextAction, UserList, VoiceTarget, PermissionQuery, CodecVersion,
    UserStats, RequestBlob, ServerConfig, SuggestConfig, CallReq, CallRes, CallEnd, PttRequest,
    PttUpdate, StatusTable, TAMessageReq, TAMessage, TAMessageList, OFSRequest, OFSStatus,
    OFSNewOrder, OFS, OfsAction, RemoteRecording, Notification, ServerRange, ServerList,
    ServerState, ServerRecord, GpsHistory, DUMMY
}
