package com.zenvobex.android;

class HorizonActivity$86$3 implements Runnable {
   private final String val$session;
   final HorizonActivity$86 this$1;

   HorizonActivity$86$3(HorizonActivity$86 task, String session) {
      this.this$1 = task;
      this.val$session = session;
   }

   public void run() {
      // Failures from a previous session are ignored.
      if(this.val$session.equals(this.this$1.this$0.token)) {
         HorizonActivity activity = this.this$1.this$0;
         // Reschedules even after a failure so the agenda is retried. The message appears only on
         // the sports screen.
         activity.scheduleSports();
         if(activity.screen.equals("sports")) {
            this.this$1.this$0.status.setText("N\u00e3o foi poss\u00edvel carregar a agenda. Use Atualizar para tentar novamente.");
         }
      }

   }
}
