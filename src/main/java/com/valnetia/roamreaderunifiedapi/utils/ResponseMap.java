/*
 * EnumMap keyed by Parameter that holds response values, with setters for the response code,
 * integers and strings that all store through put.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;

public class ResponseMap extends EnumMap<Parameter, Object>
{
	public ResponseMap()
	{
		// Copying an empty EnumMap supplies the Parameter key type, which the copy constructor
		// takes from the source map.
		super(new EnumMap(Parameter.class));
	}

	public ResponseMap(EnumMap<Parameter, Object> responseMap) {
		super(responseMap);
	}

	public void Clear()
	{
		clear();
	}

	public Object GetValue(Parameter parameter) {
		return get(parameter);
	}

	public void SetResponseCode(ResponseCode responseCode)
	{
		put(Parameter.ResponseCode, responseCode);
	}

	public void SetResponseInt32(Parameter parameter, int value) {
		put(parameter, Integer.valueOf(value));
	}

	public void SetResponseString(Parameter parameter, String value) {
		put(parameter, value);
	}

	public void SetValue(Parameter parameter, Object value) {
		put(parameter, value);
	}
}
