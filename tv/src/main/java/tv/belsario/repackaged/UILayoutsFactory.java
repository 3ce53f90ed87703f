/*
 * Creates card layouts from a class name. A name found in CLASS_MAP is handed to the mapped
 * factory class, which is built through reflection with this factory's LayoutsConfig, initialised
 * with its factoryContext and asked to create the same name. Any other name is loaded and built
 * through its public no-argument constructor. Each caught reflection error is printed and logged,
 * and the method then returns null.
 */
package tv.belsario.repackaged;

import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.utils.Logger;

public class UILayoutsFactory extends CardPluginFactoryBase {

    private static final String LOG_TAG = "UILayoutsFactory";
    // Maps a card class name to the factory class that creates its layout
    private static final Map<String, String> CLASS_MAP = new HashMap<String, String>() {{
        put(InfoCard.InfoCardKey.class.getName(), InfoCardLayout.class.getName());
        put(ListCard.CardListener.class.getName(), ListCardLayout.class.getName());
        put(TracksCard.TracksListener.class.getName(), LayoutsCardProvider.class.getName());
        put(GuidedInstallCard.GuidedInstallView.class.getName(), CardViewFactory.class.getName());
        put(BannerCard.BannerCardKey.class.getName(), BannerCardLayout.class.getName());
        put(TileCard.TileCardKey.class.getName(), TileCardLayout.class.getName());
        put(ButtonCard.ButtonCardKey.class.getName(), ButtonCardLayout.class.getName());
        put(TextCard.CardContractView.class.getName(), TextCardLayout.class.getName());
        put(ImageCard.ImageCardKey.class.getName(), CardPluginFactory.class.getName());
        put(HeaderCard.HeaderCardKey.class.getName(), HeaderCardLayout.class.getName());
        put(FooterCard.PlaybackCardListener.class.getName(), FooterCardLayout.class.getName());
        put(MenuCard.MenuCardKey.class.getName(), MenuCardLayout.class.getName());
        put(ProgressCard.ProgressCardKey.class.getName(), ProgressCardLayout.class.getName());
        put(DialogCard.PlayerCardView.class.getName(), DialogCardLayout.class.getName());
        put(ToastCard.CardView.class.getName(), ToastCardLayout.class.getName());
        put(BadgeCard.BadgeCardView.class.getName(), BadgeCardLayout.class.getName());
    }};

    public UILayoutsFactory(LayoutsConfig config) {
        super(config);
    }

    @Override
    @Nullable
    public Card createLayout(String className) {
        // A null name is logged and gives null, without any reflection.
        if (className == null) {
            Logger.w(LOG_TAG, "Trying to create layout with null class name");
            return null;
        }

        try {
            Map<String, String> map = CLASS_MAP;
            if (map.containsKey(className)) {
                Class<?> klass = Class.forName(map.get(className));
                // The mapped factory gets the same name, so that factory decides what to build. A
                // ClassCastException from this cast is not among the caught exceptions and reaches
                // the caller.
                CardPluginFactoryBase factory = (CardPluginFactoryBase) klass.getDeclaredConstructor(LayoutsConfig.class).newInstance(this.config);
                factory.init(this.factoryContext);
                return factory.createLayout(className);
            }
            Class<?> clazz = Class.forName(className);
            // An unmapped name must be a Card class with a public no-argument constructor. An
            // exception thrown inside that constructor arrives wrapped in
            // InvocationTargetException and is caught below.
            return (Card) clazz.getConstructor().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught reflection errors. The caller then gets null.
        Logger.e(LOG_TAG, "Error creating BaseCardView for class = " + className);
        return null;
    }
}
