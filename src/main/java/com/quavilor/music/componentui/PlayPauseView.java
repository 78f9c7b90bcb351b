/*
 * A circular button view that paints a filled circle in the theme's accent colour and draws a
 * PlayPauseDrawable over it. play and pause cancel any running animation, record the new state at
 * once, and start a 200 ms set that animates the colour and the drawable's shape together. A size
 * change passes the bounds to the drawable and, from Lollipop on, clips the view to an oval
 * outline. isPlaying reports the recorded state, not how far the animation has run.
 */
package com.quavilor.music.componentui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.quavilor.music.R;

public class PlayPauseView extends FrameLayout {

  /**
   * Lets the colour animator call the private setColor and getColor.
   */
  private static final Property<PlayPauseView, Integer> COLOR =
      new Property<PlayPauseView, Integer>(Integer.class, "color") {
        @Override
        public Integer get(PlayPauseView object) {
          return object.getColor();
        }

        @Override
        public void set(PlayPauseView object, Integer value) {
          object.setColor(value);
        }
      };

  private final PlayPauseDrawable playPauseDrawable;

  private final Paint paint = new Paint();
  public boolean showCircle = true;

  private AnimatorSet animatorSet;

  private final int normalColor, activeColor;

  private int viewWidth,viewHeight;
  private int color;
  private boolean playing;

  public PlayPauseView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // FrameLayout skips onDraw by default, so without this call neither the circle nor the icon is
    // drawn.
    setWillNotDraw(false);
    TypedValue colorAccent = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorAccent, colorAccent, true);
    color=colorAccent.data;
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    playPauseDrawable = new PlayPauseDrawable(context);
    // With this view as the callback, invalidateSelf in the drawable reaches this view, and
    // verifyDrawable below lets that invalidation cause a redraw.
    playPauseDrawable.setCallback(this);
    // Both colours come from the theme's colorAccent, the same value the circle starts with.
    normalColor=colorAccent.data;
    activeColor=colorAccent.data;
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayPause);
    // Styleable index 0 turns the circle on or off, and it defaults to true when the attribute is
    // absent.
    showCircle = a.getBoolean(0, showCircle);
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The drawable's onBoundsChange derives its bar sizes from these bounds, so the drawable has
    // no size before the first layout.
    playPauseDrawable.setBounds(0, 0, w, h);
    viewWidth=w;
    viewHeight=h;

    // Clip the view to an oval outline within its bounds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setOutlineProvider(new ViewOutlineProvider() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void getOutline(final View view, final Outline outline) {
          outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
      });
      setClipToOutline(true);
    }
  }

  @SuppressWarnings("UnusedDeclaration") private void setColor(int color) {
    this.color = color;
    invalidate();
  }

  @SuppressWarnings("UnusedDeclaration") private int getColor() {
    return color;
  }

  @Override
  protected boolean verifyDrawable(final Drawable who) {
    return who == playPauseDrawable || super.verifyDrawable(who);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    paint.setColor(color);
    float x = viewWidth / 2f;
    float y = viewHeight / 2f;
    // The circle fills the shorter side: a 100 by 80 view gets radius 40, centred at (50, 40).
    float radius = Math.min(viewWidth, viewHeight) / 2f;

    if (showCircle)
      canvas.drawCircle(x, y, radius, paint);
    playPauseDrawable.draw(canvas);
  }

  public boolean isPlaying(){
    return playing;
  }
  public void play() {
    // Cancel previous animators
    if (animatorSet != null) {
      // Cancelling first matters. A cancelled animator that has started still calls its end
      // listener, which flips the drawable's flag, and setPlaying below then overwrites that flip.
      animatorSet.cancel();
    }
    animatorSet =new AnimatorSet();

    ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this, COLOR, activeColor);
    // Set before the drawable reads it, so createAnimator runs from progress 1 to 0, towards the
    // pause bars.
    playing = true;
    colorAnimator.setEvaluator(new ArgbEvaluator());

    playPauseDrawable.setPlaying(playing);
    Animator animator = playPauseDrawable.createAnimator();

    // The decelerate interpolator and the 200 ms duration apply to both animators in the set.
    animatorSet.setInterpolator(new DecelerateInterpolator());
    animatorSet.setDuration(200);
    animatorSet.playTogether(colorAnimator, animator);
    animatorSet.start();

  }

  public void pause() {
    // Cancel previous animators
    if (animatorSet != null) {
      animatorSet.cancel();
    }
    animatorSet =new AnimatorSet();

    ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this, COLOR, normalColor);
    // A value of false makes createAnimator run from 0 to 1, towards the play triangle.
    playing = false;
    colorAnimator.setEvaluator(new ArgbEvaluator());

    playPauseDrawable.setPlaying(playing);
    Animator animator = playPauseDrawable.createAnimator();

    animatorSet.setInterpolator(new DecelerateInterpolator());
    animatorSet.setDuration(200);
    animatorSet.playTogether(colorAnimator, animator);
    animatorSet.start();

  }
}
