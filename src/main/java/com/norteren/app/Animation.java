package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public abstract class Animation extends AppObject implements Action {
  private LazyField<Action> duration;
  private LazyField<Action> repeatCount;
  private LazyField<Action> listener;
  protected void setupAnimation(android.view.animation.Animation animation,
                                Scope scope) {
    // A duration is required: one that does not evaluate to an integer throws. repeatCount and
    // listener are optional. The listener must evaluate to an AnimationListener, or
    // evalToTypeOrThrow throws.
    Long l = evalToLong(duration, null, scope);
    if(l == null) throw new AppError("Cannot evaluate duration to an integer");
    animation.setDuration(l);
    if(repeatCount != null) {
      Integer j = evalToInteger(repeatCount, null, scope);
      if(j == null)
        throw new AppError("Cannot evaluate repeatCount to an integer");
      animation.setRepeatCount(j);
    }
    if(listener != null) {
      android.view.animation.Animation.AnimationListener al =
          evalToTypeOrThrow(listener, android.view.animation.Animation.AnimationListener.class, scope);
      animation.setAnimationListener(al);
    }
  }
}
