/*
 * Group of images built from a list of URIs. setImageUris reuses existing ImageView children,
 * hides those it does not need and adds new ones for the rest, loading each picture with Picasso
 * at the size ImageUtils reports for it. setImageStyle must come before the first setImageUris,
 * since new image views read the scale type, bounds flag and placeholder when they are created. A
 * tap on an image passes its URI and the current title to the listener.
 */
package net.dranotro.reading_diary.custom_view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import app.util.ImageUtils;
import app.util.ViewUtils;

import java.util.List;

public class ImageGroupLayout extends LinearLayout {
    private String imageTitle;
    private List<Uri> imageUris;
    private ImageView.ScaleType scaleType;
    private boolean adjustViewBounds;
    private int placeholderRes;
    private OnImageClickListener onImageClickListener;

    public ImageGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ImageView createImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(scaleType);
        imageView.setAdjustViewBounds(adjustViewBounds);

        LayoutParams params
                = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The margin is in pixels, not dp.
        params.bottomMargin = 10;
        imageView.setLayoutParams(params);

        Drawable placeholder = getResources().getDrawable(placeholderRes);
        // The placeholder is the background, so it stays behind a loaded image or shows alone when
        // nothing loads.
        ViewUtils.setBackground(imageView, placeholder);

        return imageView;
    }

    public void setImageStyle(ImageView.ScaleType scaleType,
                              boolean adjustViewBounds,
                              int placeholderRes) {
        this.scaleType = scaleType;
        this.adjustViewBounds = adjustViewBounds;
        this.placeholderRes = placeholderRes;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public void setImageUris(List<Uri> imageUris) {
        this.imageUris = imageUris;

        int childCount = getChildCount();
        int imageCount = imageUris.size();

        for (int i = 0; i < childCount; i++) {
            getChildAt(i).setVisibility(View.GONE);
        }

        // Example: with 3 children and 5 URIs, two views are added. With 5 children and 2 URIs
        // nothing is added, and the last three stay hidden.
        int moreChildCount = (imageCount - childCount);
        for (int i = 0; i < moreChildCount; i++) {
            addView(createImageView());
        }

        // Children past the URI count were hidden above, so only the first imageCount children are
        // shown.
        for (int i = 0; i < imageCount; i++) {
            View child = getChildAt(i);
            child.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) child;
            final Uri uri = imageUris.get(i);

            Point size = ImageUtils.getImageSize(getContext(), uri);
            // Images with an unknown size are not loaded, and only the placeholder background
            // shows: a reused view's earlier picture, or a load still pending for it, is dropped.
            if (size.x > 0 && size.y > 0) {
                Picasso.get()
                        .load(uri)
                        .resize(size.x, size.y)
                        .into(imageView);
            } else {
                Picasso.get().cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The title is read when the tap happens, so a later setImageTitle applies to
                    // existing views.
                    if (onImageClickListener != null) {
                        onImageClickListener.onImageClick(ImageGroupLayout.this, uri, imageTitle);
                    }
                }
            });
        }
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    /**
     * Receives the tapped image's URI and the title set by setImageTitle, which may be null.
     */
    public interface OnImageClickListener {
        void onImageClick(ImageGroupLayout caller,
                          Uri uri,
                          String imageTitle);
    }
}
