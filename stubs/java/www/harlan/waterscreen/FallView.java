/*
 * Stand-in for the third-party "water screen" view (www.harlan.waterscreen.FallView), whose source
 * is not available. Written for this project from its callers: a plain View showing a few falling
 * drops; resume() starts the animation and pause() stops it.
 */
package www.harlan.waterscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FallView extends View {

	private static final int DROPS = 12;
	private static final long FRAME_MS = 40;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] dropY = new float[DROPS];
	private boolean running = false;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			int h = Math.max(1, getHeight());
			for (int i = 0; i < DROPS; i++) {
				dropY[i] = (dropY[i] + h / 50f * (1 + i % 3)) % h;
			}
			invalidate();
			postDelayed(this, FRAME_MS);
		}
	};

	public FallView(Context context) {
		this(context, null);
	}

	public FallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x8033B5E5);
		for (int i = 0; i < DROPS; i++) {
			dropY[i] = i * 37;
		}
	}

	/** Starts (or restarts) the falling animation. */
	public void resume() {
		if (!running) {
			running = true;
			post(ticker);
		}
	}

	/** Stops the animation; the drops stay where they are. */
	public void pause() {
		running = false;
		removeCallbacks(ticker);
	}

	@Override
	protected void onDetachedFromWindow() {
		pause();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float r = Math.max(2f, w / 80f);
		for (int i = 0; i < DROPS; i++) {
			canvas.drawCircle((i + 0.5f) * w / DROPS, dropY[i], r, paint);
		}
	}
}
