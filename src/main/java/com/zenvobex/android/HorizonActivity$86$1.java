package com.zenvobex.android;

class HorizonActivity$86$1 implements Runnable {
   final HorizonActivity$86 this$1;

   HorizonActivity$86$1(HorizonActivity$86 task) {
      this.this$1 = task;
   }

   public void run() {
      // Reschedules only while sports is visible and the activity is not finishing.
      if(this.this$1.this$0.sportsVisible && !this.this$1.this$0.isFinishing()) {
         this.this$1.this$0.scheduleSports();
      }

   }
}
