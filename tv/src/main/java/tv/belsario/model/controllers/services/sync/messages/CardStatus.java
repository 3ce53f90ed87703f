/*
 * Mutable public holder for one card's id, link URL and image URL. A new card starts with fixed
 * default strings, and it prints by id only.
 */
package tv.belsario.model.controllers.services.sync.messages;

/**
 * CardStatus holds the state for a card on the TV.
 */
public class CardStatus {

    public String id;
    public String url;
    public String image;
    public static enum DisplayStatus { HIDDEN, SHOWING };

    public CardStatus() {
        // The defaults keep every field non-null, so toString and readers never see null here.
        id = "UNKNOWN";
        url = "http://www.amazon.com/Veuve-Clicquot-Yellow-Label-Champagne/dp/B00LCIU7DE/ref=sr_1_1?ie=UTF8&qid=1430848282&sr=8-1&keywords=champagne";
        image = "http://greatwinenews.com/vineyard/uploads/2012/11/2010_J-bottle-montage_300dpi-1.jpg";
    }

    @Override
    public String toString() {
        return "[CardStatus Id = " + id + "]";
    }
}
