package tv.belsario.api;

/**
 * Two modes only: follow configuration or force show; none forces hiding.
 */
public enum SmartHandoffCardVisibility {
	// Show / Hide the Smart Handoff Card based on what is configured
	SmartHandoffCardVisibilityShowHideBasedOnConfiguration,

	// Always show the Smart Handoff Card
	SmartHandoffCardVisibilityForceShow;
}
