/*
 * Runs shell commands and system utilities through Runtime.exec and turns their exit codes and
 * output into simple results. The output-reading methods drain stdout fully, then stderr (logging
 * each stderr line as a warning), and only then wait for exit, retrying waitFor after interrupts
 * until the process ends. In most methods a nonzero exit becomes null or false. The runCommands
 * overloads all funnel into the six-argument version, which appends output to a log file and
 * suppresses consecutive duplicate log messages using static state shared by every caller.
 */
package com.bratefen.commonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemCommandsDispatcher {
	/**
	 * Together with repeated, remembers the last logged message across all calls so back-to-back
	 * identical messages are counted instead of logged again.
	 */
	private static String lastLogmsg = null;
	private static int repeated = 0;
	/**
	 * Log file that receives stdout and stderr of runCommands when no logfile is given.
	 */
	public final static String DEFAULTLOGFILE = "/opt/log/manager-bash.log";
	
	private static Logger logger = LoggerFactory.getLogger(SystemCommandsDispatcher.class);
	
	/** This function will run 1 or more commands through /bin/sh
	 * 
	 * @param cmdString The command(s) to execute
	 * @param runSeriously Set this to false to do everything but actually run the command
	 * @param waitToComplete Set this to true/false depending on whether the cmd needs to complete before this method will return
	 * @return true if successful or unattempted, false if otherwise
	 */
	public static boolean runCommands(String cmdString, boolean runSeriously, boolean waitToComplete) {        
        return runCommands(cmdString, runSeriously, waitToComplete, DEFAULTLOGFILE);
    }
	
	public static boolean runCommands(String cmdString, boolean runSeriously, boolean waitToComplete, String logfile) {        
        // Turns logging on with no custom message, so the six-argument version builds its own
        // message from the command.
        return runCommands(cmdString, true, null, runSeriously, waitToComplete, logfile);
    }
	 
    public static boolean runCommands(String cmdString, boolean logIt, String logString, boolean runSeriously, boolean waitToComplete) {
    	return runCommands(cmdString,logIt,logString,runSeriously,waitToComplete, DEFAULTLOGFILE);
    }
    
    public static boolean runCommands(String cmdString, boolean logIt, String logString, boolean runSeriously, boolean waitToComplete, String logfile) {
    	
        // The command text is placed inside single quotes as CMD and run by an inner shell via
        // "$CMD", with both output streams appended to the log file; e.g. "ls /tmp" becomes
        // CMD='ls /tmp';/bin/sh -c "$CMD" >> /opt/log/manager-bash.log 2>&1.
        String cmdAct="CMD='"+cmdString+"';/bin/sh -c \"$CMD\" >> "+logfile+" 2>&1"; // redirects stdout and stderr to logfile
        String[] cmdArgs={"/bin/sh", "-c", cmdAct};
        
        if (logIt) {
	        String logmsg;
	        if (logString!=null) {
	        	logmsg=logString;
	        }
	        else {
	        	if (runSeriously) {
	        		logmsg="I will now try to execute the following commands:";
	        	}
	        	else {
	        		logmsg="Had this been for real (runSeriously) I would now execute the following commands:";
	        	}
	        	// The whole wrapped shell line is appended right after the colon with no
	        	// separator.
	        	logmsg+=(cmdArgs[2]);
	        }

	        // Example: the same message three times in a row is logged once; when a different
	        // message follows, "repeated 2 times" is logged first, then the new message.
	        if (logmsg.equals(lastLogmsg)) {repeated++;}
			else {
				if (repeated > 0) {
					logger.info("The last command execution was repeated {} times.",repeated);
				}
				repeated = 0;
				lastLogmsg = logmsg;
				logger.info (logmsg);
			}
        }

        // With runSeriously false nothing is started and the method still returns true.
        if (runSeriously) {
        	try {
	        	Process p = Runtime.getRuntime().exec(cmdArgs);
	        	// The exit code is never examined, so the only path that returns false is a
	        	// failure to start the process.
	        	if (waitToComplete) { // we need to wait for this to succeed or fail
	        		boolean plzWait=true;
	        		// An interrupt is swallowed and waitFor is called again, so the method returns
	        		// only after the process has ended.
	        		while (plzWait) {
	        			try {
							p.waitFor();
							plzWait = false;
						} catch (InterruptedException e) {
							// no need to anything here
						}
	        		}
	        	}
			} catch (IOException e) {
				logger.warn("Exception thrown while executing cmd:{}. Details:",cmdAct,e);
				return false;
			}
        }
        return true;
    }

	/**
	 * Sends one echo request bound to srcIP with a one-second deadline; returns true only when
	 * ping exits with 0.
	 */
	public static boolean quickSynchronousPing(String srcIP, String dstIP) {
        String[] cmdArgs = {"ping", "-w", "1", "-i", ".1", "-c", "1", "-I", srcIP, dstIP};
		// Only used in log messages; the process is started from the cmdArgs array, so no shell
		// parses the addresses.
		String cmd="ping -w 1 -i .1 -c 1 -I "+srcIP + " "+dstIP;

        Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmdArgs);
		} catch (IOException e) {
			logger.warn("Exception thrown while executing cmd:{}. Details:",cmd,e);
		}
	
		
		boolean plzWait=true;
		int returnValue=-1;
		while (plzWait) {
			try {
				returnValue = proc.waitFor();
				plzWait = false;
			} catch (InterruptedException e) {
				// no need to do anything
			}
		}
		if (returnValue==0) { // a "success"
			return true;
		}
		else {return false;} //a "failure"
	}
	/**
	 * Runs the SIM check script directly with the interface name as its single argument and maps
	 * its exit code: 0 to "present", 2 to "absent", anything else to "Modem not found". Its output
	 * streams are not read.
	 */
	public static String checkSIM(String interfaceName) {
		String[] cmdArgs = {"/bin/sh", "-c", ""};
		String cmd="/opt/bratefen-scripts/checkSIM.sh "+interfaceName;
        cmdArgs = new String[] {"/opt/bratefen-scripts/checkSIM.sh", interfaceName};

        Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmdArgs);
		} catch (IOException e) {
			logger.warn("Exception thrown while executing cmd:{}. Details:",cmd,e);
		}
	
		
		boolean plzWait=true;
		int returnValue=-1;
		while (plzWait) {
			try {
				returnValue = proc.waitFor();
				plzWait = false;
			} catch (InterruptedException e) {
				// no need to do anything
			}
		}
		if (returnValue==0) { // 0: present
			return "present";
		}
		else if (returnValue==2) { // 2: absent
			return "absent";
		}
		else { // any other value: modem is not found
			return "Modem not found"; 
		}
	}
	/**
	 * Runs ping with a 2-second reply timeout and the given interval, count, payload size and
	 * source address, plus an optional -p fill pattern. On exit 0 it returns five strings: min,
	 * avg, max and mdev round-trip times, then the packet-loss fraction. Any other exit, or a
	 * summary that does not parse, gives null.
	 */
	public static String[] runPingGetSummary(String srcIP, String dstIP, int count, String intervalSec, int length, String pattern) {
		String[] cmdArgs = {"/bin/sh", "-c", ""};
		String cmd="ping -W 2 -i "+intervalSec+" -c "+count+" -s "+length+" -I "+srcIP+" "+dstIP;
		// This list is what is executed; cmd mirrors it for logging only, and the pattern is added
		// to both so they stay in step.
		List<String> cmdList = new ArrayList<String>(Arrays.asList("ping", "-W", "2", "-i", intervalSec, "-c", String.valueOf(count), "-s", String.valueOf(length), "-I", srcIP, dstIP));
		if (pattern != null) {
			cmd+=" -p " + pattern;
			cmdList.add("-p");
			cmdList.add(pattern);
		}
        cmdArgs = cmdList.toArray(new String[0]);

        logger.info("I will now try to execute the following command: {}" , cmd);
        
        Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmdArgs);
		} catch (IOException e) {
			logger.warn("Exception thrown while executing cmd:{}. Details:",cmd,e);
		}
			
		// Stdout is read to its end before stderr, and waitFor is called only after both streams
		// are drained.
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

		String rawResults;
		String lastLine = null;
		String beforeLastLine = null;
		String errorLine = null;
        try {
			// Only the last two lines are kept: ping ends with the packet-count line followed by
			// the rtt line.
			while ((rawResults = stdInput.readLine()) != null) {
				beforeLastLine = lastLine;
				lastLine = rawResults;
			}
		} catch (IOException e) {
			logger.warn("Failed to process stdin result from cmd:{}. Details:",cmd,e);
			return null;
		}
        
        boolean displayedCmdOnce=false;
        try {
	        // The command is logged once before the first stderr line, then every stderr line is
	        // logged as a warning.
	        while ((errorLine = stdError.readLine()) != null) {
	        	if (!displayedCmdOnce) {
	        		logger.warn("Error output while running cmd: {}",cmd);
	        		displayedCmdOnce = true;
	        	}
	        	logger.warn(errorLine);
	        }
        } catch (IOException e) {
			logger.warn("Failed to process stderr result from cmd:{}. Details:",cmd,e);
			return null;
		}

		boolean plzWait=true;
		int returnValue=-1;
		while (plzWait) {
			try {
				returnValue = proc.waitFor();
				plzWait = false;
			} catch (InterruptedException e) {
				// no need to do anything
			}
		}
		if (returnValue==0) { // success 
			// now we need to parse the last line which looks like:
			// rtt min/avg/max/mdev = 191.959/192.284/192.581/0.236 ms
			if (beforeLastLine==null) {
				logger.info("Non-Summary result from cmd {}. Line before last was null.",cmd);
				return null;
			}
		    // Splitting "5 packets transmitted, 4 received, 20% packet loss, time 4005ms" on
		    // spaces gives words[0]="5" and words[3]="4", the transmitted and received counts.
		    String[] wordsPL = beforeLastLine.split(" ");
		    if (wordsPL==null || wordsPL.length < 6) {
				logger.info("Non-Summary result from cmd {}, Line before last: {}",cmd,beforeLastLine);
		    	// not the expected result
		    	return null;
		    }
		    int packetsTransmitted;
		    int packetsReceived; 
		    try {
		    	packetsTransmitted = Integer.parseInt(wordsPL[0]);
		    	packetsReceived = Integer.parseInt(wordsPL[3]);
		    }
		    catch (NumberFormatException nfe) {
				logger.info("Non-Summary (number format error) result from cmd {}, Line before last: {}",cmd,beforeLastLine);
				return null;
		    }
		    // Guards the division below against zero transmitted packets.
		    if (packetsTransmitted <= 0) {
				logger.info("Non-Summary (zero packets transmitted) result from cmd {}, Line before last: {}",cmd,beforeLastLine);
				return null;
		    }
		    // A fraction, not a percentage: 5 transmitted and 4 received give (5-4)/5 = 0.2.
		    double pl = (double) (packetsTransmitted - packetsReceived) / packetsTransmitted;
		    
		    // For "rtt min/avg/max/mdev = 191.959/192.284/192.581/0.236 ms", words[3] is the
		    // slash-separated value field.
		    String[] words = lastLine.split(" ");
		    if (words==null || words.length < 4) {
				logger.info("Non-Summary result from cmd {}, result: {}",cmd,lastLine);
		    	// not the expected result
		    	return null;
		    }
		    
		    // Exactly four values are required: min, avg, max and mdev.
		    String[] parts = words[3].split("/");
		    if (parts==null || parts.length != 4) {
				logger.info("Non-Summary result from cmd {}, result: {}",cmd,lastLine);
		    	// not the expected result
		    	return null;
		    }
		    // Example result: {"191.959","192.284","192.581","0.236","0.2"}, the loss written by
		    // String.valueOf(double).
		    String[] resultArray = new String[parts.length+1];
		    System.arraycopy(parts, 0, resultArray, 0, parts.length);
		    resultArray[parts.length] = String.valueOf(pl);
		    
		    return resultArray;
		}
		else {return null;} //a "failure"
	}
	
    public static String checkCarrier(String physicalInterfaceName) {
    	// returns null upon failure to check, returns "OK" if interface exists and has a carrier, returns "NO-CARRIER" if interface exists but has no carrier, returns "NO-INTERFACE" if interface is not present
    	
		String[] cmdArgs = {"/bin/sh", "-c", ""};
		// The ip link output is captured with its stderr discarded: empty output means the device
		// does not exist, a NO-CARRIER flag in it means no carrier, and anything else counts as
		// OK.
		String cmd="RES=$(ip link sh dev \"$1\" 2>/dev/null); if [ \"$RES\" == \"\" ]; then echo NO-INTERFACE; elif echo \"$RES\"|grep -q \"NO-CARRIER\"; then echo NO-CARRIER; else echo OK; fi";
        // "sh" fills $0, so the interface name arrives as $1 and is never spliced into the script
        // text.
        cmdArgs = new String[] {"/bin/sh", "-c", cmd, "sh", physicalInterfaceName};

        Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmdArgs);
		} catch (IOException e) {
			logger.warn("Exception thrown while executing cmd:{}. Details:",cmd,e);
		}
			
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

		String rawResults;
		StringBuilder sb=new StringBuilder();
		String errorLine = null;
        try {
			while ((rawResults = stdInput.readLine()) != null) {
				sb.append(rawResults);
				sb.append("\n");
			}
		} catch (IOException e) {
			logger.warn("Failed to process stdin result from cmd:{}. Details:",cmd,e);
			return null;
		}
        
        boolean displayedCmdOnce=false;
        try {
	        while ((errorLine = stdError.readLine()) != null) {
	        	if (!displayedCmdOnce) {
	        		logger.warn("Error output while running cmd: {}",cmd);
	        		displayedCmdOnce = true;
	        	}
	        	logger.warn(errorLine);
	        }
        } catch (IOException e) {
			logger.warn("Failed to process stderr result from cmd:{}. Details:",cmd,e);
			return null;
		}

		boolean plzWait=true;
		int returnValue=-1;
		while (plzWait) {
			try {
				returnValue = proc.waitFor();
				plzWait = false;
			} catch (InterruptedException e) {
				// no need to do anything
			}
		}
		if (returnValue==0) { // success 
		    // The regex removes each newline together with the rest of the line after it, leaving
		    // only the first line; e.g. "OK\n" becomes "OK".
		    return sb.toString().replaceAll("\n.*",""); // only the first line contains OK or NO-CARRIER
		}
		else {return null;}
	}
    
    /**
     * Runs the GSM info script directly with the interface name as its argument and, on exit 0,
     * returns all of its stdout with every line ending in "\n"; any other exit gives null and
     * stderr is only logged.
     */
    public static String fetchGSMInfo(String interfaceName) {
		String[] cmdArgs = {"/bin/sh", "-c", ""};
		String cmd="/opt/bratefen-scripts/fetch-gsm-info.sh "+interfaceName;
        cmdArgs = new String[] {"/opt/bratefen-scripts/fetch-gsm-info.sh", interfaceName};

        Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmdArgs);
		} catch (IOException e) {
			logger.warn("Exception thrown while executing cmd:{}. Details:",cmd,e);
		}
			
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

		String rawResults;
		StringBuilder sb=new StringBuilder();
		String errorLine = null;
        try {
			while ((rawResults = stdInput.readLine()) != null) {
				sb.append(rawResults);
				sb.append("\n");
			}
		} catch (IOException e) {
			logger.warn("Failed to process stdin result from cmd:{}. Details:",cmd,e);
			return null;
		}
        
        boolean displayedCmdOnce=false;
        try {
	        while ((errorLine = stdError.readLine()) != null) {
	        	if (!displayedCmdOnce) {
	        		logger.warn("Error output while running cmd: {}",cmd);
	        		displayedCmdOnce = true;
	        	}
	        	logger.warn(errorLine);
	        }
        } catch (IOException e) {
			logger.warn("Failed to process stderr result from cmd:{}. Details:",cmd,e);
			return null;
		}

		boolean plzWait=true;
		int returnValue=-1;
		while (plzWait) {
			try {
				returnValue = proc.waitFor();
				plzWait = false;
			} catch (InterruptedException e) {
				// no need to do anything
			}
		}
		if (returnValue==0) { // success 
		    return sb.toString();
		}
		else {return null;}
	}
    
    /**
     * Same pattern as fetchGSMInfo for the device-name script; the result keeps each line's
     * trailing newline, so a one-line answer "x" comes back as "x\n".
     */
    public static String getGSMDeviceNameFromNetName(String interfaceNetName) {
		String[] cmdArgs = {"/bin/sh", "-c", ""};
		String cmd="/opt/bratefen-scripts/getGSMDeviceNameFromNetName.sh "+interfaceNetName;
        cmdArgs = new String[] {"/opt/bratefen-scripts/getGSMDeviceNameFromNetName.sh", interfaceNetName};

        Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmdArgs);
		} catch (IOException e) {
			logger.warn("Exception thrown while executing cmd:{}. Details:",cmd,e);
		}
			
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

		String rawResults;
		StringBuilder sb=new StringBuilder();
		String errorLine = null;
        try {
			while ((rawResults = stdInput.readLine()) != null) {
				sb.append(rawResults);
				sb.append("\n");
			}
		} catch (IOException e) {
			logger.warn("Failed to process stdin result from cmd:{}. Details:",cmd,e);
			return null;
		}
        
        boolean displayedCmdOnce=false;
        try {
	        while ((errorLine = stdError.readLine()) != null) {
	        	if (!displayedCmdOnce) {
	        		logger.warn("Error output while running cmd: {}",cmd);
	        		displayedCmdOnce = true;
	        	}
	        	logger.warn(errorLine);
	        }
        } catch (IOException e) {
			logger.warn("Failed to process stderr result from cmd:{}. Details:",cmd,e);
			return null;
		}

		boolean plzWait=true;
		int returnValue=-1;
		while (plzWait) {
			try {
				returnValue = proc.waitFor();
				plzWait = false;
			} catch (InterruptedException e) {
				// no need to do anything
			}
		}
		if (returnValue==0) { // success 
		    return sb.toString();
		}
		else {return null;}
	}

    
    /**
     * Wraps cmd the same way as runCommands but without redirection, so stdout and stderr are
     * captured and returned with the exit code. The exit code is not interpreted here; callers
     * decide what counts as success. Null comes back only when reading a stream fails.
     */
    public static SystemCommandReturnData runCommandGetOutput(String cmd, boolean logIt) {
    	
        String[] cmdArgs={"/bin/sh", "-c", ""};
        String cmdAct="CMD='"+cmd+"';/bin/sh -c \"$CMD\"";
        cmdArgs[2]=cmdAct;
        if (logIt) {
	        logger.info("I will now try to execute the following command: {}" , cmd);
	        }

        Process p = null;
        try {
        	p = Runtime.getRuntime().exec(cmdArgs);
		} catch (IOException e) {
			logger.warn("Exception thrown while executing cmd:{}. Details:",cmd,e);
		}
        
		// Stdout is drained before stderr, then the exit code is collected.
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		
		// read the output from the command
		StringBuilder sbOut=new StringBuilder();
		String rawResults=null;
		try {
			while ((rawResults = stdInput.readLine()) != null) {
				sbOut.append(rawResults);
				sbOut.append("\n");
			}
		} catch (IOException e) {
			logger.warn("Failed to process stdin result from cmd:{}. Details:",cmd,e);
			return null;
		}
        
		// read any errors from the attempted command
		StringBuilder sbErr=new StringBuilder();
		String errorLine=null;
		try {
			while ((errorLine = stdError.readLine()) != null) {
			sbErr.append(errorLine);
			sbErr.append("\n");
			}
		} catch (IOException e) {
			logger.warn("Failed to process stderr result from cmd:{}. Details:",cmd,e);
			return null;
		}
		
		boolean plzWait=true;
		int returnValue=-1;
		while (plzWait) {
			try {
				returnValue = p.waitFor();
				plzWait = false;
			} catch (InterruptedException e) {
				// no need to do anything
			}
		}
		// Each captured line carries a trailing "\n", and a stream that printed nothing yields an
		// empty string.
		return new SystemCommandReturnData(sbOut.toString(), sbErr.toString(), returnValue);
	}

}
