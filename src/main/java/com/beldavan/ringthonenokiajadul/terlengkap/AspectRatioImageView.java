/*
 * Sizes an ImageView so the drawable keeps its intrinsic aspect ratio, fitting it to the available
 * width, height or both as the aspectMatch attribute selects. The constructor reads the layout
 * attributes once into final fields, and onMeasure uses them on every pass. It may first cap the
 * available space to a fraction of a chosen ancestor's size, then derives exact measure specs from
 * the drawable's intrinsic size and hands them to ImageView. With no drawable or no usable
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Resource id of the ancestor used to cap the size; -1 when the attribute is absent, which
	 * turns the cap off.
	 */
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
	    this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);

	    // The TypedArray must be recycled once every value is read, as done after the last read
	    // below.
	    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

	    // Bit 0x01 of aspectMatch turns on width matching and bit 0x02 turns on height matching; a
	    // value of 3 sets both.
	    matchWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01;
	    matchHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02;

	    parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1); 
	    // Ratios default to 1.0; when both stay at 1.0 the ancestor cap is skipped even if
	    // parentViewId is set.
	    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    
	    ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
	    
	    int widthSpecValue = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSpecValue = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int horizontalPadding = getPaddingLeft() + getPaddingRight();
	    int verticalPadding = getPaddingTop() + getPaddingBottom();
	    
	    // This is the space left for the image inside the padding: a 500 px width spec with 10 px
	    // padding on each side gives 480.
	    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
	    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

	    // If a parent view id is set and a ratio differs from 1.0, limit the available
	    // width/height to that fraction of the matching ancestor's size
	    if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
	    {
	        // Walks up the view tree until a view with parentViewId is found; if none matches, the
	        // limits stay as given. The walk ends below the window root, whose parent is no View.
	        View theParent = (getParent() instanceof View) ? (View)getParent() : null;
	        
	        while (theParent != null)
	        {
	            if (theParent.getId() == parentViewId)
	            {
                    // GET THE PARENT'S TOTAL WIDTH/HEIGHT
                    double parentWidth = 0;
                    double parentHeight = 0;

                    ViewGroup.LayoutParams params = theParent.getLayoutParams();

                    if (params != null)
                    {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so the ancestor's last measured
                        // width is used instead. For example, a measured width of 800, widthRatio
                        // 0.5 and 20 px padding give 800*0.5-20 = 380.
                        if (params.width > 0)
                            parentWidth = (params.width * widthRatio) - horizontalPadding;
                        else
                            parentWidth = (theParent.getMeasuredWidth() * widthRatio) - horizontalPadding;

                        if (params.height > 0)
                            parentHeight = (params.height * heightRatio) - verticalPadding;
                        else
                            parentHeight = (theParent.getMeasuredHeight() * heightRatio) - verticalPadding;

                        // SET AVAILABLE WIDTH/HEIGHT TO MAXIMUM ALLOWED BY PARENT
                        if (parentHeight > 0 && availableHeight > parentHeight)
                            availableHeight = parentHeight;

                        if (parentWidth > 0 && availableWidth > parentWidth)
                            availableWidth = parentWidth;
                    }
                    
                    break;
	            }
	            
	            theParent = (theParent.getParent() instanceof View) ? (View)theParent.getParent() : null;
	        }
	    }

	    Drawable d = getDrawable();
	    if (d != null)
	    {
	        if (matchWidth && matchHeight)
	        {
	            final double originalWidth = d.getIntrinsicWidth();
	            final double originalHeight = d.getIntrinsicHeight();

	            // Try to maximize it in the available space
	            if (originalWidth > 0 && originalHeight > 0)
	            {
	                // These are the scale factors that fit the drawable to each dimension, and the
	                // smaller one keeps it inside both. For example, 480x300 available and a
	                // 200x100 drawable give 2.4 and 3.0, so 2.4 is used and the content becomes
	                // 480x240. The factor can exceed 1, so small drawables are scaled up.
	                final double widthRatio = Math.abs(availableWidth / originalWidth);
	                final double heightRatio = Math.abs(availableHeight / originalHeight);
	                
	                // Get the ratio we must shrink everything by.
	                final double shrinkRatio = Math.min(widthRatio, heightRatio);
	                
	                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
	                // pixel, and padding is added back because the spec covers the whole view.
	                int width = (int)(originalWidth * shrinkRatio + 0.5) + horizontalPadding;
	                int height = (int)(originalHeight * shrinkRatio + 0.5) + verticalPadding;

	                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	                return;
	            }
	        }
	        else if (matchWidth)
	        {
	            final double originalWidth = d.getIntrinsicWidth();
	            
	            if (originalWidth > 0)
	            {
    	            final double originalHeight = d.getIntrinsicHeight();
    	            // Height follows width: 480 available width and a 200x100 drawable give 240
    	            // plus vertical padding, and the width spec is passed on unchanged.
    	            availableHeight = (int)(availableWidth * originalHeight / originalWidth + 0.5) + verticalPadding;
    	            
    	            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)availableHeight, MeasureSpec.EXACTLY));
    	            return;
	            }
	        }
	        else if (matchHeight)
	        {
	            final double originalHeight = d.getIntrinsicHeight();

	            if (originalHeight > 0)
	            {
    	            final double originalWidth = d.getIntrinsicWidth();
    	            // Width follows height: 300 available height and a 200x100 drawable give 600
    	            // plus horizontal padding, and the height spec is kept.
    	            availableWidth = (int)(availableHeight * originalWidth / originalHeight + 0.5) + horizontalPadding;
    	            
    	            super.onMeasure(MeasureSpec.makeMeasureSpec((int)availableWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    	            return;
	            }
	        }
	        else
	        {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            return;
	        }
	    }
	    
	    // Reached when there is no drawable or the needed intrinsic size is not positive;
	    // drawables without an intrinsic size report -1.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
