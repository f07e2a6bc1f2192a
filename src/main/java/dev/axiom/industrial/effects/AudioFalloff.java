package dev.axiom.industrial.effects;

/// Quadratic positional attenuation that reaches silence at the configured range.
public final class AudioFalloff{
 /**
  * At half the radius the gain is 0.25; negative distances count as zero, and a bad radius yields
  * silence.
  */
 public static double gain(double distance,double radius){if(!Double.isFinite(distance)||!Double.isFinite(radius)||radius<=0||distance>=radius)return 0;double remaining=1-Math.max(0,distance)/radius;return remaining*remaining;}
 /// Moves current toward target by 1/ticks per call.
 public static float approach(float current,float target,int ticks){float delta=1f/Math.max(1,ticks);return current<target?Math.min(target,current+delta):Math.max(target,current-delta);}
 private AudioFalloff(){}
}
