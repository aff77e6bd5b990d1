/*
 * One server setting as a ServerVariables key with a text value and the row id, which stays -1
 * until setId gives it the stored row's id.
 */
package cz.talretro.vo;

import cz.talretro.net.connector.ServerVariables;

import java.io.Serializable;

/**
 * One server setting (table cssetting). An id of -1 marks a setting not stored yet.
 */
public class SettingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id = -1;
	private ServerVariables klic;
	private String hodnota;

	public SettingInfo() {
	}

	/**
	 * Does not touch id, so a setting built this way keeps -1 and counts as not stored yet.
	 */
	public SettingInfo(ServerVariables klic, String hodnota) {
		this.klic = klic;
		this.hodnota = hodnota;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ServerVariables getKlic() {
		return klic;
	}

	public void setKlic(ServerVariables klic) {
		this.klic = klic;
	}

	public String getHodnota() {
		return hodnota;
	}

	public void setHodnota(String hodnota) {
		this.hodnota = hodnota;
	}

	@Override
	public String toString() {
		// Prints only the key; the value is left out.
		return "SettingInfo[" + klic + "]";
	}
}
