/*
 * Draws the view's drawable cut to a circle, centred in the padded content area, with a diameter
 * equal to that area's shorter side. onDraw gets a bitmap from toBitmap, scales it so its shorter
 * side fills the circle, and paints the circle with a BitmapShader. With no bitmap, or no room
 * inside the padding, it falls back to ImageView's own drawing.
 */
package it.torletra.taranto.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView che disegna la sua immagine ritagliata in un cerchio centrato. */
public class RoundedImageView extends ImageView {

	/**
	 * Shared by every onDraw call. Each call gives the paint a new shader and resets the matrix
	 * with setScale, so nothing from an earlier draw carries over.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = toBitmap(getDrawable());
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (bitmap == null || w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		// Example: a 200x100 content area and a 400x300 bitmap give size 100 and scale 100/300 ≈
		// 0.333. The bitmap becomes about 133x100, centred on (100, 50), so about 17 px of its
		// scaled width falls outside the circle on each side.
		float size = Math.min(w, h);
		// riempie il cerchio come centerCrop
		float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
		float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
		shaderMatrix.setScale(scale, scale);
		// Scales first, then moves the scaled bitmap's centre onto the circle's centre. In the
		// example above the translation is (100 - 66.7, 50 - 50) = (33.3, 0).
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, size / 2f, paint);
	}

	/**
	 * A BitmapDrawable gives its own bitmap. Any other drawable is rendered into a new ARGB bitmap
	 * at its intrinsic size. A drawable with no intrinsic size, such as a plain colour, gives
	 * null, and onDraw then draws it normally.
	 */
	private static Bitmap toBitmap(Drawable d) {
		if (d == null)
			return null;
		if (d instanceof BitmapDrawable)
			return ((BitmapDrawable) d).getBitmap();
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			return null;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return b;
	}
}
