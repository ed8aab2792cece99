/*
 * Builds a GET request that downloads one recorded call. The path carries the download format, the
 * server id and the call id, and the request adds no query parameters.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

public class GetCallRecord extends ApiGetOperation
{
	private final int serverId;
	private final int callId;
	private final DownloadType downloadType;

	public GetCallRecord(String url, int serverId, int callId, DownloadType downloadType)
	{
		super(url);
		this.serverId = serverId;
		this.callId = callId;
		this.downloadType = downloadType;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		return new ParameterList();
	}

	@Override
	protected String getMethodName()
	{
		return String.format("download/call/%s/%d/%d.json", downloadType.getPrefix(), serverId, callId);
	}

	public static enum DownloadType
	{
		Wav("wav"), TAMessage("proto"), MP4("mp4");
		final String prefix;
		DownloadType(String prefix)
		{
			this.prefix = prefix;
		}
		
		public String getPrefix()
		{
			return prefix;
		}
	}
}
