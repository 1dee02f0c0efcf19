/*
 * Applies colour-matrix effects, chosen by bit flags, to a bitmap and returns a redrawn copy, or
 * returns the input itself for TRANS_TYPE_NA.
 */
package com.talvara.wxpx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageTransformer {
	public static final int TRANS_TYPE_NA = 0;
	public static final int TRANS_TYPE_NULL_GRAY = 1;
	public static final int TRANS_TYPE_TINT = (1<<1);
	
	public static Bitmap Bitmap_Transform(Bitmap bitmap, int type){
		ColorMatrix colorMatrix = new ColorMatrix();
		if(type!=TRANS_TYPE_NA){
			// The tint keeps RGB and sets alpha to 2B minus R minus G, clamped. Grey 100,100,100
			// becomes fully transparent, while pure blue stays opaque.
			if((type& TRANS_TYPE_TINT) != 0){
				ColorMatrix colorMatrix_Tint = new ColorMatrix(new float[]{  
	                1, 0, 0, 0, 0,  
	                0, 1, 0, 0, 0,  
	                0, 0, 1, 0, 0,  
	                -1, -1, 2, 0, 0 });
		    	colorMatrix.postConcat(colorMatrix_Tint);
	    	}
			// Gray sets each channel to 0.33R+0.33G+0.34B+60, so 100,100,100 becomes 160. With
			// both flags, postConcat makes it run after the tint.
			if((type& TRANS_TYPE_NULL_GRAY) != 0){
				ColorMatrix colorMatrix_Gray = new ColorMatrix(new float[]{  
	 			    0.33F,0.33F,0.34F,0,60,  
	                0.33F,0.33F,0.34F,0,60,  
	                0.33F,0.33F,0.34F,0,60,  
	                0,0,0,1,0 });
				colorMatrix.postConcat(colorMatrix_Gray);
			}
	    	ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(  
	                colorMatrix);  
	    	Paint paint = new Paint();
	    	paint.setColorFilter(colorFilter);
	    	// The copy is 20 pixels shorter than the source, so the source's bottom 20 rows are
	    	// not kept.
	    	Bitmap new_bitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight()-20,Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(new_bitmap);
	    	canvas.drawBitmap(bitmap, 0, 0, paint);
	    	return new_bitmap;
		}else{
			return bitmap;
		}
	}
}
