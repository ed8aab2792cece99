package com.norvivex.recorder.network.operations.messages.data;

/**
 * What a message request includes.
 */
public enum MessageDataType
{
	Text
}
