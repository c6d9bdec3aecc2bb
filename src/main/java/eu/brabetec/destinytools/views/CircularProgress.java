package eu.brabetec.destinytools.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import eu.brabetec.destinytools.R;

/**
 * Indeterminate progress circle: an arc that turns and grows and shrinks while the view is shown.
 * Each frame is drawn from the clock and asks for the next one, so it stops by itself once the view
 * is hidden.
 */
public class CircularProgress extends View {
	/**
	 * Milliseconds for one full turn and for one grow-and-shrink of the arc.
	 */
	private static final int ROTATION_TIME = 1500;
	private static final int SWEEP_TIME = 1200;

	private Paint paint;
	private RectF bounds = new RectF();

	public CircularProgress(Context context) {
		super(context);
		init(context);
	}

	public CircularProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CircularProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(context.getResources().getColor(R.color.primary_normal));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
		float stroke = Math.max(1, size / 10);
		paint.setStrokeWidth(stroke);
		float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
		float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
		bounds.set(left, top, left + size - stroke, top + size - stroke);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long time = SystemClock.uptimeMillis();
		float rotation = (time % ROTATION_TIME) * 360f / ROTATION_TIME;
		// The sweep goes from 20 to 280 degrees and back.
		float phase = (time % SWEEP_TIME) / (float) SWEEP_TIME;
		float sweep = 20 + 260 * (phase < 0.5f ? phase * 2 : (1 - phase) * 2);
		canvas.drawArc(bounds, rotation, sweep, false, paint);
		if (getVisibility() == VISIBLE)
			postInvalidateOnAnimation();
	}
}
