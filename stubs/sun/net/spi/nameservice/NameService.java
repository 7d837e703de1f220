// Stand-in for the JDK 8 interface sun.net.spi.nameservice.NameService (removed after JDK 8).
package sun.net.spi.nameservice;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface NameService {

	InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException;

	String getHostByAddr(byte[] addr) throws UnknownHostException;
}
