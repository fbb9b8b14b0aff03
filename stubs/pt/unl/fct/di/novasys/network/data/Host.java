/*
 * Stand-in for the messaging framework's Host (the framework is served by no registry): an
 * endpoint, address and port.
 */
package pt.unl.fct.di.novasys.network.data;

import java.net.InetAddress;
import java.util.Objects;

public class Host {

	private final InetAddress address;
	private final int port;

	public Host(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Host h && port == h.port && address.equals(h.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, port);
	}

	@Override
	public String toString() {
		return address.getHostAddress() + ":" + port;
	}
}
