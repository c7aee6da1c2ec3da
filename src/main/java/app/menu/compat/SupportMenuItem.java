/*
 * A menu item contract whose setters for the support provider and the expand listener return
 * SupportMenuItem, so these calls can be chained without casting back from MenuItem. setActionView
 * and setShowAsActionFlags still return a plain MenuItem. Implementations must supply every
 * MenuItem method as well as these.
 */
package app.menu.compat;

import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

/**
 * Redeclares the MenuItem action-view methods and adds provider and expand-listener accessors
 * typed with ActionProvider and MenuItemCompat.OnActionExpandListener.
 */
public interface SupportMenuItem extends MenuItem {

	@Override
	public boolean collapseActionView();

	@Override
	public boolean expandActionView();

	@Override
	public View getActionView();

	public ActionProvider getSupportProvider();

	@Override
	public boolean isActionViewExpanded();

	@Override
	public MenuItem setActionView(int resId);

	@Override
	public MenuItem setActionView(View view);

	@Override
	public void setShowAsAction(int actionEnum);

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum);

	public SupportMenuItem setSupportProvider(ActionProvider provider);

	public SupportMenuItem setSupportExpandListener(MenuItemCompat.OnActionExpandListener listener);
}
