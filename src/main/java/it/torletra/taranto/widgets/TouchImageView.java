/*
 * Shows an image that can be pinch-zoomed between 1x and 4x of its fitted size, and dragged while
 * zoomed. All transforms live in one Matrix, applied with ScaleType.MATRIX. fitImage resets that
 * matrix to fit and centre the drawable whenever the drawable or the view size changes. The pinch
 * listener and the drag in onTouchEvent both post their changes onto the same matrix.
 * fixTranslation then pulls the image back within the edges before the matrix is applied.
 */
package it.torletra.taranto.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView con zoom a due dita (da 1x a 4x rispetto all'immagine adattata alla vista) e
 * trascinamento dell'immagine ingrandita, entro i bordi.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_SCALE = 1f, MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private final PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;
	/**
	 * Zoom relative to the fitted image, not the matrix's own scale. It is 1 after fitImage and
	 * stays within MIN_SCALE..MAX_SCALE.
	 */
	private float scale = 1f;
	private boolean dragging;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setClickable(true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The gesture's factor is clamped on the total zoom and then turned back into the
				// step actually applied. Example: at scale 3.5 a factor of 1.5 aims at 5.25, which
				// is clamped to 4, so the matrix scales by 4/3.5 ≈ 1.14.
				float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
				factor = target / scale;
				scale = target;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				setImageMatrix(matrix);
				return true;
			}
		});
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event first, so isInProgress is current when a move is checked
		// below.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a zoomed image pans. A second finger clears dragging until the next
			// ACTION_DOWN, so lifting one finger after a pinch does not make the image jump.
			if (dragging && !scaleDetector.isInProgress() && scale > MIN_SCALE) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
				setImageMatrix(matrix);
			}
			// Updated on every move, even when not panning, so the next move measures only its own
			// step.
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			dragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	/** Adatta l'immagine intera alla vista, centrata, e annulla lo zoom. */
	private void fitImage() {
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		// matrix can still be null here if ImageView's constructor calls setImageDrawable, because
		// subclass fields are set only after super() returns. Before layout the view has no size,
		// and onSizeChanged fits the image once it does.
		if (matrix == null || d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// Example: a 1000x500 view and a 400x400 image give base = min(2.5, 1.25) = 1.25. The
		// image is drawn at 500x500 with an offset of (250, 0).
		float base = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
		matrix.setScale(base, base);
		matrix.postTranslate((vw - d.getIntrinsicWidth() * base) / 2f, (vh - d.getIntrinsicHeight() * base) / 2f);
		scale = 1f;
		setImageMatrix(matrix);
	}

	/** Tiene l'immagine contro i bordi quando è più grande della vista, centrata altrimenti. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		matrix.getValues(values);
		float w = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float h = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		float dx = limit(values[Matrix.MTRANS_X], getWidth(), w);
		float dy = limit(values[Matrix.MTRANS_Y], getHeight(), h);
		// Moves by the difference between the current offset and the limited one, leaving the
		// scale untouched.
		matrix.postTranslate(dx - values[Matrix.MTRANS_X], dy - values[Matrix.MTRANS_Y]);
	}

	/**
	 * Content no larger than the view is centred. Otherwise the offset is clamped to [view -
	 * content, 0], so no gap shows at either edge. Example: with view 1000 and content 1500, an
	 * offset of 100 becomes 0 and an offset of -700 becomes -500.
	 */
	private static float limit(float trans, float view, float content) {
		if (content <= view)
			return (view - content) / 2f;
		return Math.max(view - content, Math.min(0, trans));
	}
}
