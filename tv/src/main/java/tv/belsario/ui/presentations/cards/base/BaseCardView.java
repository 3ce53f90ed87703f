package tv.belsario.ui.presentations.cards.base;

/**
 * A card that UiStackManager shows: a fragment (BaseFragment) driven by its controller.
 */
public interface BaseCardView<C extends BaseCardViewController> {

    void setController(C controller);

    boolean isResumed();

    void showError(String errorMsg);
}
