/*
 * Shows a tiled, zoomable map image loaded from the asset map.jpg and draws chest and vending
 * marker icons over it. Callers add markers in source-image coordinates. Each add stores the point
 * next to a reusable view-coordinate PointF at the same index and asks for a redraw. On each draw,
 * once the image is ready, every source point is converted into its paired PointF and the icon is
 * drawn centred there.
 */
package com.evberel.royalestats.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evberel.royalestats.R;

import java.util.ArrayList;

public class MapView extends SubsamplingScaleImageView {
    public static final int Y_OFFSET = 60;
    private Bitmap chest;
    private Bitmap vending;
    private final Paint paint = new Paint();
    /**
     * viewChests and sourceChests are parallel lists, and onDraw reads index i from both, so they
     * must always grow together.
     */
    private ArrayList<PointF> viewChests = new ArrayList<>();
    private ArrayList<PointF> sourceChests = new ArrayList<>();
    private ArrayList<PointF> viewVendings = new ArrayList<>();
    private ArrayList<PointF> sourceVendings = new ArrayList<>();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attr) {
        super(context, attr);
        setImage(ImageSource.asset("map.jpg").tilingEnabled());
        initialise();
    }

    public void addChest(PointF sPin) {
        // The placeholder keeps both lists the same length. onDraw overwrites it each frame
        // instead of allocating a new point.
        this.viewChests.add(new PointF());
        this.sourceChests.add(sPin);
        invalidate();
    }

    public void addVending(PointF sPin) {
        this.viewVendings.add(new PointF());
        this.sourceVendings.add(sPin);
        invalidate();
    }

    private void initialise() {
        // For example, densityDpi 480 gives scale 0.48, so a 100-pixel-wide icon becomes 48 pixels
        // wide.
        float density = getResources().getDisplayMetrics().densityDpi;
        Bitmap chestB = BitmapFactory.decodeResource(getResources(), R.drawable.chest);
        Bitmap vendingB = BitmapFactory.decodeResource(getResources(), R.drawable.vending);
        // Marker icons are scaled by the screen density
        float scale = density / 1000.0f;
        int w = (int) (chestB.getWidth() * scale);
        int h = (int) (chestB.getHeight() * scale);
        int vw = (int) (vendingB.getWidth() * scale);
        int vh = (int) (scale * vendingB.getHeight());
        this.chest = Bitmap.createScaledBitmap(chestB, w, h, true);
        this.vending = Bitmap.createScaledBitmap(vendingB, vw, vh, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Markers are drawn only after the image reports ready.
        if (!isReady()) {
            return;
        }
        this.paint.setAntiAlias(true);
        for (int i = 0; i < this.sourceChests.size(); i++) {
            PointF sPin = this.sourceChests.get(i);
            PointF vPin = this.viewChests.get(i);
            // A null source point is accepted by addChest and simply skipped here.
            if (sPin != null && this.chest != null) {
                sourceToViewCoord(sPin, vPin);
                // Subtracting half the icon size centres it on the point. The integer division
                // means a 45-pixel-wide icon is shifted by 22.
                float vX = vPin.x - (this.chest.getWidth() / 2);
                float vY = vPin.y - (this.chest.getHeight() / 2);
                canvas.drawBitmap(this.chest, vX, vY, this.paint);
            }
        }
        // Vending icons are drawn after chests, so they appear on top wherever the two overlap.
        for (int i = 0; i < this.sourceVendings.size(); i++) {
            PointF sPin = this.sourceVendings.get(i);
            PointF vPin = this.viewVendings.get(i);
            if (sPin != null && this.vending != null) {
                sourceToViewCoord(sPin, vPin);
                float vX = vPin.x - (this.vending.getWidth() / 2);
                float vY = vPin.y - (this.vending.getHeight() / 2);
                canvas.drawBitmap(this.vending, vX, vY, this.paint);
            }
        }
    }
}
