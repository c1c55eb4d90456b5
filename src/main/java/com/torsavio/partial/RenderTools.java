/*
 * Turns touches on an ImageView into zoom, pan and camera-movement commands. SetRender attaches
 * the listener to a view and restores the previous view's settings, and SetImageSize supplies the
 * picture size used for fit and clamp checks. Double taps toggle a 3x matrix zoom, two-finger
 * pinches rescale the image matrix, and one-finger drags go to OnRenderViewSliding. That method
 * pans the matrix when zoomed, and otherwise sends throttled direction commands through the
 * P2PTunnel that a SetPTZController call stored. After every event the matrix translation is
 * clamped so the image stays against the view edges.
 */
package com.torsavio.partial;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

public class RenderTools {
    @SuppressWarnings("UnusedAssignment")
    private RenderTools selfRef = this; //Dont remove it

    private RenderTools(){}

    /**
     * Keeps one render view, one tunnel and channel, and the gesture state between events, so one
     * instance serves one ImageView at a time.
     */
    public static class DefaultRenderViewTouchListener implements View.OnTouchListener {
        private int _Channel = -1;
        private P2PTunnel _Tunnel = null;
        private boolean _IsPTZFlipV = true;
        private boolean _IsPTZFlipH = true;
        private boolean _IsDBClickEnable = false;
        private long _PrevSetPTZTimeTick = 0;
        private ImageView.ScaleType _OriginalScaleType = ImageView.ScaleType.FIT_CENTER;
        private int _ImageWidth = 0;
        private int _ImageHeight = 0;

        /**
         * Passing null only detaches the current view. The scale type saved on attach is the one
         * restored on detach, so every attach must pair with a later SetRender call.
         */
        public void SetRender(ImageView render)  {
            if (_Monitor != null) {
                _Monitor.setOnTouchListener(null);
                _Monitor.setScaleType(_OriginalScaleType);
                _Monitor.getParent().requestDisallowInterceptTouchEvent(false);
                _Monitor = null;
            }

            _Monitor = render;
            if (_Monitor != null) {
                _OriginalScaleType = _Monitor.getScaleType();
                _Monitor.setOnTouchListener(this);
                // Clearing the matrix and forcing FIT_CENTER starts each attached view unzoomed,
                // whatever state it came in with.
                _Monitor.setImageMatrix(null);
                _Monitor.setScaleType(ScaleType.FIT_CENTER);
            }
        }

        /**
         * A width or height of 0 turns off the translation clamp at the end of onTouch, which
         * requires both to be positive.
         */
        public void SetImageSize(int imgW, int imgH)
        {
            _ImageWidth = imgW;
            _ImageHeight = imgH;
        }

