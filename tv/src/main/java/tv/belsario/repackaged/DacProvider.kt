package tv.belsario.repackaged

import com.matter.casting.support.DACProvider

/**
 * The casting app's device attestation credentials, which MatterInitializer hands to the Matter
 * SDK. The stand-in commissioner checks none, so there is nothing to provide.
 */
class DacProvider : DACProvider
