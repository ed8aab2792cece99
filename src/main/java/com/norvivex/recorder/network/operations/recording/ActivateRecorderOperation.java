package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.data.Server;

/**
 * Starts recording the dispatcher server named in the body.
 */
public class ActivateRecorderOperation extends RecordingOperation
{
	public ActivateRecorderOperation(String url, Server server)
	{
		super(url, server);
	}

	@Override
	protected String getMethodName()
	{
		return "activate_logger.json";
	}
}
