/*
 * Runnable that schedules the next sports load only while the sports view is visible and the
 * activity is not finishing.
 */
package com.zenvobex.android;

class HorizonSportsReschedule implements Runnable {
   final HorizonSportsLoader loader;

   HorizonSportsReschedule(HorizonSportsLoader loader) {
      this.loader = loader;
   }

   public void run() {
      if(loader.activity.sportsVisible && !loader.activity.isFinishing()) {
         loader.activity.scheduleSports();
      }

   }
}
