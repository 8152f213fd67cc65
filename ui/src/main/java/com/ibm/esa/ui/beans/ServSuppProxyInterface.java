package com.ibm.esa.ui.beans;

/**
 * One row of the network interface table of the Service & Support proxy page: an address of this
 * machine, the name of its interface and whether the proxy listens on it.
 */
public class ServSuppProxyInterface {
	private String ivIPAddress;
	private String ivDisplayName;
	private boolean ivSelected = false;

	public ServSuppProxyInterface(String ipAddress, String displayName) {
		ivIPAddress = ipAddress;
		ivDisplayName = displayName;
	}

	public String getIPAddress() { return ivIPAddress; }

	public String getDisplayName() { return ivDisplayName; }

	public boolean getSelected() { return ivSelected; }

	public void setSelected(boolean selected) { ivSelected = selected; }
}
