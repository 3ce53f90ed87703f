package tv.belsario.ui.presentations.cards.implementations.switchVideo;

/**
 * The switch video card of the styleable layouts: the classic card, whose views take their look
 * from the theme.
 */
public class StyleableSwitchVideoCardFragment extends ClassicSwitchVideoCardFragment {
}
