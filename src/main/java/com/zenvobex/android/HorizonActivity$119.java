package com.zenvobex.android;

import android.view.MotionEvent;
import android.view.View;

class HorizonActivity$119 implements View.OnTouchListener {
   final HorizonActivity this$0;

   HorizonActivity$119(HorizonActivity activity) {
      this.this$0 = activity;
   }

   public boolean onTouch(View view, MotionEvent event) {
      // Reacts only to ACTION_UP (1). Returning true consumes every touch, so the view never sees
      // a click.
      if(event.getAction() == 1) {
         // Expansion needs a selected channel. Once expanded, further taps toggle the controls
         // instead.
         if(!this.this$0.liveExpanded && this.this$0.selected != null) {
            this.this$0.expandLive();
         } else if(this.this$0.liveExpanded) {
            this.this$0.toggleLiveControls();
         }
      }

      return true;
   }
}
