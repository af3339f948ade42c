package de.evbenia.persistence.repository;

/**
 * Implementing this provider is necessary to realise multi-user support.
 *
 */
public interface IMultiUserHandler {

    /**
     * @return True if this Repository Persistence Provider supports multiple users.
     */
    public boolean isHandlingMultipleUsers();

    /**
     * Asks whether the user's session is managed by only one user or multiple.
     *
     * @return True if there has been only single user in this session.
     */
    public boolean isSingleUser();

    /**
     * Called by data sources to find out whether their data changes have to be associated with the
     * current user or with the whole group.
     *
     * @param userId The user id as provided / read from local data.
     * @return True if data came from the current session user.
     */
    public boolean isCurrentUserId(String userId);
}
