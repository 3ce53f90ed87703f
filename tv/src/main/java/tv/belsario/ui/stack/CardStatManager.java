package tv.belsario.ui.stack;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Date;

import tv.belsario.model.session.BelsarioStorage;

/**
 * Records when each card was last shown, as epoch milliseconds in BelsarioStorage under the enum
 * name. A stored value of 0 means the card was never shown.
 */
public class CardStatManager {

    /**
     * REALLY_LONG_TIME_IN_HOURS = 876000 Hrs = 100 years
     */
    public static final int REALLY_LONG_TIME_IN_HOURS = 876000;

    /**
     * REALLY_LONG_TIME_IN_DAYS = 365 * 100 = 100 years
     */
    public static final int REALLY_LONG_TIME_IN_DAYS = 365 * 100;

    /**
     * Held in memory only. Unlike the stored timestamps, it starts false for each new instance.
     */
    public boolean hasAnyCardBeenShownInThisSession = false;

    /**
     * Sets a flag to indicate a card has been shown and keeps the date stat
     * @param card
     */
    public void logCardShown(@NonNull Card card) {
        // Guards against a null card despite @NonNull; nothing is stored in that case.
        if(card == null) return;

        hasAnyCardBeenShownInThisSession = true;

        // Any card
        long anyCardLastShownTime = new Date().getTime();
        // ANY is stamped on every call, so it holds the time of the most recent card of any kind.
        BelsarioStorage.putLong(Card.ANY.name(), anyCardLastShownTime);

        // Card specific
        long cardLastShownTime = new Date().getTime();
        BelsarioStorage.putLong(card.name(), cardLastShownTime);
    }

    /**
     * logCardShown, and the time under that key too, for a card shown for one of several things
     * (a smart handoff card for one of its apps).
     */
    public void logCardShown(@NonNull Card card, @NonNull String key) {
        logCardShown(card);
        BelsarioStorage.putLong(card.name() + "_" + key, new Date().getTime());
    }

    /**
     * Checks if a card has been shown time to date
     * @param card
     * @return true/false
     */
    public boolean hasCardBeenShown(@NonNull Card card) {

        // if no stat available, then that card has never been shown
        if (BelsarioStorage.getLong(card.name()) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Finds the time elapsed (in Hrs) since this card was last shown
     *
     * @param card
     */
    public long hoursSinceCardShown(@NonNull Card card) {

        if (card == null) return REALLY_LONG_TIME_IN_HOURS;

        // if no timestamp available, then that card has never been shown
        long cardLastShownTime = BelsarioStorage.getLong(card.name());
        // When no stamp exists, the sentinel makes callers comparing against a threshold treat the
        // card as shown long ago.
        if (cardLastShownTime == 0) {
            return REALLY_LONG_TIME_IN_HOURS;
        }

        long currentTime = new Date().getTime();
        // Integer division truncates, so 119 elapsed minutes gives 1 hour. A clock set backwards
        // gives a negative result.
        return (currentTime - cardLastShownTime) / (1000 * 60 * 60);
    }

    /**
     * Finds the time elapsed (in days) since this card was last shown
     *
     * @param card
     */
    public long daysSinceCardShown(@NonNull Card card) {

        if (card == null) return REALLY_LONG_TIME_IN_DAYS;

        // if no timestamp available, then that card has never been shown
        long cardLastShownTime = BelsarioStorage.getLong(card.name());
        if (cardLastShownTime == 0) {
            return REALLY_LONG_TIME_IN_DAYS;
        }

        long currentTime = new Date().getTime();
        // Truncates too: 36 elapsed hours gives 1 day.
        return (currentTime - cardLastShownTime) / (1000 * 60 * 60 * 24);
    }

    /**
     * Finds the time elapsed (in days) since this card was last shown for that key
     */
    public long daysSinceCardShown(@NonNull Card card, @NonNull String key) {
        long cardLastShownTime = BelsarioStorage.getLong(card.name() + "_" + key);
        if (cardLastShownTime == 0) {
            return REALLY_LONG_TIME_IN_DAYS;
        }
        return (new Date().getTime() - cardLastShownTime) / (1000 * 60 * 60 * 24);
    }

    // Visible for testing
    @VisibleForTesting
    public void reset() {
        // Removes the stamp of every card. hasCardBeenShown then returns false for all cards.
        for (Card c : Card.values()) {
            BelsarioStorage.removeKey(c.name());
        }
    }

}
