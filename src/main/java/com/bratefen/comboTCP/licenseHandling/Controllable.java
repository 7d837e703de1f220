/*
 * Hooks a license checker uses to block forwarding or request a config reload.
 */
package com.bratefen.comboTCP.licenseHandling;

public interface Controllable {
	public void blockForwarding(boolean block);
	public void reloadConfig();
}
