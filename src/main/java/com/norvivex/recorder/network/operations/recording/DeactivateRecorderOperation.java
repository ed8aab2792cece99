package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.data.Server;

/**
 * Stops recording the dispatcher server named in the body.
 */
public class DeactivateRecorderOperation extends RecordingOperation
{
	public DeactivateRecorderOperation(String url, Server server)
	{
		super(url, server);
	}

	@Override
	protected String getMethodName()
	{
		return "deactivate_logger.json";
	}
}
