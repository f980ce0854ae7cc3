package com.zenvobex.android;

import org.json.JSONObject;

class HorizonActivity$86$2 implements Runnable {
   private final int val$epoch;
   private final JSONObject val$result;
   private final String val$session;
   final HorizonActivity$86 this$1;

   HorizonActivity$86$2(HorizonActivity$86 task, String session, int epoch, JSONObject result) {
      this.this$1 = task;
      this.val$session = session;
      this.val$epoch = epoch;
      this.val$result = result;
   }

   public void run() {
      // Session token and preload epoch must both still match, otherwise the result belongs to an
      // outdated load.
      if(this.val$session.equals(this.this$1.this$0.token) && this.val$epoch == this.this$1.this$0.preloadEpoch && !this.this$1.this$0.isFinishing()) {
         // Rendering happens only on the sports screen, but a complete result still reschedules on
         // other screens.
         if(this.this$1.this$0.screen.equals("sports")) {
            JSONObject result = this.val$result;
            this.this$1.this$0.renderSports(result);
         }

         // Partial results are only a preview; reschedule once the full agenda arrived
         if(!this.val$result.optBoolean("partial")) {
            this.this$1.this$0.scheduleSports();
         }
      }

   }
}
