/*
 * Builds a GET request for the journal entries of one server, which can be narrowed to one user
 * and to a date range. These filters are written as a URL-encoded JSON filters array in the path.
 * The base constructor sets the fields, a second one also stores the owner that getOwner returns,
 * and a third takes the server id from a DataFilter and passes -1 so that no user clause is
 * written. The request goes to the microservices pool.
 */
package com.norvivex.recorder.network.operations.journal;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class GetJournalOperation extends ApiGetOperation
{
	private final int serverId;
        private final int userId;
	private Object owner;
	private final DateRange dateRange;
  

	public GetJournalOperation(String url, int serverId, int userId, DateRange dateRange)
	{
		super(url);
		this.dateRange = dateRange;
		this.serverId = serverId;
                this.userId = userId;
	}

	public GetJournalOperation(String url, int serverId, int userId, DateRange dateRange, Object owner)
	{
            // Delegates first so that every final field is set before the owner is stored.
            this(url, serverId, userId, dateRange);
            this.owner = owner;
	}
	
	public GetJournalOperation(String url, DataFilter dataFilter, DateRange dateRange)
	{
		// Only the server id is read from the filter, and none of its other fields are used here.
		this(url, dataFilter.getServerId(), -1, dateRange);
		owner = null;
	}

	@Override
	public URI getURI()
	{
	    // Throws a NullPointerException when the base URL is missing.
	    if(url == null)
		throw new NullPointerException();
	    return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), getNameValuePairs());
	}


	@Override
	protected ParameterList getNameValuePairs()
	{
		return new ParameterList();
	}

	@Override
	public Object getOwner()
	{
		return owner;
	}

	@Override
	protected String getMethodName() {
            try {
                final String range = OperationUtils.buildTimeApi1(dateRange);
                // a negative user id means no user filter
                final String userFilter = userId<0?"":",{\"field\":\"user_id\", \"eq\":\"" + userId + "\"}";
                // For server 2 and user 9, the unencoded filter is [{"field":"server_id",
                // "eq":"2"},{"field":"user_id", "eq":"9"}], followed by the range fragment and
                // then the closing bracket. The whole string is URL-encoded as UTF-8.
                return "api/journal/?filters=" +  URLEncoder.encode(
                    "[{\"field\":\"server_id\", \"eq\":\"" + serverId + "\"}" +
                    userFilter+
                    range +                
                    "]", "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // On an encoding failure the stack trace is printed and the method returns an
                // empty path.
                ex.printStackTrace();
            }
            return "";
	}

	@Override
	public boolean isMicroservicesPoolOperation()
	{
		return true;
	}
}
