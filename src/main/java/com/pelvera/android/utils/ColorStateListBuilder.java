package com.pelvera.android.utils;

import android.content.res.ColorStateList;

import java.util.ArrayList;
import java.util.List;

import xone.utils.StringUtils;

/**
 * Collects colours for the checked/unchecked and enabled/disabled states of a compound button and
 * builds the ColorStateList. Colours that cannot be read are left out.
 */
public class ColorStateListBuilder {
    private final List<int[]> lstStates = new ArrayList<>();
    private final List<Integer> lstColors = new ArrayList<>();

    public ColorStateListBuilder addCheckedState(String sColor) {
        return addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, sColor);
    }

    public ColorStateListBuilder addUncheckedState(String sColor) {
        return addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, sColor);
    }

    public ColorStateListBuilder addCheckedDisabledState(String sColor) {
        return addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, sColor);
    }

    public ColorStateListBuilder addUncheckedDisabledState(String sColor) {
        return addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, sColor);
    }

    private ColorStateListBuilder addState(int[] states, String sColor) {
        final Integer nColor = StringUtils.SafeToColor(sColor, (Integer) null);
        if (nColor != null) {
            lstStates.add(states);
            lstColors.add(nColor);
        }
        return this;
    }

    public boolean isEmpty() {
        return lstStates.isEmpty();
    }

    public ColorStateList build() {
        final int[][] states = lstStates.toArray(new int[0][]);
        final int[] colors = new int[lstColors.size()];
        for (int i = 0; i < colors.length; i++)
            colors[i] = lstColors.get(i);
        return new ColorStateList(states, colors);
    }
}
