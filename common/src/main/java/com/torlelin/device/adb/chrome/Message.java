package com.torlelin.device.adb.chrome;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DevTools protocol message, written and read with Gson: a command with an id, a method and
 * params; a reply with the command's id and its result; or an event with a method and params.
 */
public class Message {
	public int id;
	public String method;
	public Map<String, Object> params;
	public Result result;

	public void setId(int id) {
		this.id = id;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void addParams(String name, String value) {
		if (params == null) {
			params = new LinkedHashMap<String, Object>();
		}
		params.put(name, value);
	}

	/** The result of a reply; for Runtime.evaluate, result holds the evaluated object. */
	public static class Result {
		public RemoteObject result;
	}

	/** An evaluated object; value is a primitive's value as text, null when it has none. */
	public static class RemoteObject {
		public String value;
	}
}
