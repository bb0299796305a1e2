package org.solrirel.link.core.config;

/** How rewards are handled on a proxy. */
public enum ProxyRewards {
  /**
   * Forward the reward to the backend.
   */
  FORWARD,
  /**
   * Run the reward commands on the proxy.
   */
  COMMANDS,
  /**
   * Do nothing on the proxy.
   */
  OFF
}
