package com.torlelin.device.adb.chrome;

import com.google.gson.Gson;

/** One entry of the browser's /json target list. */
public class Tab {
	private String id;
	public String webSocketDebuggerUrl;

	/** Parses the /json list. */
	public static Tab[] provide(String json) {
		return new Gson().fromJson(json, Tab[].class);
	}

	public String getId() {
		return id;
	}
}
