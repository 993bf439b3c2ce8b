package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.Address;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.util.ByteUtils;

/**
 * A TCP/IP address.
 */
public final class TcpIpAddress implements Address {

	/**
	 * Start of the dynamic port range; allocate wraps back here.
	 */
	private static int nextPort = 49152;

	protected byte[] address = new byte[] { 0, 0, 0, 0 }; // IPv4 32-bit address.

	protected int port = -1;

	/**
	 * Both matches and equals compare kind; a different kind never matches.
	 */
	protected int kind = 0;

	// Whether the address and the port are set.
	protected boolean hasAddress = false;

	protected boolean hasPort = false;

	public TcpIpAddress() {
	}

	public TcpIpAddress(byte[] address, int port) {
		if (address != null) {
			// A copy: setAddress and copyFrom write into this array, which must not be the caller's.
			this.address = address.clone();
			this.hasAddress = true;
		}
		if (port >= 0) {
			this.port = port;
			this.hasPort = true;
		}
		this.kind = 1;
	}

	@Override
	public final boolean matches(final Address rhs) {
		boolean match = true;

		// Returns true only for a TcpIpAddress of the same kind where each of address and port is
		// either set on both sides and equal, or unset on both.
		if (rhs != null && rhs instanceof TcpIpAddress) {
			TcpIpAddress that = (TcpIpAddress) rhs;
			if (kind == that.kind) {
				if (hasAddress || that.hasAddress) {
					if (hasAddress && that.hasAddress) {
						for (int i = 0; match && i < 4; i++) {
							match = (that.address[i] == address[i]);
						}
					} else {
						match = false;
					}
				}
				if (match) {
					if (hasPort || that.hasPort) {
						if (hasPort && that.hasPort) {
							match = (port == that.port);
						} else {
							match = false;
						}
					}
				}
			} else {
				match = false;
			}
		} else {
			match = false;
		}

		return match;
	}

	/**
	 * Determines if this address is covered by the specified address, which
	 * means that this address is at least as discrete as the specified address.
	 *
	 * @param rhs -
	 *            the other address or null, which is considered to be none
	 *            address.
	 *
	 * @return true or false.
	 */
	public final boolean isCoveredBy(final Address rhs) {
		boolean match = false;

		if (rhs != null && rhs instanceof TcpIpAddress) {
			TcpIpAddress that = (TcpIpAddress) rhs;
			// A kind of 0 on rhs acts as a wildcard for any kind.
			if (kind == that.kind || that.kind == 0) {
				// the address.
				match = true;
				// Any field rhs leaves unset matches everything, so an rhs with no address and no
				// port covers any address of a matching kind.
				if (that.hasAddress) {
					if (hasAddress) {
						match = true;
						for (int i = 0; match && i < 4; i++) {
							match = (that.address[i] == address[i]);
						}
					} else {
						match = false;
					}
				}
				if (match) {
					// OK, the IP address does match. Let's compare the ports
					// now.
					match = (!that.hasPort || (hasPort && that.hasPort && (port == that.port)));
				}
			}
		}

		return match;
	}

	public final void markPort() {
		hasPort = true;
	}

	public final void markAddress() {
		hasAddress = true;
	}

	public final void setKind(final int value) {
		kind = value;
	}

	public final int getPort() {
		return port;
	}

	public final void copyFrom(final TcpIpAddress source) {
		port = source.port;
		kind = source.kind;
		System.arraycopy(source.address, 0, address, 0, 4);
		hasAddress = source.hasAddress;
		hasPort = source.hasPort;
	}

	public final void setPort(final int value) {
		port = value;
	}

	/**
	 * Copies into the existing array; value must hold at least 4 bytes.
	 */
	public final void setAddress(final byte[] value) {
		for (int i = 0; i < 4; i++) {
			address[i] = value[i];
		}
	}

	public final byte[] getAddress() {
		return address;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(ByteUtils.formatIpAddress(address)).append(":").append(port).append(" ").append(kind);
		return builder.toString();
	}

	/**
	 * Not synchronized; ports run 49152 to 65534, and 65535 is never handed out.
	 */
	public static TcpIpAddress allocate(final byte[] localAddress) throws LayerException {
		if (nextPort >= 65535) {
			nextPort = 49152;
		}

		return new TcpIpAddress(localAddress, nextPort++);
	}

	@Override
	public final boolean equals(Object o) {
		boolean result = (this == o);
		if (!result && o instanceof TcpIpAddress) {
			final TcpIpAddress rhs = (TcpIpAddress) o;
			// Port is compared only when set; address bytes are compared only when set and of
			// equal length.
			result = (hasAddress == rhs.hasAddress && kind == rhs.kind && hasPort == rhs.hasPort && (!hasPort || port == rhs.port));

			if (result && hasAddress) {
				if (address.length == rhs.address.length) {
					for (int i = 0; result && i < address.length; ++i) {
						result = (address[i] == rhs.address[i]);
					}
				}
			}
		}
		return result;
	}

}
