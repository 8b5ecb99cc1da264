/*
 * Adds empty callbacks for block, favourite and like toggles; each does nothing.
 */
package com.calravo.mazelmatch;

public class ViewedUserUpdater extends MazelMatchNavigator {

    public void callbackToggleBlock(boolean blocked) {
    }

    public void callbackAddToFavourites(boolean addedToFavs){
    }

    public void callbackToggleLike(boolean liked) {
    }
}
