/*
 * Declares two no-argument callbacks for activating and deactivating an implementing fragment.
 */
package com.mitetia.t4android.quoteboard;

public interface ViewPagerFragmentLifeCycle
{
    public void onActivateFragment();
    public void onDeactivateFragment();
}
