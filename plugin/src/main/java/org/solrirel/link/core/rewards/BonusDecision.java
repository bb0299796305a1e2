/*
 * Passed to LocalDelivery.runNow to choose who settles the bonus; deliver always uses LOCAL.
 */
package org.solrirel.link.core.rewards;

/**
 * How the streak bonus of a reward is decided.
 * <p>
 * {@link #LOCAL} asks the {@link BonusGuard}, {@link #GIVE} always gives the bonus and {@link #SKIP} never does.
 */
public enum BonusDecision {
    LOCAL,
    GIVE,
    SKIP;
}
