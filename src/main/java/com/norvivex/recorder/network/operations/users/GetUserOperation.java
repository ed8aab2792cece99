package com.norvivex.recorder.network.operations.users;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;

/**
 * History of one user of the dispatcher server on the given port, e.g. "users/64738/5.json".
 */
public class GetUserOperation extends UserOperation
{
	private final int port;
	private final int userId;
	private Object owner;

	public GetUserOperation(String url, int port, int userId, List<UserDataType> includedData, DateRange dateRange)
	{
		super(url, includedData, dateRange);
		this.port = port;
		this.userId = userId;
	}

	public GetUserOperation(String url, int port, int userId, List<UserDataType> includedData, DateRange dateRange,
			Object owner)
	{
		this(url, port, userId, includedData, dateRange);
		this.owner = owner;
	}

	@Override
	public Object getOwner()
	{
		return owner;
	}

	@Override
	protected String getMethodName()
	{
		return String.format("users/%d/%d.json", port, userId);
	}
}
