// Replacement of the SmartFox 2X client API used by Meslang: where the client connects.
package sfs2x.client.util;

public class ConfigData {
    private String host;
    private int port;
    private int httpPort;
    private String zone;

    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
    public void setZone(String zone) { this.zone = zone; }
    /** The replacement always uses the socket; there is no HTTP tunnel to turn on or off. */
    public void setUseBBox(boolean useBBox) { }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public int getHttpPort() { return httpPort; }
    public String getZone() { return zone; }
}
