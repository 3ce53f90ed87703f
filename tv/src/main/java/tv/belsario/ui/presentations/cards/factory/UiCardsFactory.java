/*
 * Maps card view contract names to factory classes and creates cards by reflection. create first
 * looks the requested name up in the static map. On a hit it builds the mapped factory through its
 * constructor that takes a LayoutsConfig, passes on this factory's layout config and config
 * source, and lets that factory choose the concrete card for the same name. On a miss it treats
 * the name as a concrete class and calls its public no-argument constructor. Reflection failures
 * are logged and yield null, and so does a null name.
 */
package tv.belsario.ui.presentations.cards.factory;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.repackaged.CardPluginFactory;
import tv.belsario.repackaged.LayoutsCardProvider;
import tv.belsario.repackaged.SmartHandoffDeviceCardContract;
import tv.belsario.repackaged.TrackListeners;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardFactory;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardFactory;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardFactory;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardFactory;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardFactory;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeHelpCardFactory;
import tv.belsario.ui.presentations.cards.implementations.guidedAppInstall.GuidedAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.guidedAppInstall.GuidedAppInstallCardFactory;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardFactory;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardFactory;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardFactory;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardFactory;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardFactory;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardFactory;
import tv.belsario.utils.Logger;

/*
    Layouts factory for creating fragments/activities based on the class name
    The factories of the concrete layouts have to be added to the static map here and this
    factory looks it up to instantiate the object
 */
public class UiCardsFactory extends BaseCardsFactory {

    public final static String LOG_TAG = "UILayoutsFactory";

    /**
     * Keys are fully qualified names of contract or listener types, and values are names of
     * factory classes. Each value class must extend BaseCardsFactory, because create casts to it,
     * and needs an accessible constructor that takes exactly one LayoutsConfig.
     */
    public static final Map<String, String> sFactoryMap;

    static {
        // Filled once when the class loads. Keys come from Class.getName, so callers must pass the
        // binary name: for the nested CastIntroductionCardContract.View the key ends in
        // CastIntroductionCardContract$View, with a dollar sign, not a dot.
        sFactoryMap = new HashMap<String, String>() {
            {
                put(CastIntroductionCardContract.View.class.getName(), CastIntroductionCardFactory.class.getName());
                put(SmartInstallCardContract.View.class.getName(), SmartInstallCardFactory.class.getName());
                put(GuidedAppInstallCardContract.View.class.getName(), GuidedAppInstallCardFactory.class.getName());
                put(FirstTimeCardContract.View.class.getName(), FirstTimeHelpCardFactory.class.getName());
                put(FindingDeviceCardContract.View.class.getName(), FindingDeviceCardFactory.class.getName());
                put(DeviceSelectionCardContract.View.class.getName(), DeviceSelectionCardFactory.class.getName());
                put(DeviceCardContract.View.class.getName(), DeviceCardFactory.class.getName());
                put(PairingCardContract.View.class.getName(), PairingCardFactory.class.getName());
                put(AppInstallCardContract.View.class.getName(), AppInstallCardFactory.class.getName());
                put(ManualAppInstallCardContract.View.class.getName(), ManualAppInstallCardFactory.class.getName());
                put(SwitchVideoCardContract.View.class.getName(), SwitchVideoCardFactory.class.getName());
                put(PlayerCardContract.View.class.getName(), PlayerCardFactory.class.getName());
                put(UnextendedPlayerCardContract.View.class.getName(), UnextendedPlayerCardFactory.class.getName());
                // The last two keys come from the repackaged package but follow the same rule as
                // the rest: their factories must extend BaseCardsFactory and take a LayoutsConfig.
                put(TrackListeners.TracksListener.class.getName(), LayoutsCardProvider.class.getName());
                put(SmartHandoffDeviceCardContract.ViewContract.class.getName(), CardPluginFactory.class.getName());
            }
        };
    }

    public UiCardsFactory(LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    @Nullable
    @Override
    public BaseCardView create(String className) {
        // A null name is rejected here because Class.forName(null) in the fallback branch would
        // throw a NullPointerException, which none of the catch blocks below handle.
        if (className == null) {
            Logger.w(LOG_TAG, "Trying to create layout with null class name");
            return null;
        }
        try {
            if (sFactoryMap.containsKey(className)) {
                @SuppressWarnings("JavaReflectionMemberAccess")
                Constructor<?> constructor = Class.forName(sFactoryMap.get(className)).getDeclaredConstructor(LayoutsConfig.class);
                Object object = constructor.newInstance(mUiLayoutConfig);
                BaseCardsFactory uiCardsFactory = (BaseCardsFactory) object;
                // The delegate starts with no config source of its own; passing this one on is
                // what lets factories such as CastIntroductionCardFactory read mUiConfigManager in
                // their create.
                uiCardsFactory.setConfigManager(mUiConfigManager);
                // The delegate receives the same contract name and may itself return null, for
                // example when no layout variant matches.
                return uiCardsFactory.create(className);
            } else {
                // Fallback for names not in the map: the name must denote a concrete BaseCardView
                // with a public no-argument constructor. An interface name fails with
                // NoSuchMethodException, and an abstract class fails with InstantiationException.
                Class<?> classObj = Class.forName(className);
                Constructor<?> constructor = classObj.getConstructor();
                Object object = constructor.newInstance();
                return (BaseCardView) object;
            }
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
        Logger.e(LOG_TAG, "Error creating BaseCardView for class = " + className);
        return null;
    }
}
