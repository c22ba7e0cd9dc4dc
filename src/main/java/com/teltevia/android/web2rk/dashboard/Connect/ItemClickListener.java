/*
 * Receives a row's adapter position, its switch view and the switch's new state.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(int pos, View v, boolean switchState);
}
