/*
 * Sizes an image view so that it keeps its drawable's proportions, with the layout attributes read
 * once in the constructor into final fields. onMeasure starts from the available space minus
 * padding and may shrink it to a ratio of a named ancestor's size. It then derives one dimension
 * from the other, or fits both, using the drawable's intrinsic size. In every case where the
 * flags, the drawable or its size give no rule, it falls back to ImageView's own measuring.
 */
package com.ixnerio.pavdharia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of aspectMode derives height from width and bit 2 derives width from height; with both
	 * bits set the image is fitted inside both limits.
	 */
	private final boolean heightFromWidth, widthFromHeight;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
		widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
		// -1 means no limiting ancestor, and the ancestor walk in onMeasure is then skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingWidth =  getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Taken from the spec size whatever the mode, so an UNSPECIFIED spec of size 0 gives a
		// negative limit once padding is removed.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Get the maximum requested width and height expanded by the ratio.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
			// Climbs until the first ancestor with the matching id, or until a parent that is not
			// a View, such as the view root.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double limitWidth, limitHeight;
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						if (params.width > 0)  {
							limitWidth  = (params.width * widthRatio) - paddingWidth;
						} else {
							limitWidth  = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						}
						
						if (params.height > 0)  {
							limitHeight  = (params.height * heightRatio) - paddingHeight;
						} else {
							limitHeight  = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
						}
						
						// If the limits derived from the parent are positive
						// and smaller than the available space, use them.
						maxHeight = (limitHeight > 0 && maxHeight > limitHeight) ? limitHeight : maxHeight;
						maxWidth = (limitWidth > 0 && maxWidth > limitWidth) ? limitWidth : maxWidth;
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				// Determine how much the image needs to be scaled to see as 
				// much as possible.
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// Picks the smaller scale so the image fits both limits; for example, limits
					// 300x400 and a 100x200 drawable give min(3, 2) = 2, so the view becomes
					// 200x400 plus padding.
					double scale = Math.min(
							Math.abs(maxWidth/w),
							Math.abs(maxHeight/h)
							);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w*scale+0.5) + paddingWidth, MeasureSpec.EXACTLY), 
									MeasureSpec.makeMeasureSpec((int)(h*scale+0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					// Calculate the height for any given width.
					int height = (int)((maxWidth * d.getIntrinsicHeight()/w)+0.5) + paddingHeight; 
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					// Calculate the width for any given height.
					int width = (int)((maxHeight * d.getIntrinsicWidth()/h)+0.5) + paddingWidth; 
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
