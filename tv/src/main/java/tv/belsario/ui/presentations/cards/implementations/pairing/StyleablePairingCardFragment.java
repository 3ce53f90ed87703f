package tv.belsario.ui.presentations.cards.implementations.pairing;

/**
 * The pairing card of the styleable layouts: the classic card's PIN pad, whose views take their
 * look from the theme's vzb_pairingScreen_* styles. VariablePairingCardFragment builds on it.
 */
public class StyleablePairingCardFragment extends ClassicPairingCardFragment {
}
