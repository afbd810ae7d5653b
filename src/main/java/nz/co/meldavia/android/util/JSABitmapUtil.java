package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that draw views, resources and other bitmaps into new ARGB_8888 bitmaps. Apart
 * from the view layout steps, inputs are only read.
 */
public class JSABitmapUtil {
	
	/**
	 * Get a BitmapDrawable from a given View.
	 * This method sets the bounds of the View using the measured width and height.
	 * 
	 * @param context The application Context to get the application resources.
	 * @param view The view to uses to get the Bitmap.
	 * 
	 * @return A BitmapDrawable of the given View.
	 * @see #loadBitmapFromView(View)
	 * @see BitmapDrawable
	 */
	public static BitmapDrawable loadBitmapDrawableFromView(Context context, View view) {
		return new BitmapDrawable(context.getResources(), loadBitmapFromView(view));
	}
	
	/**
	 * Get a Bitmap from a given View with current measured width and height.
	 * 
	 * @param view The view to uses to get the Bitmap.
	 * @return A Bitmap of the given View.
	 * @see #loadBitmapDrawableFromView(Context, View)
	 * @see #loadUnparentedBitmapFromView(View)
	 * @see Bitmap
	 */
	public static Bitmap loadBitmapFromView(View view) {
		Bitmap bitmap = null;
		
		// This method and loadUnparentedBitmapFromView test exact opposite conditions, so each one
		// hands off to the other at most once and the pair cannot recurse.
		if (view.getParent() != null && view.getLayoutParams() != null) {
			// set bounds using measured width and height
			view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

			// generate bitmap for view
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			// The view's current bounds decide the bitmap size. Bitmap.createBitmap throws if
			// either size is zero, which happens for a view that has not been laid out yet.
			Canvas c = new Canvas(bitmap);
			view.draw(c);
		}
		else {
			bitmap = loadUnparentedBitmapFromView(view);
		}
		
		return bitmap;
	}
	
	/**
	 * Get a Bitmap from a given View.
	 * This method uses the ViewGroup.LayoutParams values for -2, -2 to get the width and height of the Bitmap.
	 * 
	 * @param view The view to uses to get the Bitmap.
	 * @return A Bitmap of the given View.
	 * @see #loadBitmapDrawableFromView(Context, View)
	 * @see #loadBitmapFromView(View)
	 * @see Bitmap
	 */
	public static Bitmap loadUnparentedBitmapFromView(View view) {
		Bitmap bitmap = null;
		
		if (view.getParent() == null || view.getLayoutParams() == null) {
			final int w = ViewGroup.LayoutParams.WRAP_CONTENT, h = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			// This overwrites any layout params the view already had, including non-null params on
			// a view without a parent.
			view.setLayoutParams(new ViewGroup.LayoutParams(w, h));
			
			// measure unconstrained and lay out at the measured size
			view.measure(0, 0);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			
			// The measured size is the wrap-content size. A view that measures to zero in either
			// direction makes createBitmap throw.
			bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			view.draw(c);
		}
		else {
			// Reached only for a view that has both a parent and layout params.
			bitmap = loadBitmapFromView(view);
		}
		
		return bitmap;
	}
	
	/**
	 * Get a Bitmap from the application resources using the specified resource id.
	 * This is similar to getting a resource from the application R
	 * 
	 * @param context The application Context to get the application resources.
	 * @param resId The resource id of the image to get.
	 * @return A Bitmap from the application resources or null if it could not be decoded.
	 */
	public static Bitmap loadBitmapResource(Context context, int resId){
		Resources ar = context.getResources();
		
		InputStream in = ar.openRawResource(resId);
		// decodeStream returns null for data it cannot decode, and that null is passed straight to
		// the caller.
		Bitmap b = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			JSALogUtil.e("error closing resource stream", e, JSABitmapUtil.class);
		}
		
