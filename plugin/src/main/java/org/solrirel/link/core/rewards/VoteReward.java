/*
 * Immutable value that holds a reward's command list and label, with equality based on both
 * fields.
 */
package org.solrirel.link.core.rewards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A vote reward: the commands to run and its label.
 */
public final class VoteReward {

    private final List<String> commands;
    private final String label;

    public VoteReward(List<String> commands, String label) {
        // Copying the list first means later changes to the caller's list do not reach the reward,
        // and a null list throws.
        this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
        this.label = label;
    }

    public List<String> commands() {
        return commands;
    }

    /** The reward's label. */
    public String label() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VoteReward)) {
            return false;
        }
        VoteReward other = (VoteReward) o;
        return commands.equals(other.commands)
                && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commands, label);
    }

    @Override
    public String toString() {
        // Shows only the number of commands, not the command text.
        return "VoteReward[commands=" + commands.size() + ", label=" + label + "]";
    }
}