        /**
         * This and SetPTZControllerH share the channel and tunnel fields, so whichever runs last
         * sets them for both axes. A negative channel becomes 0.
         */
        public void SetPTZControllerV(int channel, P2PTunnel tunnel, boolean isFlipV)
        {
            try {
                _Channel = channel;
                _Tunnel = tunnel;
                // When the flag is set, up and down slides send swapped direction codes.
                _IsPTZFlipV = isFlipV;
                if (_Channel < 0) _Channel = 0;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public void SetPTZControllerH(int channel, P2PTunnel tunnel, boolean isFlipH)
        {
            try {
                _Channel = channel;
                _Tunnel = tunnel;
                // When the flag is set, left and right slides send swapped direction codes.
                _IsPTZFlipH = isFlipH;
                if (_Channel < 0) _Channel = 0;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * 使用兩指觸碰螢幕時，計算兩指之間的距離
         */
        public float getDistance(MotionEvent event) {
            float result = -1;
            try {
                result = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2)
                        + Math.pow(event.getY(0) - event.getY(1), 2));
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return result;
        }

        /**
         * 縮放螢幕畫面
         */
        public float _ZoomInitRuler = 0;

        /**
         * Time of the last ACTION_DOWN that did not finish a double tap. A second down within 250
         * ms counts as a double tap.
         */
        public long _MonitorPrevClickTick = 0;
        public ImageView _Monitor = null;

        /**
         * left/top hold the drag anchor and right/bottom the current point, all as pixels times
         * 1000. An anchor of -1 means none is set yet.
         */
        public Rect _MonitorSildeRect = new Rect();
        public float _MaxScaleFactor = 6f;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean result = true;
            try {
                if (_Monitor == null) return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        _MonitorSildeRect.left = -1;
                        _MonitorSildeRect.top = -1;

                        long now = System.currentTimeMillis();
                        long diff = now - _MonitorPrevClickTick;
                        // Double taps are handled only when _IsDBClickEnable is true, and that
                        // field starts false.
                        if (diff < 250 && (_Monitor != null && _IsDBClickEnable == true)) {
                            // Zeroing the tick stops a third quick tap from counting as another
                            // double tap.
                            _MonitorPrevClickTick = 0;
                            if (_Monitor.getScaleType() == ScaleType.MATRIX) {
                                _Monitor.setImageMatrix(null);
                                _Monitor.setScaleType(ScaleType.FIT_CENTER);
                                _Monitor.postInvalidate();
                            } else {
                                Matrix matrix = new Matrix();
                                // Scales by 3 about the tap point shifted by half the view size,
                                // so the pivot is measured from the view centre.
                                matrix.postScale(3, 3, event.getX(0) - (view.getWidth() / 2), event.getY(0) - (view.getHeight() / 2));
                                _Monitor.setScaleType(ScaleType.MATRIX);
                                _Monitor.setImageMatrix(matrix);
                                _Monitor.postInvalidate();
                            }
                        } else {
                            _MonitorPrevClickTick = now;
                        }

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Switching to MATRIX here lets the ACTION_MOVE pinch branch run as soon
                        // as a second finger lands.
                        _Monitor.setScaleType(ScaleType.MATRIX);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (_Monitor.getScaleType() == ScaleType.MATRIX && event.getPointerCount() > 1) {
                            float distance = getDistance(event);
                            if (_ZoomInitRuler == 0) {
                                _ZoomInitRuler = distance;
                            }

                            // 當兩指間距大于5時，計算兩指中心點的座標并對圖片進行縮放，
                            if (distance > 5f) {
                                float scale = distance / _ZoomInitRuler;
                                float[] values = {1,0,0,0,1,0,0,0,1};
                                if (_Monitor.getImageMatrix() != null)
                                    _Monitor.getImageMatrix().getValues(values);

                                float prevFactor = values[Matrix.MSCALE_X];
                                // Damps the finger ratio. If fingers go from 200 to 260 px, the
                                // ratio is 1.3 and becomes 1.2, so a prevFactor of 2 gives 2.4.
                                scale = 1 + ((scale - 1) / 1.5f);
                                float nowFactor = prevFactor * scale;
                                // If the zoomed width would not exceed the view, the scale snaps
                                // to exactly fit the width. The ruler is not re-anchored here, so
                                // later moves still measure from the pinch start.
                                if (_ImageWidth * nowFactor <= _Monitor.getWidth()) {
                                    values[Matrix.MSCALE_X] = 1f * _Monitor.getWidth() / _ImageWidth;
                                    values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
                                    _Monitor.getImageMatrix().setValues(values);
                                } else {
                                    // Caps the total scale. For example, prev 5 with ratio 1.3
                                    // gives 6.5, which is capped to 6, so the step scale becomes
                                    // 1.2.
                                    if (nowFactor > _MaxScaleFactor) {
                                        nowFactor = _MaxScaleFactor;
                                        scale = nowFactor / prevFactor;
                                    }
                                    // Re-anchoring makes each move apply only the change since the
                                    // previous move rather than compounding from the pinch start.
                                    _ZoomInitRuler = distance;
                                    _Monitor.getImageMatrix().postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                                }
                                _Monitor.postInvalidate();
                            }
                        } else if (event.getPointerCount() == 1) {
                            // Multiplying by 1000 keeps sub-pixel precision in the int fields. For
                            // example, x=130.5 is stored as 130500.
                            _MonitorSildeRect.right = (int) (event.getX(0) * 1000);
                            _MonitorSildeRect.bottom = (int) (event.getY(0) * 1000);
                            if  (_MonitorSildeRect.left < 0) _MonitorSildeRect.left = _MonitorSildeRect.right;
                            if  (_MonitorSildeRect.top < 0) _MonitorSildeRect.top = _MonitorSildeRect.bottom;

                            int deltaX = (_MonitorSildeRect.right - _MonitorSildeRect.left);
                            int deltaY = (_MonitorSildeRect.bottom - _MonitorSildeRect.top);

                            // Only moves of more than 3 thousandths of a pixel count. When
                            // OnRenderViewSliding returns false, the anchor stays put, so the
                            // delta keeps growing until a command is sent.
                            if ((Math.abs(deltaX) > 3 || Math.abs(deltaY) > 3)
                                    && OnRenderViewSliding(deltaX / 1000f, deltaY / 1000f) == true) {
                                _MonitorSildeRect.left = -1;
                                _MonitorSildeRect.top = -1;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        _ZoomInitRuler = 0;
                        if (_Monitor.getImageMatrix() != null) {
                            float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};
                            _Monitor.getImageMatrix().getValues(values);
                            // Ending a pinch with the image no wider than the view drops back to
                            // the unzoomed FIT_CENTER state.
                            if (values[Matrix.MSCALE_X] * _ImageWidth <= _Monitor.getWidth()) {
                                _Monitor.setImageMatrix(null);
                                _Monitor.setScaleType(ScaleType.FIT_CENTER);
                                _Monitor.postInvalidate();
                            }
                        }
                        break;
                }

                // 重新調整圖片座標位置
                if (_Monitor.getScaleType() == ScaleType.MATRIX && _ImageWidth > 0 && _ImageHeight > 0) {
                    float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};
                    if (_Monitor.getImageMatrix() != null) {
                        _Monitor.getImageMatrix().getValues(values);
                        // Translation is kept at or below 0 so the image's left and top edges
                        // never move inward from the view's.
                        if (values[Matrix.MTRANS_X] >= 0) values[Matrix.MTRANS_X] = 0;
                        if (values[Matrix.MTRANS_Y] >= 0) values[Matrix.MTRANS_Y] = 0;

                        float imgW = (_ImageWidth * values[Matrix.MSCALE_X]);
                        float imgH = (_ImageHeight * values[Matrix.MSCALE_Y]);
                        // Then the right and bottom edges are pulled to the view edge. With an
                        // image 800 px wide in a 1000 px view, a translation of 0 fails the check
                        // (0+800 ≤ 1000) and becomes 200.
                        if (values[Matrix.MTRANS_X] + imgW <= _Monitor.getWidth())
                            values[Matrix.MTRANS_X] = _Monitor.getWidth() - imgW;
                        if (values[Matrix.MTRANS_Y] + imgH <= _Monitor.getHeight())
                            values[Matrix.MTRANS_Y] = _Monitor.getHeight() - imgH;

                        _Monitor.getImageMatrix().setValues(values);
                    }
                }

                // Stops the parent from intercepting later events, so scrolling containers do not
                // take over pinches or drags.
                _Monitor.getParent().requestDisallowInterceptTouchEvent(true);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                // Even after an exception, the event is reported as consumed.
                result = true;
            }
            return result;
        }

        /**
         * A true result tells onTouch to reset the drag anchor, and false keeps the anchor so the
         * movement carries into the next try.
         */
        public boolean OnRenderViewSliding(float slideX, float slideY)
        {
            boolean result = true;
            try {
                if (_Monitor == null) return true;

                if (_Monitor.getScaleType() == ScaleType.MATRIX) {
                    // In zoom mode a drag only pans the image and never moves the camera.
                    _Monitor.getImageMatrix().postTranslate(slideX, slideY);
                    _Monitor.postInvalidate();
                    return true;
                }

                long nowTick = System.currentTimeMillis();
                // Commands go out at most once per 300 ms. Within that window, or with no tunnel,
                // the method returns false.
                if (_Tunnel != null && ((nowTick - _PrevSetPTZTimeTick) > 300)) {

                    _PrevSetPTZTimeTick = nowTick;
                    // The larger axis wins. For example, a slide of (40, -10) is horizontal and
                    // positive, so it sends 3 when _IsPTZFlipH is set and 6 otherwise.
                    boolean cmdLR = (Math.abs(slideX) > Math.abs(slideY));

                    if (cmdLR == true && slideX > 0) {
                        _Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 3 : 6, 8, 100);
                    }
                    if (cmdLR == true && slideX < 0) {
                        _Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 6 : 3, 8, 100);
                    }
                    if (cmdLR == false && slideY > 0) {
                        _Tunnel.SetPTZ(_Channel, _IsPTZFlipV ? 1 : 2, 8, 100);
                    }
                    if (cmdLR == false && slideY < 0) {
                        _Tunnel.SetPTZ(_Channel, _IsPTZFlipV ? 2 : 1, 8, 100);
                    }

                    result = true;
                } else result = false;

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                result = true;
            }

            return result;
        }
    }
}
