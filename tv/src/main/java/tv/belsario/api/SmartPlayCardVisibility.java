package tv.belsario.api;

/**
 * Whether smart play shows its device card: as configured, always, or never.
 */
public enum SmartPlayCardVisibility {
	// Show / Hide the Smart Play Card based on what is configured
	SmartPlayCardVisibilityShowHideBasedOnConfiguration,

	// Always show the Smart Play Card
	SmartPlayCardVisibilityForceShow,

	// Never show the Smart Play Card
	SmartPlayCardVisibilityForceHide;
}
