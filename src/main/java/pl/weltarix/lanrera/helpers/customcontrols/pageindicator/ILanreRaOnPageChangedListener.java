/*
 * Adds setViewPager and invalidateView to the pager's page-change listener contract.
 */
package pl.weltarix.lanrera.helpers.customcontrols.pageindicator;

import android.support.v4.view.ViewPagerBase;

public interface ILanreRaOnPageChangedListener extends ViewPagerBase.IOnPageChangeListener {
    public void setViewPager(ViewPagerBase view);
    public void invalidateView();
}
