/*
 * Holds the state one card reports: address and two ports, alias, screen size, brightness, volume,
 * screen power, server and time settings, several version strings and a list of FPGA versions. It
 * extends BaseCommand, so it also carries whatever that type holds. Values pass only through plain
 * getters and setters with no checks, so unset fields keep Java defaults of 0, false or null.
 * equals ties the fields together: the inherited equality is tried first, then each field is
 * compared in a fixed order.
 */
package com.dordador.joey.tools;

import java.util.List;

public class CardInformation extends BaseCommand {
	private String ip;
	private int settingsPort;
	private int playerPort;
	private String alias;
	private int screenWidth;
	private int screenHeight;
	private int brightness;
	private int volume;
	private boolean screenOn;
	private String realtimeServer;
	private String webServer;
	private String companyId;
	private String ntpServer;
	private String timezone;
	private String cardSystemVersion;
	private String softRecoveryVersion;
	private String connVersion;
	private String updateVersion;
	private String dordadorDeamonVersion;
	private String dordadorPlayerVersion;
	private List<String> fpgaVersions;

	/**
	 * Leaves every field at its default, so two fresh instances match field by field in equals.
	 */
	public CardInformation() {
		super();
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getSettingsPort() {
		return settingsPort;
	}

	public void setSettingsPort(int settingsPort) {
		this.settingsPort = settingsPort;
	}

	public int getPlayerPort() {
		return playerPort;
	}

	public void setPlayerPort(int playerPort) {
		this.playerPort = playerPort;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isScreenOn() {
		return screenOn;
	}

	public void setScreenOn(boolean screenOn) {
		this.screenOn = screenOn;
	}

	public String getRealtimeServer() {
		return realtimeServer;
	}

	public void setRealtimeServer(String realtimeServer) {
		this.realtimeServer = realtimeServer;
	}

	public String getWebServer() {
		return webServer;
	}

	public void setWebServer(String webServer) {
		this.webServer = webServer;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getNtpServer() {
		return ntpServer;
	}

	public void setNtpServer(String ntpServer) {
		this.ntpServer = ntpServer;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getCardSystemVersion() {
		return cardSystemVersion;
	}

	public void setCardSystemVersion(String cardSystemVersion) {
		this.cardSystemVersion = cardSystemVersion;
	}

	public String getSoftRecoveryVersion() {
		return softRecoveryVersion;
	}

	public void setSoftRecoveryVersion(String softRecoveryVersion) {
		this.softRecoveryVersion = softRecoveryVersion;
	}

	public String getConnVersion() {
		return connVersion;
	}

	public void setConnVersion(String connVersion) {
		this.connVersion = connVersion;
	}

	public String getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(String updateVersion) {
		this.updateVersion = updateVersion;
	}

	public String getDordadorDeamonVersion() {
		return dordadorDeamonVersion;
	}

	public void setDordadorDeamonVersion(String dordadorDeamonVersion) {
		this.dordadorDeamonVersion = dordadorDeamonVersion;
	}

	public String getDordadorPlayerVersion() {
		return dordadorPlayerVersion;
	}

	public void setDordadorPlayerVersion(String dordadorPlayerVersion) {
		this.dordadorPlayerVersion = dordadorPlayerVersion;
	}

	public List<String> getFpgaVersions() {
		return fpgaVersions;
	}

	/**
	 * Keeps the caller's list itself. Later changes to that list, or to the one getFpgaVersions
	 * returns, change this object and its equals result.
	 */
	public void setFpgaVersions(List<String> fpgaVersions) {
		this.fpgaVersions = fpgaVersions;
	}

	/**
	 * Null-aware comparison: two nulls match, and one null against a value does not. Otherwise
	 * String.equals decides, so case counts. For example, null vs null is true, null vs "a" is
	 * false, and "a" vs "A" is false.
	 */
	private boolean isStringEquals(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		} else if (s2 == null) {
			return false;
		}
		return s1.equals(s2);
	}

	/**
	 * A null or any non-CardInformation argument is unequal. Otherwise all twenty-one fields must
	 * match, and the first difference returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CardInformation)) {
			return false;
		}
		CardInformation c = (CardInformation)obj;
		try {
			// If the inherited BaseCommand equality holds, the objects count as equal at once and
			// no field below is checked. Two instances with different card fields can then still
			// be equal.
			if (super.equals(obj)) {
				return true;
			}
			if (!isStringEquals(ip, c.getIp())) {
				return false;
			}
			if (settingsPort != c.getSettingsPort()) {
				return false;
			}
			if (playerPort != c.getPlayerPort()) {
				return false;
			}
			if (!isStringEquals(alias, c.getAlias())) {
				return false;
			}
			if (screenHeight != c.getScreenHeight()) {
				return false;
			}
			if (screenWidth != c.getScreenWidth()) {
				return false;
			}
			if (brightness != c.getBrightness()) {
				return false;
			}
			if (volume != c.getVolume()) {
				return false;
			}
			if (screenOn != c.isScreenOn()) {
				return false;
			}
			if (!isStringEquals(realtimeServer, c.getRealtimeServer())) {
				return false;
			}
			if (!isStringEquals(webServer, c.getWebServer())) {
				return false;
			}
			if (!isStringEquals(companyId, c.getCompanyId())) {
				return false;
			}
			if (!isStringEquals(ntpServer, c.getNtpServer())) {
				return false;
			}
			if (!isStringEquals(timezone, c.getTimezone())) {
				return false;
			}
			if (!isStringEquals(cardSystemVersion, c.getCardSystemVersion())) {
				return false;
			}
			if (!isStringEquals(softRecoveryVersion, c.getSoftRecoveryVersion())) {
				return false;
			}
			if (!isStringEquals(connVersion, c.getConnVersion())) {
				return false;
			}
			if (!isStringEquals(updateVersion, c.getUpdateVersion())) {
				return false;
			}
			if (!isStringEquals(dordadorDeamonVersion, c.getDordadorDeamonVersion())) {
				return false;
			}
			if (!isStringEquals(dordadorPlayerVersion, c.getDordadorPlayerVersion())) {
				return false;
			}
			// Uses the same null rule as isStringEquals, then List.equals, which needs the same
			// versions in the same order: ["a","b"] and ["b","a"] differ.
			if (fpgaVersions == null ? c.getFpgaVersions() != null : !fpgaVersions.equals(c.getFpgaVersions())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// An exception thrown while comparing, for example from super.equals or an element's
			// equals, is printed and the result is false.
			e.printStackTrace();
		}
		return false;
	}
}
