/*
 * Abstract base for animation actions. setupAnimation evaluates its fields in the given scope and
 * applies them to a native Animation.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public abstract class Animation extends AppObject implements Action {
  private LazyField<Action> duration;
  private LazyField<Action> repeatCount;
  private LazyField<Action> listener;
  protected void setupAnimation(android.view.animation.Animation animation,
                                Scope scope) {
    // A duration that evaluates to null raises AppError. repeatCount and listener are optional and
    // are applied only when declared.
    Long theDuration = evalToLong(duration, null, scope);
    if(theDuration == null) throw new AppError("Cannot evaluate duration to an integer");
    animation.setDuration(theDuration);
    if(repeatCount != null) {
      Integer theRepeatCount = evalToInteger(repeatCount, null, scope);
      if(theRepeatCount == null)
        throw new AppError("Cannot evaluate repeatCount to an integer");
      animation.setRepeatCount(theRepeatCount);
    }
    if(listener != null) {
      // The listener node is evaluated and must yield an
      // android.view.animation.Animation.AnimationListener.
      android.view.animation.Animation.AnimationListener theListener =
          evalToTypeOrThrow(listener, android.view.animation.Animation.AnimationListener.class, scope);
      animation.setAnimationListener(theListener);
    }
  }
}
