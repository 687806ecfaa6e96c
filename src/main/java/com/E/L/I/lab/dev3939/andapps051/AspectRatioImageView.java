package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. The space it fits into can be
 * capped at a fraction of an ancestor picked by id.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean widthDriven;   // true if the available width drives the measured height
	private final boolean heightDriven;  // true if the available height drives the measured width
	private final double widthRatio;     // fraction of the parent view width to use for max width
	private final double heightRatio;    // fraction of the parent view height to use for max height
	private final int parentViewId;      // explicit layout id for the parent of this view

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The drive attribute is a bit mask: bit 1 lets width drive, bit 2 lets height drive. A
		// value of 3 sets both, and the image then fits inside both bounds.
		widthDriven = (ta.getInt(R.styleable.AspectRatioImageView_drive, 0) & 1) == 1;
		heightDriven = (ta.getInt(R.styleable.AspectRatioImageView_drive, 0) & 2) == 2;
		// NO_ID means no ancestor was given, and the capping step in onMeasure is skipped.
		parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		ta.recycle();
	}

	/**
	 * compute width and height based on the aspect ratio of the image drawable
	 * and the drive and aspect attributes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int additionalWidth = getPaddingLeft() + getPaddingRight();
		int additionalHeight = getPaddingTop() + getPaddingBottom();
		// Available space excludes padding. Padding is added back onto each desired size, so the
		// drawable scales into the content area only.
		double availableWidth = widthSize - additionalWidth;
		double availableHeight = heightSize - additionalHeight;

		// if a parent view is specified and ratio is something other than 1, use it
		if ((parentViewId != View.NO_ID) &&
				((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walk up the parents until the one whose id matches. The first match ends the walk
			// whether or not it has layout params.
			ViewParent parent = getParent();
			View parentView = null;
			// The window root's parent is no View, so the walk ends there when no ancestor matches.
			while (parent instanceof View) {
				parentView = (View) parent;
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						// An explicit positive layout size wins over the measured one, which may
						// come from an earlier pass. Example: width 400, widthRatio 0.5, padding
						// 20 gives a cap of 180.
						double parentWidth = ((layoutParams.width > 0) ? layoutParams.width
								: parentView.getMeasuredWidth()) * widthRatio - additionalWidth;
						double parentHeight = (layoutParams.height > 0) ? (layoutParams.height * heightRatio - additionalHeight)
								: (parentView.getMeasuredHeight() * heightRatio - additionalHeight);
						// The ancestor cap can only lower the available size, never raise it. A
						// non-positive cap is ignored.
						if ((parentWidth > 0) && (availableWidth > parentWidth)) {
							availableWidth = parentWidth;
						}
						if ((parentHeight > 0) && (availableHeight > parentHeight)) {
							availableHeight = parentHeight;
						}
					}
					break;
				} else {
					parent = parentView.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (widthDriven && heightDriven) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// Example: available 300x200 with a 150x50 drawable gives scales 2 and 4. The
					// smaller one, 2, makes 300x100 before padding.
					double widthScale = Math.abs(availableWidth / drawableWidth);
					double heightScale = Math.abs(availableHeight / drawableHeight);
					// An unspecified size, as a scrolling container gives, bounds nothing: the other
					// dimension alone sets the scale.
					double scaleRatio = (heightMode == MeasureSpec.UNSPECIFIED) ? widthScale
							: (widthMode == MeasureSpec.UNSPECIFIED) ? heightScale : Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					int desiredWidth = (int)(drawableWidth * scaleRatio + 0.5) + additionalWidth;
					int desiredHeight = (int)(drawableHeight * scaleRatio + 0.5) + additionalHeight;
					// set the measured dimensions
					super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (widthDriven) {
				double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = d.getIntrinsicHeight();
					// Keeps the incoming width spec and forces only the height. Example: available
					// width 300 and a 600x400 drawable give height 200 plus padding.
					int desiredHeight = (int)(0.5 + availableWidth * drawableHeight / drawableWidth) + additionalHeight;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (heightDriven) {
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = d.getIntrinsicWidth();
					int desiredWidth = (int)(0.5 + availableHeight * drawableWidth / drawableHeight) + additionalWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}
		// Reached with no drawable, no drive bits, or a non-positive intrinsic size in the driving
		// dimension.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
