/*
 * Runnable that, when run, calls the activity's favoriteFolder and does nothing else.
 */
package com.zenvobex.android;

class HorizonFavoritesTask implements Runnable {
   final HorizonActivity activity;

   HorizonFavoritesTask(HorizonActivity activity) {
      this.activity = activity;
   }

   public void run() {
      activity.favoriteFolder();
   }
}