		return b;
	}
	
	/**
	 * Takes a top bitmap and a bottom bitmap and creates a bitmap of the top bitmap masked by the bottom bitmap. 
	 * The bottom bitmap is centred over the top bitmap.
	 * 
	 * @param top The image to be masked.
	 * @param bottom The image to be used as the mask.
	 * 
	 * @return The masked bitmap or null if either `top` or `bottom` is null.
	 */
	public static Bitmap maskBitmap(Bitmap top, Bitmap bottom) {
		Bitmap ret = null;
		
		// If either input is null, nothing is drawn and null is returned.
		if (top != null && bottom != null) {
			ret = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
			
			Canvas c = new Canvas(ret);
			Paint p = new Paint();
			// With filtering off, the source pixels are copied one to one, so mask edges are not
			// blurred.
			p.setFilterBitmap(false);
			c.drawBitmap(top, 0, 0, p);
			
			// keep the already drawn content only where the mask is opaque
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			// These offsets centre the mask over the image. For example, a 100x100 top with a
			// 60x40 mask gives l=20, t=30. The offsets go negative when the mask is larger, and
			// the overhang is clipped.
			int l = (top.getWidth() - bottom.getWidth()) / 2;
			int t = (top.getHeight() - bottom.getHeight()) / 2;
			
			c.drawBitmap(bottom, l, t, p);
		}
		
		return ret;
	}
	
	/**
	 * Rotate a bitmap by a given `degrees`.
	 * This will preserve the Bitmap data and create a larger Bitmap to fit the rotated Bitmap.
	 * The resulting Bitmap will have a TRANSPARENT background in the 'new' area.
	 * 
	 * @param original An instance of Bitmap to rotate.
	 * @param degrees The degrees to rotate (i.e. 45 - 45 degree clockwise rotation).
	 * 
	 * @return A Bitmap representing the rotation of the given `original` Bitmap by `degrees` of rotation.
	 * 
	 * @see Bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap original, float degrees) {
		Bitmap ret = null;
		
		// A null original gives null.
		if (original == null) return ret;
		
		// first calculate the size of the new larger Bitmap
		double radians = JSAMathUtil.toRadians(degrees);
		
		// placeholder for the width and height of the new Bitmap
		float nbw, nbh;
		// the sum of the projections of the bitmap's width and height onto the x axis
		nbw = (float) (Math.abs(original.getWidth() * Math.cos(radians)) + Math.abs(original.getHeight() * Math.sin(radians)));
		// the sum of the projections of the bitmap's width and height onto the y axis
		nbh = (float) (Math.abs(original.getWidth() * Math.sin(radians)) + Math.abs(original.getHeight() * Math.cos(radians)));
		
		// build translation and rotation matrix
		Matrix m = new Matrix();
		
		// rotation aruond the center of the old Bitmap
		m.postRotate(degrees, original.getWidth() / 2, original.getHeight() / 2);
		
		// placeholder for difference in width and height
		float dwh, dhh;
		// calculate the difference between the new Bitmap size and the old Bitmap size
		dwh = (nbw - original.getWidth()) / 2;
		// Worked example: a 100x50 bitmap at 90 degrees gives nbw=50 and nbh=100. Rotating about
		// (50,25) puts the image at x 25..75, y -25..75. The translation of (-25,25) then moves it
		// to 0..50, 0..100.
		dhh = (nbh - original.getHeight()) / 2;
		// translate rotation matrix by difference / 2
		m.postTranslate(dwh, dhh);
		
		// create new Bitmap
		ret = Bitmap.createBitmap((int)nbw, (int)nbh, Bitmap.Config.ARGB_8888);
		// The (int) casts drop the fractional part of the computed size.
		Canvas c = new Canvas(ret);
		Paint p = new Paint();
		p.setFilterBitmap(false);
		// Quarter turns land pixels exactly on the grid, so anti-aliasing is only turned on for
		// other angles. Because negative multiples such as -90 also give 0, they count as quarter
		// turns.
		p.setAntiAlias(degrees % 90 != 0);
		
		c.drawBitmap(original, m, p);
		
		return ret;
	}
	
	/**
	 * Tile a bitmap horizontally by the given width of this bitmap.
	 * This does not tile as multiple images but repeats the last horizontal pixel/band until the width is full.
	 * 
	 * @param original A bitmap to tile horizontally.
	 * @param width An integer representing the width to repeat the bitmap horizontally.
	 * 
	 * @return A repeated bitmap of the original or null if the Bitmap could not be created.
	 */
	public static Bitmap tileBitmapEnds(Bitmap original, int width) {
		// A band width of 1 stretches only the outermost pixel column on each side.
		return tileBitmapEnds(original, width, 1);
	}
	
	/**
	 * Tile a bitmap horizontally by the given width of this bitmap.
	 * This allows the caller to specify how to tile the images by the band width. For example, a band size of 2 will 
	 * tile the left edge by 2 pixel bands from the left and right edge by 2 pixel bands from the right.
	 * 
	 * @param original A bitmap to tile horizontally.
	 * @param width The width of the new bitmap
	 * @param bandWidth the width of the original bitmap to repeat on the left and right - must be 0 &lt;= x &lt;= Bitmap.getWidth()
	 * 
	 * @return A repeated bitmap of the original or null if invalid parameters found
	 */
	public static Bitmap tileBitmapEnds(Bitmap original, int width, int bandWidth) {
		Bitmap ret = null;
		
		// A band width outside 0..original width gives null.
		if ((original == null) || (bandWidth < 0 || bandWidth > original.getWidth())) return ret;
		
		// The bitmap is never narrowed. An original that is already at least `width` wide comes
		// back at its own width.
		if (original.getWidth() >= width) {
			ret = Bitmap.createBitmap(original);
		}
		else {
			int ow = original.getWidth();
			int oh = original.getHeight();
			
			ret = Bitmap.createBitmap(width, oh, Bitmap.Config.ARGB_8888);
			Bitmap lbitmap = Bitmap.createBitmap(original, 0, 0, bandWidth, oh);
			Bitmap rbitmap = Bitmap.createBitmap(original, (ow - bandWidth), 0, bandWidth, oh);
			
			// Worked example: a 20 wide original with width 51. The left band fills 0..15, the
			// original sits at 15..35, and the right band fills 35..51. Integer halving gives the
			// odd extra pixel to the right side.
			Canvas c = new Canvas(ret);
			// draw the leftmost pixel band tiled
			c.drawBitmap(lbitmap, new Rect(0, 0, bandWidth, oh), new Rect(0, 0, ((width - ow) / 2), oh), null);
			// draw the original at the center
			c.drawBitmap(original, new Rect(0, 0, ow, oh), new Rect(((width - ow) / 2), 0, ((width - ow) / 2) + ow, oh), null);
			// draw the rightmost pixel band tiled
			c.drawBitmap(rbitmap, new Rect(0, 0, bandWidth, oh), new Rect(((width - ow) / 2) + ow, 0, width, oh), null);
		}
		
		return ret;
	}

	/**
	 * Scale a given bitmap so that the ratio of output to original bitmap is a fixed amount without going over the given width and/or height
	 * 
	 * @param Bitmap original the original image
	 * @param Integer width the width in pixels of the scaled Bitmap or null if restricted 
	 * @param Integer height the height in pixels of the scaled Bitmap or null if restricted
	 * @return a scaledBitmap down to or below the specified width and/or height or null if the width or the height are both 0, null or negative, or if either width or height are 0, negative, or null.
	 */
	public static Bitmap scaleBitmap(Bitmap original, Integer width, Integer height) {
		return scaleBitmap(original, width, height, true);
	}
	
	/**
	 * antiAlias is passed to createScaledBitmap as its filter flag.
	 */
	public static Bitmap scaleBitmap(Bitmap original, Integer width, Integer height, boolean antiAlias) {
		Bitmap scaledBitmap = null;
		
		// An empty original gives null.
		if (original == null || original.getWidth() == 0 || original.getHeight() == 0) {
			return null;
		}
		
		// A null dimension means that side is unconstrained. Both null, or any value of zero or
		// less, gives null.
		if ((width == null && height == null) || (width != null && width <= 0) || (height != null && height <= 0)) {
			return null;
		}
		
		// Starting at MAX_VALUE lets min pick the height ratio when only height is given.
		double ratio = Integer.MAX_VALUE;
		
		if (width != null) {
			ratio = ((double) width / original.getWidth());
		}
		if (height != null) {
			ratio = Math.min(ratio, ((double) height / original.getHeight()));
		}
		
		// Example: 200x100 within 50x50 uses min(0.25, 0.5) = 0.25, giving 50x25. The casts
		// truncate, so neither side exceeds its bound.
		int w = (int) (ratio * original.getWidth());
		int h = (int) (ratio * original.getHeight());
		
		scaledBitmap = Bitmap.createScaledBitmap(original, w, h, antiAlias);
		
		return scaledBitmap;
	}
	
	/**
	 * Scales the Bitmap by ensuring that the largest scale is at least the length of the original
	 * 
	 * @param original
	 * @param width
	 * @param height
	 * @return A new Bitmap which is the width and/or height or larger than the specified length
	 */
	public static Bitmap scaleLargerBitmap(Bitmap original, Integer width, Integer height) {
		return scaleLargerBitmap(original, width, height, true);
	}
	
	/**
	 * Same checks as scaleBitmap, but the larger ratio is used, so the result covers the bounds
	 * instead of fitting inside them.
	 */
	public static Bitmap scaleLargerBitmap(Bitmap original, Integer width, Integer height, boolean antiAlias) {
		Bitmap scaledBitmap = null;
		
		if (original == null || original.getWidth() == 0 || original.getHeight() == 0) {
			return null;
		}
		
		if ((width == null && height == null) || (width != null && width <= 0) || (height != null && height <= 0)) {
			return null;
		}
		
		// Starting at MIN_VALUE lets max pick the height ratio when only height is given.
		double ratio = Integer.MIN_VALUE;
		
		if (width != null) {
			ratio = ((double) width / original.getWidth());
		}
		if (height != null) {
			ratio = Math.max(ratio, ((double) height / original.getHeight()));
		}
		
		// Example: 200x100 with 50x50 uses max(0.25, 0.5) = 0.5, giving 100x50.
		int w = (int) (ratio * original.getWidth());
		int h = (int) (ratio * original.getHeight());
		
		scaledBitmap = Bitmap.createScaledBitmap(original, w, h, antiAlias);
		
		return scaledBitmap;
	}
	
	/**
	 * <p/>Crops a given bitmap to match the new aspect ratio.
     * The bitmap is anchored to the centre of the new bitmap.
     *
     * @param original   An instance of Bitmap to be cropped.
     * @param widthRatio The crop aspect ratio widthRatio, i.e. 16 represents widthRatio of 16x9.
     * @param heightRatio The crop aspect ratio heightRatio, i.e. 9 represents heightRatio of 16x9.
     *
     * @return A cropped instance of Bitmap according to aspect ratio parameter.
     */
	public static Bitmap cropBitmapToRatio(Bitmap original, int widthRatio, int heightRatio){
        return cropBitmapToRatio(original, widthRatio, heightRatio, Gravity.CENTER);
    }
	
	/**
	 * <p/>Crops a given bitmap to match the new aspect ratio.
     * The bitmap is anchored using the gravity flags.
     *
     * @param original   An instance of Bitmap to be cropped.
     * @param widthRatio The crop aspect ratio widthRatio, i.e. 16 represents widthRatio of 16x9.
     * @param heightRatio The crop aspect ratio heightRatio, i.e. 9 represents heightRatio of 16x9.
     * @param anchor Gravity flags to anchor bitmap to a certain place. See {@link android.view.Gravity}.
     *
     * @return A cropped instance of Bitmap according to aspect ratio parameter.
     */
    public static Bitmap cropBitmapToRatio(Bitmap original, int widthRatio, int heightRatio, int anchor) {
    	// Unlike the scale methods, invalid arguments throw here rather than returning null.
    	if (original == null || widthRatio <= 0 || heightRatio <= 0)
            throw new IllegalArgumentException();
    	
    	// The ratio is width over height. For example, 16 and 9 give about 1.778.
    	double widthHeightRatio = (double) widthRatio / heightRatio;
    	return cropBitmapToRatio(original, widthHeightRatio, anchor);
    }
    
	/**
	 * <p/>Crops a given bitmap to match the new aspect ratio.
     * The bitmap is anchored using the gravity flags.
     *
     * @param original   An instance of Bitmap to be cropped.
     * @param ratio The crop aspect ratio ratio, i.e. 16/9 represents ratio of 16x9.
     * @param anchor Gravity flags to anchor bitmap to a certain place. See {@link android.view.Gravity}.
     *
     * @return A cropped instance of Bitmap according to aspect ratio parameter.
     */
	public static Bitmap cropBitmapToRatio (Bitmap original, double ratio, int anchor) {
    	// An empty bitmap is returned unchanged.
    	if (original.getWidth() == 0 || original.getHeight() == 0) return original;
    	
        if (ratio < 0) throw new IllegalArgumentException();

        final float originalWidthHeightRatio = (float) original.getWidth() / original.getHeight();

        if (ratio == originalWidthHeightRatio)
            return original;

        // A target wider than the original keeps the full width and cuts height. Otherwise the
        // full height is kept and width is cut. Example: 1000x1000 at 16/9 gives 1000x562, with
        // ty=438.
        int newWidth = ratio > originalWidthHeightRatio ? original.getWidth() : (int) (original.getHeight() * ratio);
        int newHeight = ratio > originalWidthHeightRatio ? (int) (original.getWidth() / ratio) : original.getHeight();
        
        int tx = original.getWidth() - newWidth;
        int ty = original.getHeight() - newHeight;
        
        Bitmap ret = null;
        
        // split the gravity into its horizontal and vertical parts
        int anchorx = anchor & Gravity.HORIZONTAL_GRAVITY_MASK;
        int anchory = anchor & Gravity.VERTICAL_GRAVITY_MASK;
        
        int x, y;
        
        // LEFT keeps x at 0 and CENTER_HORIZONTAL centres the crop. Any other value, including none,
        // takes the rightmost part. TOP and CENTER_VERTICAL work the same way for y.
        if (anchorx == Gravity.LEFT) {
        	x = 0;
        }
        else {
        	if (anchorx == Gravity.CENTER_HORIZONTAL) {
        		x = tx / 2;
        	}
        	else {
        		x = tx;
        	}
        }
        if (anchory == Gravity.TOP) {
        	y = 0;
        }
        else {
        	if (anchory == Gravity.CENTER_VERTICAL) {
        		y = ty / 2;
        	}
        	else {
        		y = ty;
        	}
        }
        // Because x never exceeds tx and y never exceeds ty, the crop rectangle always lies inside
        // the original.
        ret = Bitmap.createBitmap(original, x, y, newWidth, newHeight);
        
        return ret;
    }
}
