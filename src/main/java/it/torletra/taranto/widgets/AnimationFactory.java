package it.torletra.taranto.widgets;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

/** Transizioni "a carta girata" tra i figli di un ViewFlipper. */
public final class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	private static final long DURATION = 500;

	private AnimationFactory() {
	}

	/** Gira il flipper fino a mostrare il figlio childIndex, che è subito quello visualizzato. */
	public static void flipTransition(ViewFlipper flipper, FlipDirection direction, int childIndex) {
		if (childIndex < 0 || childIndex >= flipper.getChildCount() || childIndex == flipper.getDisplayedChild())
			return;
		float sign = direction == FlipDirection.LEFT_RIGHT ? 1f : -1f;
		Animation out = new FlipAnimation(0, 90 * sign);
		out.setDuration(DURATION / 2);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new FlipAnimation(-90 * sign, 0);
		in.setDuration(DURATION / 2);
		in.setStartOffset(DURATION / 2);
		in.setInterpolator(new DecelerateInterpolator());
		flipper.setOutAnimation(out);
		flipper.setInAnimation(in);
		flipper.setDisplayedChild(childIndex);
	}

	/** Rotazione intorno all'asse verticale, al centro della vista. */
	private static class FlipAnimation extends Animation {
		private final float from, to;
		private final Camera camera = new Camera();
		private float centerX, centerY;

		FlipAnimation(float from, float to) {
			this.from = from;
			this.to = to;
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float t, Transformation tr) {
			float degrees = from + (to - from) * t;
			Matrix m = tr.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(m);
			camera.restore();
			m.preTranslate(-centerX, -centerY);
			m.postTranslate(centerX, centerY);
		}
	}
}
