/*
 * Functional interface: send returns the accepted count, which JoinBatcher adds to its sent total,
 * or throws ApiException.
 */
package org.solrirel.link.core.joins;

import java.util.List;

import org.solrirel.link.core.api.ApiException;
import org.solrirel.link.core.api.JoinEntry;

/**
 * Sends a batch of joins to the Radar API and reports how many were accepted.
 */
@FunctionalInterface
public interface JoinSender {

  int send(List<JoinEntry> entries) throws ApiException;
}
