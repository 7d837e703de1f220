package com.bratefen.comboTCP.RMIShared;

/**
 * Operations on the comboTCP server: checking the local managed DNS and requesting a conduit
 * server restart.
 */
public interface LoginImplInterface {

	/**
	 * Verifies that the local managed DNS (host system configuration) that comboTCP uses to resolve conduit hostnames works
	 * 
	 * @param useLog4j whether a failure is logged with log4j rather than printed
	 * @return true if the local managed DNS resolves its test name, false otherwise
	 */
	public boolean checkLocalManagedDns(boolean useLog4j);
	/**
	 * Instructs the comboTCP server to try and restart
	 * the conduit server.
	 */
	public void requestServiceRestart();
}
