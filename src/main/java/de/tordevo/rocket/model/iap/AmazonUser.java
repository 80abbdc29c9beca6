package de.tordevo.rocket.model.iap;

/**
 * An immutable pairing of an Amazon user id with its marketplace. A changed id always leads to a
 * new instance.
 */
public class AmazonUser {
    /**
     * The currently active Amazon userId.
     */
    private final String userId;

    /**
     * The currently active marketplace.
     */
    private final String marketplace;

    /**
     * @return Returns the Amazon userId of this user.
     */
    public String getUserId() {
        return userId;
    }

    public AmazonUser(final String pUserId, final String pMarketplace) {
        this.userId = pUserId;
        this.marketplace = pMarketplace;
    }
}
