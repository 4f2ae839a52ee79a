/*
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by an
 * ancestor's size. The constructor reads from XML a bit mask choosing which dimensions to derive,
 * an ancestor id, and width and height ratios. onMeasure starts from the offered size minus
 * padding, may shrink it to a fraction of the named ancestor's size, then scales the drawable and
 * passes exact specs to ImageView's measuring. Without a drawable or a usable intrinsic size it
 * measures normally.
 */
package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of aspectAdjust sets adjustWidth and bit 2 sets adjustHeight, so a value of 3 sets
	 * both and 0 sets neither.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size, scaled by the ratios, caps this view's size; NO_ID disables
	 * the cap.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width and height to use; both default to 1.0, which disables the
	 * ancestor lookup.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once the five values are read, as done below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

        a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding = this.getPaddingLeft() + this.getPaddingRight();
		int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
		// Sizes are content sizes, excluding padding, and are kept as doubles so the ratio
		// arithmetic below does not truncate.
		double width = widthSize - padding;
		double height = heightSize - verticalPadding;

		// attempt to override size from parent view
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					double newWidth, newHeight;
					if (lp != null) {
						// calculate new width
						if (lp.width > 0) {
							newWidth = (lp.width * widthRatio) - padding;
						} else {
							newWidth = (parent.getMeasuredWidth() * widthRatio) - padding;
						}

						// calculate new height
						if (lp.height > 0) {
							newHeight = (lp.height * heightRatio) - verticalPadding;
						} else {
							newHeight = (parent.getMeasuredHeight() * heightRatio) - verticalPadding;
						}

						// override original size with new calculated size
						height = (newHeight > 0 && height > newHeight) ? newHeight : height;
						width = (newWidth > 0 && width > newWidth) ? newWidth : width;
					}
					// The search stops at the first ancestor with the matching id, even if its
					// layout params are null.
					break;
				}
				// The window root's parent is no View, and the climb ends there.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		// now do resizing
		Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report a non-positive value, which would
                // break the division, so they use the original specs.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Scales to fit inside both bounds: 200x300 available with a 100x50 drawable
                    // gives ratios 2 and 6, so 2 is used and the result is 200x100.
                    double hRatio = Math.abs(width / intrinsicWidth);
                    double vRatio = Math.abs(height / intrinsicHeight);
                    double ratio = Math.min(hRatio, vRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int resizedWidth = (int) (ratio * intrinsicWidth + .5);
                    int resizedHeight = (int) (ratio * intrinsicHeight + .5);
                    // Padding is added back because the specs cover the whole view, padding
                    // included.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(resizedWidth + padding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(resizedHeight + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // keep the width, derive the height from the drawable's aspect ratio
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // A 300-pixel-wide content area with a 200x100 drawable gives a height of 300
                    // * 100 / 200 = 150.
                    int resizedHeight = (int) (width * d.getIntrinsicHeight() / intrinsicWidth + .5);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(resizedHeight + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // keep the height, derive the width from the drawable's aspect ratio
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // A 150-pixel-high content area with a 200x100 drawable gives a width of 200 *
                    // 150 / 100 = 300.
                    int resizedWidth = (int) (d.getIntrinsicWidth() * height / intrinsicHeight + .5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(resizedWidth + padding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
