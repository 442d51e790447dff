package drawer;

import android.view.View;

/**
 * A menu drawer whose contents can be reloaded from the drawer view it was built in.
 */
public interface BaseMenuDrawer {

    void refresh(View drawerLayout);
}
