/*
 * Callback that receives a message id and its new favorite state.
 */
package com.lormetix.daysanecdote;

public interface ItemFavoriteListener {
	void onFavoriteChanged(long id, boolean favorite);
}
