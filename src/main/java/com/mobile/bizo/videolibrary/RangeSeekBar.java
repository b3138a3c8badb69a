/*
 * Draws a horizontal bar with two draggable thumbs and lets the user pick a sub-range of a numeric
 * range fixed at construction. The selection is kept as two normalized positions in 0..1. Setters
 * clamp them so min stays at least minDifference below max, and conversion helpers map them to
 * pixels for drawing and touch, and to values of the range's own Number type for the getters and
 * the listener. onMeasure must run before drawing or hit-testing, because it computes the bar
 * rectangle, thumb size, padding and tile width that onDraw and the pixel conversions read.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 * The range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 * 
 * @param <T> The Number type of the range values. One of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 */
public class RangeSeekBar<T extends Number> extends ImageView {
    public static final int DEFAULT_LINE_WIDTH = 6;
    public static final int BITS_PER_BYTE = 8;
    public static final int MAX_ALPHA = 255;
    public static final int DEFAULT_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
    public static final int GREEN_MASK = 0x00FF00;

    private final T absoluteMin;
    private final T absoluteMax;
    /**
     * Double forms of the range ends, used for all normalization arithmetic; when they are equal
     * the range has zero width, and the value setters and valueToNormalized avoid dividing by it.
     */
    private final double minDouble;
    private final double maxDouble;
    /**
     * Chosen from the runtime class of the minimum value and used to box results back into that
     * class.
     */
    private final NumberType numberType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These resource loads are field initializers, which Java runs after super(context) returns,
     * so getResources() already has a context; the thumb bitmaps are scaled to the measured height
     * when drawn.
     */
    private final Bitmap leftThumb = BitmapFactory.decodeResource(getResources(), R.drawable.seek_bar_thumb_left);
    private final Bitmap rightThumb = BitmapFactory.decodeResource(getResources(), R.drawable.seek_bar_thumb_right);
    private final Bitmap barTile = BitmapFactory.decodeResource(getResources(), R.drawable.seek_bar_selection);
    /**
     * Drawn first in onDraw, with its bounds set to the bar rectangle in onMeasure.
     */
    private final Drawable background = getResources().getDrawable(R.drawable.seek_bar_background);
    /**
     * barRect is set in onMeasure; the other rectangles are scratch objects reused on every draw
     * instead of allocating per frame.
     */
    private RectF barRect = new RectF();
    private RectF thumbRect = new RectF();
    private Rect tileSrcRect = new Rect();
    private RectF tileDstRect = new RectF();
    /**
     * Horizontal inset equal to half the drawn thumb width, so a thumb centered on position 0 or 1
     * stays inside the view; zero until onMeasure sets it.
     */
    private float padding;
    /**
     * Width of one bar tile scaled to the bar height; zero until measured, which keeps the tile
     * loop in onDraw from running.
     */
    private float tileWidth;
    private float thumbHalfWidth;
    private float thumbHalfHeight;
    private float thumbWidth;
    private float barHeight;
    /**
     * X of the down event, compared against later moves to detect the touch slop.
     */
    private float lastTouchX;
    float touchOffset;
    private int touchSlop;
    /**
     * Selected positions as fractions of the bar, 0 at the left pixel end and 1 at the right; the
     * setters keep normalizedMin + minDifference <= normalizedMax except where the 0..1 clamp
     * wins.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Thumb held by the current gesture, or null when the down event hit neither thumb.
     */
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    /**
     * Smallest allowed normalized gap between the thumbs; 0 lets them meet.
     */
    private float minDifference = 0;
    /**
     * Pointer whose x moves the thumb; its index is looked up again in every event because pointer
     * indices can change between events.
     */
    private int activePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = 255;
    private boolean isDragging;

    /**
     * Creates a new widget.
     * 
     * @param absoluteMinValue the minimum value of the range
     * @param absoluteMaxValue the maximum value of the range
     * @throws IllegalArgumentException Will be thrown if max/min value is not supported
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) throws IllegalArgumentException {
        super(context);
        this.absoluteMin = absoluteMinValue;
        this.absoluteMax = absoluteMaxValue;
        minDouble = absoluteMin.doubleValue();
        maxDouble = absoluteMax.doubleValue();
        numberType = NumberType.fromNumber(absoluteMinValue);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }
    
    /**
     * Keeps parents such as scroll containers from taking over the gesture once a thumb drag
     * begins.
     */
    private void requestParentNoIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
    
