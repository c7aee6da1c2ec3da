package app.menu.compat;

import android.support.v4.view.d_2;
import android.support.v4.view.q_2;
import android.view.MenuItem;
import android.view.View;

/**
 * Redeclares the MenuItem action-view methods and adds provider and expand-listener accessors
 * typed with d_2 and q_2.e_2.
 */
public interface SupportMenuItem extends MenuItem {

	@Override
	public boolean collapseActionView();

	@Override
	public boolean expandActionView();

	@Override
	public View getActionView();

	public d_2 getSupportProvider();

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

	public SupportMenuItem setSupportProvider(d_2 provider);

	public SupportMenuItem setSupportExpandListener(q_2.e_2 listener);
}
