package org.bralavex.awsmock.container.awsmockcontainer.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * HTTP helpers.
 */
public final class HttpUtils {

  private HttpUtils() {
  }

  /**
   * Returns a local TCP port that is free at the time of the call.
   *
   * @return free port
   * @throws IOException if no port can be opened
   */
  public static int getRandomPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
