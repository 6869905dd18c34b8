/*
 * Rounded image view that supplies itself as the context menu info. A context menu handler can
 * then reach the pressed image through ImageViewContextMenuInfo.targetView.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;

public class ImageViewWithContextMenuInfo extends RoundedImageView {

    public ImageViewWithContextMenuInfo(Context context) {
        super(context);
    }
    public static class ImageViewContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public ImageViewContextMenuInfo(View targetView) {
            // The cast requires an ImageView; any other view throws ClassCastException here.
            this.targetView = (ImageView) targetView;
        }

        public ImageView targetView;
    }
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo(){
        // A new info object holding this view is made on each call.
        return new ImageViewContextMenuInfo(this);
    }
    public ImageViewWithContextMenuInfo(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageViewWithContextMenuInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
