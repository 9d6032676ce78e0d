/*
 * Names the operations a controller can request, with UNKNOWN as the fallback for unrecognised
 * text.
 */
package com.dordador.joey.tools;

public enum ControllerOperation {
	SEARCH_CARDS,
	SET_BRIGHTNESS,
	ADD_BRIGHTNESS,
	DEC_BRIGHTNESS,
	SET_VOLUME,
	ADD_VOLUME,
	DEC_VOLUME,
	SET_WIDTH,
	SET_HEIGHT,
	SCREEN_ON,
	SCREEN_OFF,
	SET_NTP_SERVER,
	SET_TIMEZONE,
	SET_WEB_SERVER,
	SET_COMPANY_ID,
	SET_REALTIME_SERVER,
	SET_ALIAS,
	PAUSE_PLAY,
	START_PLAY,
	CLEAN_PROGRAMS,
	RESTART,
	SYNC_TIME,
	UNKNOWN;

	/**
	 * Matches by constant name ignoring case, so "set_volume" gives SET_VOLUME and "volume" gives
	 * UNKNOWN. A null value throws NullPointerException.
	 */
	public static ControllerOperation getOperation(String value) {
		for (ControllerOperation oper : ControllerOperation.values()) {
			if (value.equalsIgnoreCase(oper.toString())) {
				return oper;
			}
		}
		return UNKNOWN;
	}
}
