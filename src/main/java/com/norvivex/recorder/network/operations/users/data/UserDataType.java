package com.norvivex.recorder.network.operations.users.data;

/**
 * Kinds of user history a user request can include.
 */
public enum UserDataType
{
	Gps, Channel, Name, Connected, Disconnected
}
