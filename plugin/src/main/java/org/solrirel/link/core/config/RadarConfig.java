/*
 * Immutable holder for the settings read from config.yml. The constructor stores each argument as
 * given, with no checks and no defaults, and every accessor returns its field unchanged.
 * hasProxySecret is the only value derived from the stored settings.
 */
package org.solrirel.link.core.config;

import java.net.URI;
import java.time.Duration;

import org.solrirel.link.core.rewards.RewardPlan;

/**
 * The settings Radar reads from {@code config.yml}.
 */
public final class RadarConfig {

  private final URI apiUrl;
  private final String apiKey;
  private final String serverSlug;
  private final boolean sendJoins;
  private final boolean behindProxy;
  private final Duration votePollInterval;
  private final boolean offlineRewards;
  private final ProxyRewards proxyRewards;
  private final String proxySecret;
  private final RewardPlan rewards;

  /**
   * Arguments are assigned directly, so rewards is the same object the caller passed in.
   */
  public RadarConfig(
      URI apiUrl,
      String apiKey,
      String serverSlug,
      boolean sendJoins,
      boolean behindProxy,
      Duration votePollInterval,
      boolean offlineRewards,
      ProxyRewards proxyRewards,
      String proxySecret,
      RewardPlan rewards) {
    this.apiUrl = apiUrl;
    this.apiKey = apiKey;
    this.serverSlug = serverSlug;
    this.sendJoins = sendJoins;
    this.behindProxy = behindProxy;
    this.votePollInterval = votePollInterval;
    this.offlineRewards = offlineRewards;
    this.proxyRewards = proxyRewards;
    this.proxySecret = proxySecret;
    this.rewards = rewards;
  }

  /**
   * The Radar API endpoint.
   */
  public URI apiUrl() {
    return apiUrl;
  }

  /**
   * The API key of this server.
   */
  public String apiKey() {
    return apiKey;
  }

  /**
   * The server's slug.
   */
  public String serverSlug() {
    return serverSlug;
  }

  /**
   * Whether player joins are sent.
   */
  public boolean sendJoins() {
    return sendJoins;
  }

  /**
   * Whether the server sits behind a proxy.
   */
  public boolean behindProxy() {
    return behindProxy;
  }

  /**
   * How often votes are polled.
   */
  public Duration votePollInterval() {
    return votePollInterval;
  }

  /**
   * Whether rewards are given for players who are offline.
   */
  public boolean offlineRewards() {
    return offlineRewards;
  }

  /**
   * How rewards are handled on a proxy.
   */
  public ProxyRewards proxyRewards() {
    return proxyRewards;
  }

  /**
   * The secret shared with the proxy; may be empty.
   */
  public String proxySecret() {
    // Returned as stored, even when it is too short for hasProxySecret to accept it.
    return proxySecret;
  }

  /**
   * The proxy secret is configured and at least 16 characters long.
   */
  public boolean hasProxySecret() {
    // Length alone decides: a 15-character secret gives false and a 16-character one gives true.
    // The contents are not looked at. proxySecret must be non-null here because length() is called
    // on it.
    return proxySecret.length() >= ConfigLoader.MIN_PROXY_SECRET_LENGTH;
  }

  /** The reward actions this server runs for each vote. */
  public RewardPlan rewards() {
    return rewards;
  }
}
