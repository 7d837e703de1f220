// Stand-in for the JDK 8 interface sun.net.spi.nameservice.NameServiceDescriptor (removed after JDK 8).
package sun.net.spi.nameservice;

public interface NameServiceDescriptor {

	NameService createNameService() throws Exception;

	String getProviderName();

	String getType();
}
