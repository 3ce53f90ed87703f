package tv.belsario.repackaged

/**
 * The layout changes that MultiViewLayoutEngine can animate.
 */
enum class LayoutTransitionType { MINI_TO_FULL_MINUS_MINI, FULL_TO_MINI, MINI_TO_FULL }
