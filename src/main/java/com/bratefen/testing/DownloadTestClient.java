/*
 * Measures download throughput by connecting to port 33333, reading a fixed number of bytes and
 * printing the elapsed time and rate. Each constructor sets the target and size, then immediately
 * starts run on a new thread, so fields must be assigned before that call.
 */
package com.bratefen.testing;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class DownloadTestClient implements Runnable {
	int testSize=1024*1024;
	boolean ovpnserverside;
	String ipAddr=null;
	
	public DownloadTestClient(boolean ovpnserverside) {
		this.ovpnserverside=ovpnserverside;
		new Thread(this).start();
	}

	public DownloadTestClient(String ipAddr,String testSizeStr) {
		this.ipAddr=ipAddr;
		// Size is given in mebibytes, so "0.5" becomes 524288 bytes; the cast truncates fractions.
		this.testSize=(int)(1024*1024*Double.parseDouble(testSizeStr));
		new Thread(this).start();
	}

	public void run() {
		try (Socket s = new Socket()) {
			byte[] testData=new byte[testSize];
			int totalRead=0,bytesRead=0;
		    // Without an explicit address, the boolean picks one of two fixed hosts.
		    InetSocketAddress endpoint = new InetSocketAddress(ipAddr==null?(ovpnserverside?"10.8.0.6":"10.8.0.1"):ipAddr, 33333);
			s.connect(endpoint);
			InputStream is=s.getInputStream();
			long start;
			long end;
			start=new Date().getTime();
			while(totalRead<testSize) {
				// The buffer is overwritten on each read; only the running byte count matters.
				bytesRead=is.read(testData);
				if(bytesRead<0) {
					System.out.println("PAKETO EPAIKSE LATHOS OLA KOPIKE H GRAMMH KSEROGOTI");
					return;//stream ended before all data arrived
				}
				else totalRead+=bytesRead;
			}
			end=new Date().getTime();
			// Equal timestamps would divide by zero in the rate below.
			if(start==end) {
				System.out.println("WOW <1ms transfer!!!");
				return;
			}
			System.out.println("Reading "+totalRead+"bytes lasted for "+(end-start)+"ms @"+(totalRead/(end-start))+"kbytes/s");
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void main(String[] args) {
		new DownloadTestClient(args[0],args[1]);
	}

}
