package com.norvivex.recorder.network.data;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Query parameters of an API operation, in the order they are sent.
 */
public class ParameterList extends ArrayList<NameValuePair> {
}
