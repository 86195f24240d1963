/*
 * ImageView that, when its adjust attribute asks for it, replaces one or both measure specs with
 * EXACTLY sizes that keep the drawable's intrinsic aspect ratio. The constructor reads the
 * attributes once into final fields. onMeasure first finds the space inside the padding and can
 * shrink it to a fraction of a named ancestor's size. It then derives the new spec or specs from
 * the drawable. Without a drawable, with no adjust bits, or with a non-positive intrinsic size, it
 * measures as a plain ImageView.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bits of the adjust attribute; together they choose which branch of onMeasure runs.
	 */
	private final boolean widthAdjust;
	private final boolean heightAdjust;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit mask: 0x1 adjusts width, 0x2 adjusts height, and 3 sets
		// both. The default 0 turns off adjustment.
		widthAdjust = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x01) == 0x01;
		heightAdjust = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x02) == 0x02;
		// -1 means no ancestor was named, and onMeasure then skips the ancestor walk.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Fractions of the named ancestor's size. If both stay at 1.0 the walk is skipped even
		// when parentId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// The window's root is not a View, so the walk ends there as it does at null.
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null)
					{
						double parentMaxWidth = -1.0;
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead. For
						// example, a fixed 400 at ratio 0.5 with 20 padding caps the width at 180.
						if (parentLayoutParams.width > 0)
							parentMaxWidth = parentLayoutParams.width * widthRatio - horizontalPadding;
						else
							parentMaxWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
						
						double parentMaxHeight = -1.0;
						if (parentLayoutParams.height > 0)
							parentMaxHeight = parentLayoutParams.height * heightRatio - verticalPadding;
						else
							parentMaxHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
						
						// A cap can only lower the available space, and a non-positive cap, such
						// as one from an ancestor not yet measured, is ignored.
						if (parentMaxHeight > 0)
							maxHeight = maxHeight > parentMaxHeight ? parentMaxHeight : maxHeight;
						if (parentMaxWidth > 0)
							maxWidth = maxWidth > parentMaxWidth ? parentMaxWidth : maxWidth;
					}
					break;
				}
				
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		Drawable drawable = getDrawable();				
		if (drawable != null)
		{
			if (widthAdjust && heightAdjust)
			{
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size, such as colors, report -1, so they fall
				// back to normal measuring.
				if (drawableWidth > 0.0 && drawableHeight > 0.0)
				{
					final double widthRatio = maxWidth / drawableWidth;
					final double heightRatio = maxHeight / drawableHeight;				
					// The smaller scale fits the image inside both limits. A 300x200 space with a
					// 100x100 drawable gives scales 3 and 2, so 2 is used and the view is 200x200
					// plus padding.
					final double ratio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));
					
					final int width = (int)(drawableWidth * ratio + 0.5) + horizontalPadding;
					final int height = (int)(drawableHeight * ratio + 0.5) + verticalPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (widthAdjust)
			{
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0)
				{
					// The width spec is kept, and only the height is derived from the available
					// width. For example, 300 wide with a 150x100 drawable gives 200 plus vertical
					// padding.
					final int height = (int)(maxWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5) + verticalPadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (heightAdjust)
			{
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0)
				{
					// Mirrors the width case: the width follows the available height at the
					// drawable's ratio.
					final int width = (int)(drawable.getIntrinsicWidth() * maxHeight / drawableHeight + 0.5) + horizontalPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
