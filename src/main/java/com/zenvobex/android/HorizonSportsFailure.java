/*
 * Runnable for a failed sports load. If the session token it captured is still the activity's
 * token, it schedules the next load and shows a retry message on the sports screen.
 */
package com.zenvobex.android;

class HorizonSportsFailure implements Runnable {
   private final String session;
   final HorizonSportsLoader loader;

   HorizonSportsFailure(HorizonSportsLoader loader, String session) {
      this.loader = loader;
      this.session = session;
   }

   public void run() {
      if(session.equals(loader.activity.token)) {
         HorizonActivity activity = loader.activity;
         activity.scheduleSports();
         if(activity.screen.equals("sports")) {
            activity.status.setText("N\u00e3o foi poss\u00edvel carregar a agenda. Use Atualizar para tentar novamente.");
         }
      }

   }
}
