/*
 * Builds a GET request for GPS positions on one server, which can be limited to a list of user ids
 * and to a date range. All filtering sits in a URL-encoded JSON filters array that getMethodName
 * places in the path. Because of that, getNameValuePairs adds nothing, and getURI appends only the
 * extra parameters. The request is marked for the microservices pool.
 */
package com.norvivex.recorder.network.operations.gps;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

public class GetGpsOperation extends ApiGetOperation
{
	private final int serverId;
	private final DateRange dateRange;
	private List<Integer> users;

	private Object owner = null;
	
	public GetGpsOperation(String url, int serverId, List<Integer> users, DateRange dateRange)
	{
		super(url);
		this.dateRange = dateRange;
		this.serverId = serverId;
		this.users=users;
	}

	@Override
	public URI getURI()
	{
	    // Throws a NullPointerException when no base URL is set, before any part of the URI is
	    // built.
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
                StringBuffer ids = new StringBuffer();
                
                // A null or empty user list adds no user clause. Ids 5 and 7 produce
                // ,{"field":"user_id", "in":["5","7"]}, with each id quoted as a string.
                if (users!=null && users.size()>0) {
                    ids.append(",{\"field\":\"user_id\", \"in\":[");
                    char div = ',';
                    for (Integer id: users) {
                        ids.append('\"').append(id).append('\"').append(div);
                    }
                    // drop the trailing separator
                    ids.delete(ids.length()-1, ids.length());
                    ids.append("]}");
                }
                
                // The range fragment is joined as it is after the other clauses, so any comma it
                // needs must come from buildTimeApi1.
                final String range = OperationUtils.buildTimeApi1(dateRange);
                
		// The server id fills the %d slot. The whole array is then URL-encoded as UTF-8 so that
		// brackets, quotes and commas can travel in the path.
		return "api/positions/?filters=" +  URLEncoder.encode(
                    String.format("[{\"field\":\"server_id\", \"eq\":\"%d\"}" + 
                    ids.toString() + 
                    range +
                    "]", serverId), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // If encoding fails, the stack trace is printed and the method returns an empty
                // path.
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
