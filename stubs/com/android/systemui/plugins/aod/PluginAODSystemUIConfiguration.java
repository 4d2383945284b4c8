/*
 * Stand-in for SystemUI's PluginAODSystemUIConfiguration (SystemUI is not rebuilt here): the
 * key/value state that SystemUI hands the AOD plugin; key 2 is the phone state.
 */
package com.android.systemui.plugins.aod;

import android.util.SparseIntArray;

public class PluginAODSystemUIConfiguration {
    private final SparseIntArray mValues = new SparseIntArray();

    public void set(int key, int value) {
        mValues.put(key, value);
    }

    public int get(int key, int defaultValue) {
        return mValues.get(key, defaultValue);
    }
}
