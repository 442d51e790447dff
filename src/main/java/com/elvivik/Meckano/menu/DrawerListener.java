/*
 * Callback that NavigationDrawer calls with a tapped row's display name.
 */
package com.elvivik.Meckano.menu;

public interface DrawerListener {
	public void onItemSelected(String action);
}
