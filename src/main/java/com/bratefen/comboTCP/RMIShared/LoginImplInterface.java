package com.bratefen.comboTCP.RMIShared;

/**
 * Operations on the comboTCP server: checking the local managed DNS and requesting a conduit
 * server restart.
 */
public interface LoginImplInterface {

	/**
	 * Verifies if the local managed DNS(host system configuration) that comboTCP uses to resolve conduit hostnames has changed
	 * 
	 * @param activeConnectionExists
	 * @return true if the local managed DNS has changed, false otherwise
	 */
	public boolean checkLocalManagedDns(boolean activeConnectionExists);
	/**
	 * Instructs the comboTCP server to try and restart
	 * the conduit server.
	 */
	public void requestServiceRestart();
}
