/*
 * Stand-in for the ring slider library's CircularSliderRange, which these machines cannot fetch:
 * a ring with a start and an end thumb. Angles are degrees, 0 to 360, clockwise from the top.
 * A touch takes the nearer thumb and a drag moves it, reporting its angle to the listener; the
 * setters move a thumb without calling the listener.
 */
package com.bozapro.circularsliderrange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSliderRange extends View {

    public interface OnSliderRangeMovedListener {
        void onStartSliderMoved(double pos);

        void onEndSliderMoved(double pos);

        void onStartSliderEvent(ThumbEvent event);

        void onEndSliderEvent(ThumbEvent event);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint startPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint endPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSliderRangeMovedListener listener;
    private double startAngle = 0;
    private double endAngle = 90;
    private Boolean draggingStart;

    public CircularSliderRange(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.LTGRAY);
        startPaint.setColor(Color.rgb(0, 150, 0));
        endPaint.setColor(Color.rgb(200, 0, 0));
    }

    public void setOnSliderRangeMovedListener(OnSliderRangeMovedListener listener) {
        this.listener = listener;
    }

    public void setStartAngle(double startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setEndAngle(double endAngle) {
        this.endAngle = endAngle;
        invalidate();
    }

    public double getStartAngle() {
        return startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) * 0.4f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        ringPaint.setStrokeWidth(r / 8);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, ringPaint);
        drawThumb(canvas, startAngle, startPaint);
        drawThumb(canvas, endAngle, endPaint);
    }

    private void drawThumb(Canvas canvas, double angle, Paint paint) {
        double radians = Math.toRadians(angle);
        float r = radius();
        canvas.drawCircle((float) (getWidth() / 2f + r * Math.sin(radians)),
                (float) (getHeight() / 2f - r * Math.cos(radians)), r / 6, paint);
    }

    /** Degrees of a point around the centre, clockwise from the top, in 0..360. */
    private double angleOf(MotionEvent event) {
        double degrees = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                getHeight() / 2f - event.getY()));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    private static double distance(double a, double b) {
        double d = Math.abs(a - b) % 360;
        return Math.min(d, 360 - d);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double angle = angleOf(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingStart = distance(angle, startAngle) <= distance(angle, endAngle);
                if (listener != null) {
                    if (draggingStart) {
                        listener.onStartSliderEvent(ThumbEvent.THUMB_PRESSED);
                    } else {
                        listener.onEndSliderEvent(ThumbEvent.THUMB_PRESSED);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingStart == null) {
                    return false;
                }
                if (draggingStart) {
                    startAngle = angle;
                    if (listener != null) {
                        listener.onStartSliderMoved(angle);
                    }
                } else {
                    endAngle = angle;
                    if (listener != null) {
                        listener.onEndSliderMoved(angle);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggingStart != null && listener != null) {
                    if (draggingStart) {
                        listener.onStartSliderEvent(ThumbEvent.THUMB_RELEASED);
                    } else {
                        listener.onEndSliderEvent(ThumbEvent.THUMB_RELEASED);
                    }
                }
                draggingStart = null;
                return true;
            default:
                return false;
        }
    }
}
