package com.pelvera.maps.tools;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentTools {

    /**
     * Puts the fragment in the container, replacing whatever was there. A fragment already shown
     * in that container is left alone; one shown in another container is moved. An empty tag
     * means no tag. The transaction is committed allowing state loss, since maps are set up at
     * any point of the activity's life.
     */
    public static void addFragment(FragmentManager fragmentManager, int nContainerId, Fragment fragment, boolean bAddToBackStack, String sTag) {
        if (fragmentManager == null || fragment == null) {
            return;
        }

        if (fragment.isAdded()) {
            if (fragment.getId() == nContainerId) {
                return;
            }

            // A fragment can't change container; it leaves the old one first.
            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }

        final String sFragmentTag = TextUtils.isEmpty(sTag) ? null : sTag;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(nContainerId, fragment, sFragmentTag);

        if (bAddToBackStack) {
            transaction.addToBackStack(sFragmentTag);
        }

        transaction.commitAllowingStateLoss();
    }
}
