/*
 * Holds one server liveness reply and estimates the server's clock offset from this device,
 * allowing for half the round trip; replies sort by that offset.
 */
package es.cyrirex.adys.android.fichajes.modelo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ApiAlive implements Comparable<ApiAlive> {

	private String clientIpAddress = null;
	private Long now = System.currentTimeMillis();
	private Long clientTimestamp;
	private Long serverTimestamp;
	
	// Half of the round trip between the client timestamp and now
	private Long getLatencyInMillis() {
		return clientTimestamp==null?0L:(this.now - this.clientTimestamp) / 2;
	}
	/**
	 * Example: client 1000, now 1200, server 5000 gives latency 100 and delta 5000 - 1200 + 100 =
	 * 3900.
	 */
	public Long getDeltaFromServer() {
		return this.serverTimestamp - this.now + getLatencyInMillis();
	}

	public boolean isAllowedIPAddress() {
		return (this.clientIpAddress != null);
	}

	@Override
	public int compareTo(ApiAlive o) {
		return this.getDeltaFromServer().compareTo(o.getDeltaFromServer());
	}
	
}
