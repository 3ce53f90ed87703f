/*
 * Adds a themed dismiss item to an activity's options menu when the theme's
 * vzb_actionBarShowDismissXButton attribute is true. The icon is a StateListDrawable holding two
 * tinted copies of the same drawable: the secondary color when pressed and the menu-item color
 * otherwise. Any exception along the way is logged as a warning and styling stops there.
 */
package tv.belsario.ui.presentations.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.Logger;

/**
 * Class to style the Action Bar
 */
public class ActionBarStyler {

    /**
     * Style the ActionBar using the theme attributes of the activity
     * @param activity activity whose theme is used
     * @param menu menu that gets the dismiss item
     */
    static public void style(Activity activity, Menu menu) {
        try {

            boolean showDismissIcon = UiUtils.resolveBooleanFromAttr(activity, R.attr.vzb_actionBarShowDismissXButton);
            int menuItemColor = UiUtils.resolveColorFromAttr(activity, R.attr.vzb_actionBarMenuItemColor);
            int pressedMenuItemColor = UiUtils.resolveColorFromAttr(activity, R.attr.vzb_secondaryColor);
            String dismissText = "";

            if (activity != null)
                dismissText = activity.getResources().getString(R.string.vzb_accessibility_dismiss);

            // Dismiss icon tinted differently when pressed
            StateListDrawable stateListDrawable = new StateListDrawable();

            Drawable dActionPressed = ContextCompat.getDrawable(activity, R.drawable.vzb_ic_action_dismiss);
            // mutate() gives each copy its own state, so tinting one does not recolor the other or
            // other users of the same resource.
            dActionPressed.mutate().setColorFilter(pressedMenuItemColor, PorterDuff.Mode.SRC_ATOP);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, dActionPressed);

            Drawable dActionDefault = ContextCompat.getDrawable(activity, R.drawable.vzb_ic_action_dismiss);
            dActionDefault.mutate().setColorFilter(menuItemColor, PorterDuff.Mode.SRC_ATOP);
            // The empty state set matches every state, and a StateListDrawable uses the first
            // match in insertion order, so this default entry must be added after the pressed one.
            stateListDrawable.addState(new int[]{}, dActionDefault);

            if (showDismissIcon) {

                MenuItem menuItem = menu.add(0, R.id.menu_item_dismiss, 0, dismissText);
                menuItem.setIcon(stateListDrawable).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } catch (Exception e) {
            Logger.w("Belsario", "ActionBar menu resource id not found");
        }
    }

}
