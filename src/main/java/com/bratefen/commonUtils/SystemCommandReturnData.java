/*
 * Immutable holder for a finished process's captured stdout, stderr and exit code, filled by
 * runCommandGetOutput and read through its getters.
 */
package com.bratefen.commonUtils;

public class SystemCommandReturnData {
	private String stdout;
	private String stderr;
	private int returnValue;
	public SystemCommandReturnData(String stdout, String stderr, int returnValue) {
		super();
		this.stdout = stdout;
		this.stderr = stderr;
		this.returnValue = returnValue;
	}
	public String getStdout() {return stdout;}
	public String getStderr() {return stderr;}
	public int getReturnValue() {return returnValue;}
	
	
}
