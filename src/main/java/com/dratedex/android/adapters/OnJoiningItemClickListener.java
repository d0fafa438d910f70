/*
 * Receives the user whose picture was tapped in the joining list.
 */
package com.dratedex.android.adapters;

import com.dratedex.android.model.User;

public interface OnJoiningItemClickListener {
    void onJoiningItemClick(User user);
}
