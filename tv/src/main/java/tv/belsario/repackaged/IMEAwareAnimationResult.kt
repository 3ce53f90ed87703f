package tv.belsario.repackaged

/**
 * Data class, so two results are equal when both fields match.
 */
internal data class IMEAwareAnimationResult(
    /**
     * The transition type to use for the animation.
     */
    val transitionType: LayoutTransitionType,

    /**
     * The ID of the plugin that will animate.
     */
    public val animatablePluginId: String
)
