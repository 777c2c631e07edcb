/*
 * Sizes an image view from its drawable's intrinsic proportions, optionally capping the space it
 * may fill at a fraction of a named ancestor's size. The constructor reads the usage flags, the
 * ancestor id and the two ratios once from layout attributes. onMeasure first shrinks the
 * available content area to the ancestor cap. It then derives the height, the width or both from
 * the drawable's proportions and hands EXACTLY specs to ImageView's own measuring. With no
 * drawable, no positive intrinsic size for the side it needs, or no flag set, the incoming specs
 * pass through unchanged.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
        extends ImageView {

    private final boolean  useWidthRatio;
    private final boolean  useHeightRatio;
    /**
     * Id of the ancestor whose size caps the available area; it is searched for again on every
     * measure pass, starting at the direct parent.
     */
    private final int      parentId;
    /**
     * Fractions of the ancestor's width and height used as caps; both default to 1.0, and with
     * both exactly 1 the ancestor search in onMeasure is skipped.
     */
    private final double   widthRatio;
    private final double   heightRatio;

    /**
     * Inflation constructor; it delegates with defStyle 0, so only attrs and the styleable
     * defaults below supply values.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioUsage holds flags: bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable inside both sizes.
        int aspectRatioUsageFlags = array.getInt(R.styleable.AspectRatioImageView_aspectRatioUsage, 0);
        // Each bit is tested against its own mask, so a value of 3 sets both flags and 0 sets
        // neither.
        useWidthRatio = (aspectRatioUsageFlags & 1) == 1;
        useHeightRatio = (aspectRatioUsageFlags & 2) == 2;
        // View.NO_ID means no ancestor is named, so no cap is applied.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Returns the TypedArray to the framework; no attribute can be read from array after this.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Mode and size are kept apart so that a side the ratio does not derive is rebuilt at the
        // end with its original mode and size.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalNonContentPadding = getPaddingLeft() + getPaddingRight();
        int verticalNonContentPadding = getPaddingTop() + getPaddingBottom();
        // Ratios apply to the content area only, and padding is added back to each derived size;
        // for example, a 500 width spec with 20 padding on each side gives availableWidth 460.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalNonContentPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalNonContentPadding;
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // The walk stops at the window's root, whose parent is not a View.
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        double parentWidth, parentHeight;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. For example, an ancestor 800 wide with widthRatio 0.5 and
                        // padding 40 gives a cap of 360.
                        if (params.width > 0) {
                            parentWidth = (params.width * widthRatio) - horizontalNonContentPadding;
                        } else {
                            parentWidth = (parentView.getMeasuredWidth() * widthRatio) - horizontalNonContentPadding;
                        }
                        if (params.height > 0) {
                            parentHeight = (params.height * heightRatio) - verticalNonContentPadding;
                        } else {
                            parentHeight = (parentView.getMeasuredHeight() * heightRatio) - verticalNonContentPadding;
                        }
                        // A cap can only shrink the available size, and a cap that is not
                        // positive, such as one from an ancestor not yet measured, is ignored.
                        if (parentWidth > 0 && availableWidth > parentWidth) {
                            availableWidth = parentWidth;
                        }
                        if (parentHeight > 0 && availableHeight > parentHeight) {
                            availableHeight = parentHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used; the walk ends here whether or
                    // not it had layout params.
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller fit factor keeps the drawable inside both bounds with its
                    // proportions. For example, available 400x300 with intrinsic 200x100 gives
                    // factors 2 and 3, so scale 2 and content 400x200.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    widthSize = (int) (intrinsicWidth * scale + 0.5) + horizontalNonContentPadding;
                    widthMode = MeasureSpec.EXACTLY;
                    heightSize = (int) (intrinsicHeight * scale + 0.5) + verticalNonContentPadding;
                    heightMode = MeasureSpec.EXACTLY;
                } else {
                    // do nothing, just pass the original spec values to super
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (useWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height follows width; for example, available width 300 with intrinsic
                    // 600x400 gives 300*400/600 = 200 content pixels. The width spec stays as
                    // received, even when availableWidth was capped by the ancestor.
                    double destinationHeight = availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                    heightSize = (int) (destinationHeight + 0.5) + verticalNonContentPadding;
                    heightMode = MeasureSpec.EXACTLY;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (useHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Width follows height; for example, available height 200 with intrinsic
                    // 600x400 gives 200*600/400 = 300 content pixels. The height spec stays as
                    // received.
                    double destinationWidth = availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
                    widthSize = (int) (destinationWidth + 0.5) + horizontalNonContentPadding;
                    widthMode = MeasureSpec.EXACTLY;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                // No usage flag is set, so ImageView measures normally.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // determine the measure spec for the measurements
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
            // call super to carry out the measurements based on our "fudged" measure spec values
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
