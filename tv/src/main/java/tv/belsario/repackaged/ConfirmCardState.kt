/*
 * A card-confirmation state that takes the current device from CardManager when it starts and
 * hands it to the card through getCardData. When the card is dismissed, it notifies CardManager
 * before the base class handles the dismissal.
 */
package tv.belsario.repackaged

import androidx.fragment.app.Fragment
import tv.belsario.utils.Logger

class ConfirmCardState(parentStateManager: HierarchicalState) : BaseState(parentStateManager), ConfirmCard.CardListener {
    private var cardData: DeviceInstance? = null

    override fun prepare(): Boolean {
        if (!super.prepare()) {
            return false
        }
        analyticsSession = AnalyticsLogger.getInstance().createSession(this)
        return true
    }

    override fun start(): Boolean {
        if (!super.start()) {
            return false
        }
        cardData = CardManager.getInstance().getCurrentDevice()
        // This runs prepare again after a successful start, which opens another analytics session;
        // the result of that call is discarded.
        prepare()
        return true
    }

    override fun getCardData(): DeviceInstance? {
        return this.cardData
    }

    override fun onOkTapped() {
        Logger.d(host, "userDidTapOkButton")
    }

    override fun cardWasDismissed(fragment: Fragment?) {
        // CardManager hears of the dismissal before the base class runs its own dismissal
        // handling.
        CardManager.getInstance().onCardDismissed()
        super.cardWasDismissed(fragment)
    }
}
