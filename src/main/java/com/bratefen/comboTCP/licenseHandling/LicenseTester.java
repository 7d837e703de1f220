/*
 * Console harness that plays the Controllable role for a LicenseChecker and prints the forwarding
 * state every five seconds. A reloadConfig call from the checker's timer thread asks the main loop
 * to stop and waits until the loop has cancelled the checker. It then starts a fresh harness and
 * checker on a new thread.
 */
package com.bratefen.comboTCP.licenseHandling;

public class LicenseTester implements Controllable {
	/**
	 * Starts blocked, so the status line reads blocked until a check unblocks forwarding.
	 */
	private boolean blocked = true;
	private boolean pleaseQuitNow = false;
	private boolean serviceDone = false;
	
	public static void main(String[] args) {
		doit();
	}
	
	private static void doit() {
		LicenseTester myself = new LicenseTester();
		myself.startOperation();		
	}

	private void startOperation() {
		System.out.println("Service starting. Hello!");
		LicenseChecker lc = new LicenseChecker(this);
		lc.performInitialLicenseCheck();
		
		while(true) {
			synchronized(this) {
				try { wait(5000); } catch (InterruptedException e) {}
			}
			if (pleaseQuitNow) {
				System.out.println("Service closing bye-bye!");
				lc.cancelTasks();
				serviceDone = true;
				synchronized(this) {
					notifyAll();
				}
				return;
			}
			else {
				System.out.println("Forwarding is currently "+(blocked?"blocked.":"working normally.")+" MaxLegs = "+lc.getMaxLegs());
			}
		}
		
	}

	@Override
	public void blockForwarding(boolean block) {
		System.out.println("Now setting blockForwarding to "+block);
		blocked = block;
	}

	@Override
	public void reloadConfig() {
		System.out.println("I should now reload my config.");		
		
		pleaseQuitNow = true;
		synchronized(this) {
			notifyAll();
		}
		
		// Polls every 50 ms until startOperation has cancelled the old timer, so the old checker
		// is stopped before the new one starts.
		while(!serviceDone){
			synchronized(this) {
				try { wait(50); } catch (InterruptedException e) {}
			}
		}
		
		new Thread() {
			public void run() {
				LicenseTester.doit();
			}
		}.start();
	}

}
