package org.solrirel.link.core.api;

/**
 * The vote-pickup contract, split out of {@link ApiClient}. Each method throws an
 * {@link ApiException} on failure.
 */
public interface VoteApi {

    /**
     * Fetches one page of pending votes.
     *
     * @param limit page size
     */
    PendingVotesPage pendingVotes(String cursor, int limit) throws ApiException;

    /** Marks a vote delivered. */
    void confirmVote(String voteId) throws ApiException;
}
