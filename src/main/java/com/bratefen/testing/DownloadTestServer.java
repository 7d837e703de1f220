/*
 * Serves a block of random bytes to the first client on port 33333 and reports how long the write
 * took. Constructing it starts run on a new thread, which accepts one connection, then closes both
 * sockets in the finally block.
 */
package com.bratefen.testing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class DownloadTestServer implements Runnable {
	int testSize=1024*1024;
	
	public DownloadTestServer (String testSizeStr) {
		this.testSize=(int)(1024*1024*Double.parseDouble(testSizeStr));
		new Thread(this).start();
	}
	public DownloadTestServer () {
		new Thread(this).start();
	}

	public void run() {
		Socket s = null;
		ServerSocket srvsock = null;
		long start=0,end;
		int bytesWritten=0;
		try {
			byte[] testData=new byte[testSize];
			// The buffer is filled before accepting, so generation time stays out of the
			// measurement.
			for(int i=0;i<testSize;i++) {
				testData[i]=(byte)(256*Math.random());
			}
			int off=0;
			int len=testSize;
			srvsock=new ServerSocket(33333);// throws IOException
			System.out.println("READY to accept connection");
			s = srvsock.accept();
			// Timing covers only the single write call until it returns.
			start=new Date().getTime();
			OutputStream os=s.getOutputStream();
			os.write(testData,off,len);
			end=new Date().getTime();
			// This guards the division below; for example, 1048576 bytes in 4ms prints 262144.
			if(start==end) {
				System.out.println("WOW <1ms transfer!!!");
				return;
			}
			System.out.println("Writing "+testSize+"bytes lasted for "+(end-start)+"ms @"+(len/(end-start))+"kbytes/s");
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(s!=null) s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(srvsock!=null) srvsock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	public static void main(String[] args) {
		new DownloadTestServer(args[0]);
	}

}
