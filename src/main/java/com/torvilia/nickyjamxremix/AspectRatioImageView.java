/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The constructor reads a fit bit
 * mask, an optional ancestor id and two ratios from XML attributes. onMeasure first shrinks the
 * available content box to that ancestor's size times the ratios. It then derives the free
 * dimension from the drawable's intrinsic size and passes exact specs to ImageView's own
 * measuring.
 */
package com.torvilia.nickyjamxremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit mask: 1 fits width, 2 fits height, and 3 sets both, which fits the whole
		// drawable inside the box.
		this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// -1 means no ancestor constraint, and onMeasure then skips the walk up the view tree.
		this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// These are content sizes, with padding already removed; the padding is added back when
		// the exact specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Constrain the available size by the ancestor whose id is ratioViewId.
		if (ratioViewId != -1 && !(widthRatio == 1.0 && heightRatio == 1.0)) {
			// Climbs parent by parent to the first view with the matching id; if the root is
			// reached with no match, the measured box is left unchanged.
			ViewParent v = getParent();
			while (true) {
				if (v != null) {
					View view = (View) v;
					if (view.getId() == ratioViewId) {
						ViewGroup.LayoutParams lp = view.getLayoutParams();
						if (lp != null) {
							// A layout width that is not a fixed pixel size (match_parent and
							// wrap_content are negative) falls back to the ancestor's last
							// measured width. For example, a 400 px ancestor with widthRatio 0.5
							// and 20 px padding gives w = 180.
							double w = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - horizontalPadding;
							double h;
							if (lp.height > 0)
								h = lp.height * heightRatio - verticalPadding;
							else
								h = view.getMeasuredHeight() * heightRatio - verticalPadding;
							// The ancestor can only shrink the box, and a non-positive result is
							// ignored so the box never collapses.
							if (w > 0 && width > w)
								width = w;
							if (h > 0 && height > h)
								height = h;
						}
						// The walk ends at the first id match even when that view has no layout
						// params.
						break;
					}
					v = view.getParent();
				} else
					break;
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
                // Fit both width and height (within the available width * height box)
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    final double width_ratio = Math.abs(width / intrinsicWidth);
                    final double height_ratio = Math.abs(height / intrinsicHeight);

                    // The smaller scale keeps the whole drawable inside the box. For example, a
                    // 300x300 box and a 100x50 drawable give ratios 3 and 6, so scale 3 and a
                    // 300x150 view plus padding.
                    double scale = Math.min(width_ratio, height_ratio);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int w = (int)(intrinsicWidth * scale + 0.5) + horizontalPadding;
                    int h = (int)(intrinsicHeight * scale + 0.5) + verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
				// Fit width.
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Height follows the width's aspect ratio. A width of 300 with a 200x100
					// drawable gives (int)(0.5 + 150) = 150; the width spec is passed on
					// unchanged.
					final int computed = (int) (0.5 + width * drawable.getIntrinsicHeight() / intrinsicWidth);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(computed + verticalPadding, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fitHeight) {
				// Fit height.
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Width mirrors the fit-width case: a height of 150 with a 200x100 drawable
					// gives 300, and the height spec is kept as given.
					final int computed = (int) (0.5 + height * drawable.getIntrinsicWidth() / intrinsicHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(computed + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				// Do not fit anything.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			// Do not fit anything.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
