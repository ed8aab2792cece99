package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public class OperationUtils
{
	/**
	 * Appends the parameters to the base URI, which may already hold a query. Without parameters
	 * the base URI is returned as it is.
	 */
	public static URI buildApiOperationUri(ParameterList extraParameters, URI baseUri, ParameterList parameters)
	{
		if (extraParameters.isEmpty() && parameters.isEmpty())
			return baseUri;
		try
		{
			return new URIBuilder(baseUri).addParameters(parameters).addParameters(extraParameters).build();
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Unset ids are left out.
	 */
	public static void parseDataFilter(ParameterList parameters, DataFilter dataFilter)
	{
		if (dataFilter.getServerId() != null)
			parameters.add(new BasicNameValuePair("server_id", String.valueOf(dataFilter.getServerId())));
		if (dataFilter.getUserId() != null)
			parameters.add(new BasicNameValuePair("user_id", String.valueOf(dataFilter.getUserId())));
	}

	/**
	 * A null filter adds nothing.
	 */
	public static void parseUserDataFilter(ParameterList parameters, UserDataFilter userDataFilter)
	{
		if (userDataFilter != null)
			parseDataFilter(parameters, userDataFilter);
	}

	/**
	 * The data kinds to include, e.g. [Gps, Channel] gives "include=gps,channel".
	 */
	public static BasicNameValuePair buildIncluded(List<? extends Enum<?>> includedData)
	{
		return new BasicNameValuePair("include",
				includedData.stream().map(type -> type.name().toLowerCase(Locale.ENGLISH)).collect(Collectors.joining(",")));
	}

	/**
	 * "time=<start>,<end>" in UTC with milliseconds; null when the range lacks a bound.
	 */
	public static BasicNameValuePair buildTime(DateRange dateRange)
	{
		if (dateRange == null || dateRange.getStart() == null || dateRange.getEnd() == null)
			return null;
		return new BasicNameValuePair("time", formatDate(dateRange.getStart()) + "," + formatDate(dateRange.getEnd()));
	}

	/**
	 * The range as a further clause of a gate filter list, e.g.
	 * ,{"field":"created_at","bt":{"from":"...","to":"..."}}; empty when the range lacks a bound.
	 */
	public static String buildTimeApi1(DateRange dateRange)
	{
		if (dateRange == null || dateRange.getStart() == null || dateRange.getEnd() == null)
			return "";
		return String.format(",{\"field\":\"created_at\", \"bt\":{\"from\":\"%s\", \"to\":\"%s\"}}",
				formatDate(dateRange.getStart()), formatDate(dateRange.getEnd()));
	}

	private static String formatDate(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
