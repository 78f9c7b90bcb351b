/*
 * A white, anti-aliased drawable that morphs between two pause bars and a play triangle as a
 * progress value runs between 0 and 1, with a rotation and a small shift layered on top.
 * onBoundsChange derives the bar sizes from the bounds, and draw rebuilds two paths from the
 * current progress on every frame. createAnimator returns an animator over the PROGRESS property
 * whose direction depends on the playing flag. That flag is inverted when the animation ends, so
 * callers set it just before creating the animator.
 */
package com.quavilor.music.componentui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * A drawable to show a play or pause button.
 */
public class PlayPauseDrawable extends Drawable {

  /**
   * Lets ObjectAnimator drive the private progress accessors, and each set triggers a redraw
   * through setProgress.
   */
  private static final Property<PlayPauseDrawable, Float> PROGRESS =
      new Property<PlayPauseDrawable, Float>(Float.class, "progress") {
        @Override
        public Float get(PlayPauseDrawable object) {
          return object.getProgress();
        }

        @Override
        public void set(PlayPauseDrawable object, Float value) {
          object.setProgress(value);
        }
      };

  private final Path leftPause = new Path();
  private final Path rightPause = new Path();



  private boolean playing;

  private float width, height;
  private float progress;

  private float cornerOffset;
  private float barHeight;
  private float barWidth;

  private final Paint paint = new Paint();
  private final RectF bounds = new RectF();

  public PlayPauseDrawable(final Context context) {
    context.getResources();

    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.parseColor("#ffffff"));
  }

  public void setPlaying(final boolean playing) {
    this.playing = playing;
  }

  @Override protected void onBoundsChange(final Rect bounds) {
    super.onBoundsChange(bounds);

    // Geometry scales with the bounds: for 80 by 80 bounds, cornerOffset and barWidth are 10 and
    // barHeight is 32.
    this.bounds.set(bounds);
    width = this.bounds.width();
    height = this.bounds.height();
    cornerOffset = width / 8f;

    barHeight = height * 0.4f;
    barWidth = cornerOffset;
  }

  @Override
  public void draw(final Canvas canvas) {
    // Clear previous commands
    leftPause.rewind();
    rightPause.rewind();

    // With 80 by 80 bounds at progress 0, the paths are rectangles spanning x 0..10 and 20..30,
    // each 32 high. At progress 1 the bar width is 0 and the gap is 16, so the paths become the
    // two halves of a triangle with base 0..32 and apex at (16, -32).
    float currentBarWidth = interpolate(barWidth, 0, progress);
    float currentGapWidth = interpolate(cornerOffset, barHeight / 2f, progress);
    float currentLeftPauseOffset = interpolate(0, currentGapWidth, progress);

    float currentLeftTriangleHeight = barHeight;

    float currentRightPauseWidth =
        interpolate(2 * currentGapWidth + currentBarWidth, currentGapWidth + currentBarWidth,
            progress);

    // Draw the left pause
    leftPause.moveTo(0, 0);
    leftPause.lineTo(currentLeftPauseOffset, -currentLeftTriangleHeight);
    leftPause.lineTo(currentGapWidth, -currentLeftTriangleHeight);
    leftPause.lineTo(currentGapWidth, 0);
    leftPause.close();

    // Draw a symmetrical right pause
    rightPause.moveTo(currentGapWidth + currentBarWidth, 0);
    rightPause.lineTo(currentGapWidth + currentBarWidth, -currentLeftTriangleHeight);
    rightPause.lineTo(currentRightPauseWidth, -currentLeftTriangleHeight);
    rightPause.lineTo(2 * currentGapWidth + currentBarWidth, 0);
    rightPause.close();

    canvas.save();
    // Translate the play button a tiny bit to the right.
    canvas.translate(interpolate(0, barHeight / 8, progress), 0);

    // (1) Pause --> Play: rotate 0 to 90 degrees clockwise.
    // (2) Play --> Pause: rotate 90 to 180 degrees clockwise.
    float animationProgress = playing ? 1 - progress : progress;
    float startingRotation = playing ? 90f : 0f;
    // The animator runs progress from 1 to 0 when playing is true, so animationProgress climbs
    // from 0 to 1 in both directions. At rest, progress 1 with playing true gives 90 degrees,
    // turning the upright triangle to point right; progress 0 with playing false gives 0 degrees
    // and shows the bars.
    float rotation = interpolate(startingRotation, 90f + startingRotation, animationProgress);
    float pivotX = width / 2;
    float pivotY = height / 2;
    canvas.rotate(rotation, pivotX, pivotY);

    // Center the drawable.
    canvas.translate(width / 2 - (2 * currentGapWidth + currentBarWidth) / 2,
        height / 2 + barHeight / 2);

    // The translate above places the path's y = 0 baseline barHeight/2 below the centre, so the
    // shapes, drawn upward to -barHeight, sit centred vertically. Horizontal centring uses the
    // current total width of both paths.
    canvas.drawPath(leftPause, paint);
    canvas.drawPath(rightPause, paint);
    canvas.restore();
  }

  public Animator createAnimator() {
    // True animates from 1 to 0, towards the bars; false animates from 0 to 1, towards the
    // triangle. The end listener inverts playing so the resting flag matches the shape left on
    // screen.
    Animator animator = ObjectAnimator.ofFloat(this, PROGRESS, playing ? 1 : 0, playing ? 0 : 1);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(final Animator animation) {
        playing = !playing;
      }
    });

    return animator;
  }

  /**
   * A linear blend: start 10, end 16 and fraction 0.5 give 13.
   */
  private static float interpolate(float start, float end, float fraction) {
    return start + fraction * (end - start);
  }

  /**
   * invalidateSelf asks the callback view to redraw, which is how each animation frame reaches the
   * screen.
   */
  private void setProgress(final float progress) {
    this.progress = progress;
    invalidateSelf();
  }

  @SuppressWarnings("UnusedDeclaration") private float getProgress() {
    return progress;
  }

  @Override public void setAlpha(final int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override public void setColorFilter(final ColorFilter cf) {
    paint.setColorFilter(cf);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // Reported as translucent because the shapes cover only part of the bounds.
    return PixelFormat.TRANSLUCENT;
  }
}
