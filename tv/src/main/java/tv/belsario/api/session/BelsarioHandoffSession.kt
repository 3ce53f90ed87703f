package tv.belsario.api.session

import tv.belsario.repackaged.SmartHandoffDevice as HandoffDevice

/**
 * Active handoff session for this app. Created when the SDK
 * transitions to CONNECTED state, torn down when it leaves that state.
 */
class BelsarioHandoffSession(device: HandoffDevice) {

    /**
     * Every member is built from the same device at construction; tearDown releases only the event
     * manager.
     */
    val belsarioScreen: BelsarioScreen = BelsarioScreen(device)

    val eventManager: BelsarioEventManager =
        BelsarioEventManager(device.eventSource)

    val campaignInfo: BelsarioHandoffCampaignInfo =
        BelsarioHandoffCampaignInfo(device.campaignConfig())

    internal fun tearDown() {
        eventManager.tearDown()
    }
}
