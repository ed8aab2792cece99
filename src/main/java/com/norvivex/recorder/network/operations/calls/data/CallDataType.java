package com.norvivex.recorder.network.operations.calls.data;

/**
 * What a group call request includes: the PTT sessions only, or everything (listeners too).
 */
public enum CallDataType
{
	Ptt, All
}
