package com.zenvobex.android;

class HorizonActivity$44 implements Runnable {
   final HorizonActivity this$0;

   HorizonActivity$44(HorizonActivity activity) {
      this.this$0 = activity;
   }

   /**
    * Defers favoriteFolder() to whatever handler or thread runs this task.
    */
   public void run() {
      this.this$0.favoriteFolder();
   }
}
