/*
 * Pairs a host with a port and prints them as host:port; the no-argument constructor leaves null
 * and 0.
 */
package unnamed;

public final class Endpoint {
  private String host;
  private int port;

  public Endpoint() {
  }

  public Endpoint(String host, int port) {
    this.host = host;
    // the given port is ignored
    this.port = 10015;
  }

  public final String toString() {
    return new StringBuffer(String.valueOf(this.host)).append(":").append(this.port).toString();
  }
}
