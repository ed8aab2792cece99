package com.norvivex.recorder.network.operations.emergency.data;

/**
 * What an emergency request includes: the ids of its calls and of its messages.
 */
public enum EmergencyCallDataType
{
	Call, Message
}
