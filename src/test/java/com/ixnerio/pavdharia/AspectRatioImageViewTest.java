/*
 * Measures AspectRatioImageView, built from Robolectric attribute sets with an aspectMode flag,
 * under exact and at-most measure specs, checking that one side follows the other by the
 * drawable's ratio with padding added, that both flags fit the whole image, that a drawable
 * without a size keeps the given measure, and that a named ancestor's size caps the space.
 */
package com.ixnerio.pavdharia;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  /**
   * An exact 400 px spec, used for width and height.
   */
  private static final int EXACTLY_400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);

  /**
   * Builds the view from the attribute set plus the given aspect mode, then sets the drawable.
   */
  private static AspectRatioImageView view(String mode, Drawable drawable, AttributeSetBuilder attrs) {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
        attrs.addAttribute(R.attr.aspectMode, mode).build());
    view.setImageDrawable(drawable);
    return view;
  }

  private static AspectRatioImageView view(String mode, Drawable drawable) {
    return view(mode, drawable, Robolectric.buildAttributeSet());
  }

  /**
   * Width to height is 2:1, so height is half the width.
   */
  private static Drawable image200x100() {
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(200);
    image.setIntrinsicHeight(100);
    return image;
  }

  @Test
  public void heightFollowsWidth() {
    AspectRatioImageView view = view("heightFromWidth", image200x100());
    view.setPadding(0, 5, 0, 5);
    // Content width is 400, so height is 400 × 100 / 200 = 200 plus 5 + 5 padding, 210.
    view.measure(EXACTLY_400, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
    assertEquals(400, view.getMeasuredWidth());
    assertEquals(210, view.getMeasuredHeight());
  }

  @Test
  public void widthFollowsHeight() {
    AspectRatioImageView view = view("widthFromHeight", image200x100());
    // Height 300 gives width 300 × 2 = 600, within the at-most 1000.
    view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
    assertEquals(600, view.getMeasuredWidth());
    assertEquals(300, view.getMeasuredHeight());
  }

  @Test
  public void bothFitTheWholeImage() {
    AspectRatioImageView view = view("heightFromWidth|widthFromHeight", image200x100());
    view.setPadding(10, 10, 10, 10);
    // Content is 400 × 400; fitting a 2:1 image takes 400 wide by 200 high, plus 20 padding on
    // each side gives 420 by 220.
    view.measure(MeasureSpec.makeMeasureSpec(420, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(420, MeasureSpec.EXACTLY));
    assertEquals(420, view.getMeasuredWidth());
    assertEquals(220, view.getMeasuredHeight());
  }

  @Test
  public void drawableWithoutSizeKeepsTheDefaultMeasure() {
    // ColorDrawable has no intrinsic size, so no ratio applies and the exact specs stand.
    AspectRatioImageView view = view("heightFromWidth|widthFromHeight", new ColorDrawable());
    view.measure(EXACTLY_400, EXACTLY_400);
    assertEquals(400, view.getMeasuredWidth());
    assertEquals(400, view.getMeasuredHeight());
  }

  @Test
  public void ancestorCapsTheSpace() {
    // widthRatio and limitAncestor are set together with the mode.
    AspectRatioImageView view = view("heightFromWidth", image200x100(), Robolectric.buildAttributeSet()
        .addAttribute(R.attr.limitAncestor, "@id/contentAdLayout")
        .addAttribute(R.attr.widthRatio, "0.5"));
    FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
    ancestor.setId(R.id.contentAdLayout);
    // The ancestor's layout params give the 300 that the ratio takes half of.
    ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
    ancestor.addView(view);
    view.measure(EXACTLY_400, EXACTLY_400);
    // Half the ancestor's 300 leaves 150 wide, so the height is 75.
    assertEquals(75, view.getMeasuredHeight());
  }
}