    /**
     * Reads the system touch slop used to tell a drag from a tap.
     */
    private final void initTouchSlop() {
        // The slop is scaled to the display density, so it is in pixels like MotionEvent x values.
        final ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
    }
    
    public boolean isNotifyWhileDragging() {
        return notifyWhileDragging;
    }

    void startDrag() {
        isDragging = true;
    }

    void endDrag() {
        isDragging = false;
    }

    /**
     * Returns the absolute maximum value of the range that has been set at construction time.
     * 
     * @return The absolute maximum value of the range.
     */
    public T getAbsoluteMaxValue() {
        return absoluteMax;
    }

    /**
     * Returns the absolute minimum value of the range that has been set at construction time.
     * 
     * @return The absolute minimum value of the range.
     */
    public T getAbsoluteMinValue() {
        return absoluteMin;
    }

    /**
     * Returns the currently selected max value.
     * 
     * @return The currently selected max value.
     */
    public T getSelectedMaxValue() {
        // Maps the stored fraction back into the range's type on every call, so integral types get
        // a truncated value; see normalizedToValue.
        return normalizedToValue(normalizedMax);
    }

    /**
     * Returns the currently selected min value.
     * 
     * @return The currently selected min value.
     */
    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    /**
     * Needs onMeasure to have set barRect, tileWidth and the thumb sizes. The selected span is
     * filled with tiles from the min pixel to the max pixel, then the min thumb (left image) and
     * the max thumb (right image) are drawn on top.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        background.draw(canvas);

        final float minPosition = normalizedToPixel(normalizedMin);
        final float maxPosition = normalizedToPixel(normalizedMax);
        float fromX = minPosition;
        // Fill the selected range with repeated tiles, cutting the last one short (none while the
        // bar has no height, so no tile width)
        while (fromX < maxPosition && tileWidth > 0) {
        	final float tileFilledWidth = Math.min(tileWidth, maxPosition - fromX);
    		// Crops the source bitmap by the same fraction as the tile is cut: a last piece 10 px
    		// wide of a 40 px tile, from a 20 px-wide bitmap, uses its left 5 px.
    		tileSrcRect.set(0, 0, (int) (tileFilledWidth / tileWidth * barTile.getWidth()), barTile.getHeight());
        	// The destination runs one pixel past the piece's end, so consecutive tiles overlap by
        	// a pixel.
        	tileDstRect.set(fromX, barRect.top, fromX + tileFilledWidth + 1, barRect.bottom);
        	canvas.drawBitmap(barTile, tileSrcRect, tileDstRect, null);
	        
        	fromX += tileFilledWidth;
        }

        drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), true, canvas);
        drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), false, canvas);
    }
    
    /**
     * Width takes the offered size, or 200 when unspecified; height is the thumb bitmap's own
     * height, shrunk to fit the offered size. Everything else scales from the height: with width
     * 400, a height limit of 60 and a 40x80 thumb bitmap, height is 60, barHeight 30, thumbWidth
     * 40*(60/80) = 30, padding 15, and barRect spans x 15..385 and y 15..45.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        if (View.MeasureSpec.UNSPECIFIED != View.MeasureSpec.getMode(widthMeasureSpec)) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = leftThumb.getHeight();
        if (View.MeasureSpec.UNSPECIFIED != View.MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
        }
        
        final float measuredHeight = height;
    	barHeight = measuredHeight * 0.5f;
    	
    	// Integer division drops the half pixel of an odd height before the float assignment.
    	thumbHalfHeight = height / 2;
    	thumbWidth = leftThumb.getWidth() * (2 * thumbHalfHeight / leftThumb.getHeight());
        thumbHalfWidth = 0.5f * thumbWidth;
        padding = thumbHalfWidth;
        
		// Keeps the tile's aspect ratio at the bar height.
		tileWidth = barTile.getWidth() * (barHeight / barTile.getHeight());

        barRect.set(padding, (measuredHeight - barHeight) * 0.5f, width - padding, (measuredHeight + barHeight) * 0.5f);
        background.setBounds((int) barRect.left, (int) barRect.top, (int) barRect.right, (int) barRect.bottom);

        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle built by onSaveInstanceState; the fractions are written back
        // directly, without the minDifference clamp the setters apply.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // Stores the normalized fractions, not values, under the keys onRestoreInstanceState reads
        // back.
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled bar doesn't consume events.
        if (!isEnabled()) {
            return false;
        }

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Follows the last pointer listed in the down event.
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                lastTouchX = ev.getX(ev.findPointerIndex(activePointerId));

                // A down event away from both thumbs is handed to ImageView, and the gesture isn't
                // tracked here.
                pressedThumb = getThumbAtX(lastTouchX);
                if (pressedThumb == null) {
					return super.onTouchEvent(ev);
                }

                // A hit on a thumb starts the drag at once and moves the thumb to the finger, so
                // even a tap shifts it to the exact touch point.
                setPressed(true);
                invalidate();
                startDrag();
                trackTouchEvent(ev);
                requestParentNoIntercept();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pressedThumb != null) {
                    if (isDragging) {
                        trackTouchEvent(ev);
                    } else {
                        final float x = ev.getX(ev.findPointerIndex(activePointerId));
                        
                        // Start dragging only once the finger moved beyond the touch slop
                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDrag();
                            trackTouchEvent(ev);
                            requestParentNoIntercept();
                        }
                    }
                    
                    // Sent on every move while a thumb is held, even when the position didn't
                    // change, with rangeSeekBarDragged true.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The final position is taken from the up event itself before the drag ends.
                if (isDragging) {
                    trackTouchEvent(ev);
                    endDrag();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // Should be interpreted as a click
                    startDrag();
                    trackTouchEvent(ev);
                    endDrag();
                }

                // Clearing the thumb drops the pressed look on redraw; every up event reaching
                // this branch notifies the listener with rangeSeekBarDragged false, whether or not
                // a drag happened.
                pressedThumb = null;
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), false);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel stops the drag without moving the thumb or telling the listener.
                if (isDragging) {
                    endDrag();
                    setPressed(false);
                }
                invalidate();
                break;
            }
        }
        // Every event is reported as consumed while enabled, apart from the down event handed to
        // ImageView.
        return true;
    }
    
    /**
     * Sets normalized max value to value so that 0 <= value <= 1. The View will get invalidated when calling this method.
     * 
     * @param value The new normalized max value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Raises the value to at least normalizedMin + minDifference, then clamps to 0..1: with
        // min 0.3 and gap 0.1, a request of 0.2 gives 0.4 and a request of 1.5 gives 1. The clamp
        // comes last, so it wins when min + gap passes 1.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin + minDifference)));
        invalidate();
    }

    /**
     * Sets the minimum normalized min difference
     * 
     * @param minNormalizedMinDiff The smallest allowed normalized distance between the min and max values.
     */
    public void setNormalizedMinDifference(float minNormalizedMinDiff) {
        this.minDifference = minNormalizedMinDiff;

        // Re-applies both positions, min first, so the current selection honors the new gap: the
        // min is checked against the old max, then the max is pushed up if it is still too close.
        setNormalizedMinValue(normalizedMin);
        setNormalizedMaxValue(normalizedMax);
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= 1. The View will get invalidated when calling this method.
     * 
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Caps the value at normalizedMax - minDifference, then clamps to 0..1: with max 0.5 and
        // gap 0.1, a request of 0.45 becomes 0.4.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax - minDifference)));
        invalidate();
    }

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is false.
     * 
     * @param flag Default is false.
     */
    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }
    
    /**
     * Registers given listener callback to notify about changed selected values.
     * 
     * @param listener The listener to notify about changed selected values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Sets the currently selected maximum value. The widget will be invalidated and redrawn.
     * 
     * @param value The Number value to set the maximum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMaxValue(T value) {
        // A zero-width range can't be normalized, so the max thumb is pinned to the right end
        // whatever the value.
        if (0 == (maxDouble - minDouble)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
     * 
     * @param value The Number value to set the minimum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMinValue(T value) {
        // As for the max, a zero-width range pins the min thumb to the left end.
        if (0 == (maxDouble - minDouble)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Moves the pressed thumb to the x-coordinate of the active pointer.
     * 
     * @param ev The touch event to read the pointer position from.
     */
    private final void trackTouchEvent(MotionEvent ev) {
        // findPointerIndex gives -1 when the tracked pointer isn't in this event, which is then
        // ignored.
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        if (pointerIndex < 0 || pointerIndex >= ev.getPointerCount()) {
            return;
        }

        final float x = ev.getX(pointerIndex);

        // The setters apply the gap and 0..1 clamps, so a thumb dragged past the other one stops
        // at the gap.
        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }
    
    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     * 
     * @param  normalized The normalized value between 0 and 1.
     * @return The value in the range's own Number type.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Linear map from 0..1 onto the range, then boxed into the range's type: range 10..20 and
        // 0.25 give 12.5, which an Integer range truncates to 12.
        return (T) numberType.toNumber(minDouble + normalized * (maxDouble - minDouble));
    }

    /**
     * Converts the given X-coordinate in pixels to a normalized value.
     * 
     * @param  f The x-coordinate in pixels.
     * @return The normalized value, clamped to 0..1.
     */
    private double pixelToNormalized(float f) {
        // Inverse of normalizedToPixel, clamped to 0..1: with width 400 and padding 15, x = 200
        // gives 185/370 = 0.5. A view no wider than both paddings, including one not yet laid out,
        // maps every x to 0.
        final float W = getWidth();
        if (W <= 2 * padding) {
            return 0d;
        } else {
            final double result = (f - padding) / (W - 2 * padding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Draws the left or right thumb image centered on the specified x-coordinate.
     * 
     * @param x The x-coordinate in pixels.
     * @param pressed Is the thumb currently in "pressed" state?
     * @param thumbLeft Whether to draw the left (min) thumb image instead of the right (max) one.
     * @param canvas The canvas to draw on.
     */
    private void drawThumb(float x, boolean pressed, boolean thumbLeft, Canvas canvas) {
        // Centers the thumb vertically on the view and horizontally on x; the null source
        // rectangle draws the whole bitmap scaled into thumbRect.
        thumbRect.set(x - thumbHalfWidth, getHeight() / 2 - thumbHalfHeight, x + thumbHalfWidth, getHeight() / 2 + thumbHalfHeight);
		canvas.drawBitmap(thumbLeft? leftThumb : rightThumb, null, thumbRect, paint);
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     * 
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb getThumbAtX(float touchX) {
    	// A thumb is hit when the touch is within half a thumb width of its center, so thumbs at
    	// nearly the same position can both be hit.
    	boolean touchesMin = isInThumbRange(touchX, normalizedMin);
    	boolean touchesMax = isInThumbRange(touchX, normalizedMax);
    	
   		if (touchesMin && touchesMax) {
    		// For overlapping thumbs the half of the view decides: a touch right of the middle
    		// grabs MIN and one left of it grabs MAX, picking the thumb that has room to move away
    		// from the nearer edge.
    		return touchX / getWidth() > 0.5f? Thumb.MIN : Thumb.MAX;
   		} else if (touchesMin) {
        	return Thumb.MIN;
        } else if (touchesMax) {
        	return Thumb.MAX;
        }
        return null;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the normalized thumb x-coordinate.
     * 
     * @param touchX The x-coordinate in screen space to check.
     * @param normalizedThumbValue The normalized x-coordinate of the thumb to check.
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
        // Compares in pixels, so it depends on the padding and thumb width from onMeasure.
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbHalfWidth;
    }

    /**
     * Converts a value to a normalized value.
     * 
     * @param value The value to normalize.
     * @return The normalized value.
     */
    private double valueToNormalized(T value) {
        // The result isn't clamped: range 10..20 and value 25 give 1.5, which the setters then
        // clamp to 1.
        if (0 == (maxDouble - minDouble)) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            return (value.doubleValue() - minDouble) / (maxDouble - minDouble);
        }
    }

    /**
     * Converts a normalized value to a pixel position on the screen.
     * @param  normalized The normalized value between 0 and 1.
     * @return The x-coordinate in pixels.
     */
    private float normalizedToPixel(double normalized) {
        // With width 400 and padding 15, 0 maps to 15, 1 to 385 and 0.5 to 200.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    /**
     * Thumb constants (min and max).
     */
    private static enum Thumb {
        MIN, MAX
    };

    enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Only the listed boxed types are accepted; any other Number subclass throws
         * IllegalArgumentException, which the constructor passes on.
         */
        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    // Narrowing casts truncate toward zero, so 7.9 becomes 7 and -7.9 becomes -7.
                    return new Long((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return new Integer((int) value);
                case FLOAT:
                    return new Float(value);
                case SHORT:
                    return new Short((short) value);
                case BYTE:
                    return new Byte((byte) value);
                case BIG_DECIMAL:
                    // BigDecimal(double) keeps the exact binary value of the double, so results
                    // can carry long fractional expansions.
                    return new BigDecimal(value);
            }
            // Reached only by a constant that has no case above.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    /**
     * Callback listener interface to notify about changed range values.
     * 
     * @param <T> The Number type the RangeSeekBar has been declared with.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * rangeSeekBarDragged is true for updates sent during a move and false for the one sent on
         * touch up.
         */
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean rangeSeekBarDragged);
    }
}
