package co.jalrizo.corelib;

/**
 * Holds the two addresses that describe one tunnel.
 */
public class TunnelSettings{
	
	// IP address public facing tunnel server is presenting
	String remoteip;
	// Our local IP address for this tunnel
	String localip;

}
