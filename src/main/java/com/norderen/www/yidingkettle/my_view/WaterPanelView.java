/*
 * Draws a round gauge: a 250-degree scale labelled 0 to 100, an outer ring, an inner disc image,
 * optional status text, an optional small ring with an orbiting bead, and optionally an arc, a
 * droplet and bitmap digits showing the current temperature. Resources and dp-to-px sizes are
 * prepared once at construction, and the radii are recomputed in onSizeChanged, so drawing relies
 * on both having run. onDraw moves the origin to the view centre, and each Draw helper undoes its
 * own canvas transforms before returning. While the view is attached, a 60 ms timer on a
 * background thread eases curTemperatureValue toward finalTemperatureValue under a lock on the
 * view and posts redraws.
 */
package com.norderen.www.yidingkettle.my_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.tool_utils.DensityUtil;

import java.util.Timer;
import java.util.TimerTask;

public class WaterPanelView extends View {
    private float panelViewWidth;
    private float panelViewHeight;
    // 大圆的半径
    private float bigCircleRadius;
    // 中间圆的半径
    private float middleCircleRadius;
    // 小圆的半径
    private float smallCircleRadius;

    // 水滴
    Bitmap dropletBmp;
    // 圆盘
    Bitmap yuanpanBmp;
    // 水珠
    Bitmap shuizhuBmp;
    /**
     * Holds one decoded bitmap per entry of NumberResId: index 0 to 9 are digits and index 10 is
     * the placeholder drawn for zero. The static array is initialised before this instance field,
     * so its length is already known here.
     */
    Bitmap[] numberBmp = new Bitmap[NumberResId.length];

    private static int[] NumberResId = {
            R.drawable.num0, R.drawable.num1, R.drawable.num2,
            R.drawable.num3, R.drawable.num4, R.drawable.num5,
            R.drawable.num6, R.drawable.num7, R.drawable.num8,
            R.drawable.num9, R.drawable.num_
    };

    Context mContext;

    // 大圆的厚度
    private float BIGCIRCLE_THICK = 5;
    // 大圆的颜色
    private int BIGCIRCLE_COLOR = Color.rgb(22, 131, 226);
    // 弧形轨道的颜色
    private int ARC_TRACK_COLOR = Color.rgb(242, 119, 121);
    // 刻度值字体的大小
    private float KEDUNUMBER_TEXTSIZE = 22;
    // 刻度值字体的颜色
    private int KEDUNUMBER_COLOR = Color.rgb(255, 255, 255);
    // 刻度值与大圆之间的距离
    private float KEDUNUMBER_BIGCIRCLE_MARGIN = BIGCIRCLE_THICK + 2;
    // 刻度的颜色
    private int KEDU_COLOR = Color.rgb(255, 255, 255);
    // 有刻度值的刻的长度
    private float LONG_KEDU_LENGTH = 12;
    // 无刻度值的刻的长度
    private float SHORT_KEDU_LENGTH = LONG_KEDU_LENGTH / 2;
    // 有刻度值的刻的厚度
    private float LONG_KEDU_THICK = 4;
    // 无刻度值的刻的厚度
    private float SHORT_KEDU_THICK = LONG_KEDU_THICK / 2;
    // 中间圆的厚度
    private float MIDDLE_CIRCLE_THICK = 20;
    // 小圆颜色
    private int SMALLCIRCLE_COLOR = Color.rgb(255, 255, 255);
    // 小圆厚度
    private float SMALLCIRCLE_THICK = 2;
    // 状态文字的颜色
    private int STATUS_TEXTCOLOR = Color.rgb(255, 255, 255);


    /**
     * Created in onAttachedToWindow and cancelled in onDetachedFromWindow, so a new timer exists
     * for each attachment.
     */
    private Timer InterfaceUpdateTimer;

    // 初始的角度
    final int INIT_DEGREES = 145;
    // 每次递增的角度
    final int INCREASE_STEP = 25;
    // 弧形刻度圈的扫描角度
    final int ARC_SPACING = 250;

    private boolean bShowTempValue = false;
    private boolean bShowStatusText = false;
    private boolean bShowSmallCircle = false;
    private int curTemperatureValue = 0;
    /**
     * The animation target; the timer moves curTemperatureValue toward it, and both are read and
     * written under the lock on this view.
     */
    private int finalTemperatureValue = curTemperatureValue;
    private boolean bAminTemperature = false;
    private TextPaint textPaint;
    private String statusText;
    /**
     * Rotation angle of the bead, in degrees; it grows by 3 on every draw of the small circle and
     * is never wrapped.
     */
    private float shuizhuRunPosition = 0;
    private boolean bRunShuizhu = false;

    public WaterPanelView(Context context) {
        super(context);
        init(context);
    }

    public WaterPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        // Converts the dp sizes in place, so it must run once only; a second call would scale them
        // again.
        DpToPxConvert(context);

        yuanpanBmp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.yuanpan);
        dropletBmp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.droplet);
        shuizhuBmp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.shuizhu);
        for (int i = 0; i < numberBmp.length; i++) {
            numberBmp[i] = BitmapFactory.decodeResource(
                    context.getResources(), NumberResId[i]);
        }

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Radii depend on the final size, so they are only valid once this has run before the
        // first onDraw.
        super.onSizeChanged(w, h, oldw, oldh);

        panelViewWidth = w;
        panelViewHeight = h;

        initPanelView();
    }

    private void initPanelView() {
        // Fits the scale labels outside the ring: when the view is wider than tall, the height is
        // used, otherwise the width less 10 dp on each side; two label margins and 4/3 of the text
        // size are then subtracted. E.g. with a height of 300 px, a 14 px margin and 44 px text,
        // the radius is (300 − 28 − 58.7) / 2 ≈ 106.7.
        bigCircleRadius = ((panelViewWidth >= panelViewHeight) ? panelViewHeight
                : (panelViewWidth - DensityUtil.dip2px(mContext, 10) * 2))
                - KEDUNUMBER_BIGCIRCLE_MARGIN * 2
                - KEDUNUMBER_TEXTSIZE * 2 / 3 * 2;
        bigCircleRadius /= 2;

        // Works out to two thirds of the big radius.
        middleCircleRadius = bigCircleRadius * 2 * 2 / 3 / 2;

        // Two fifths of the middle radius once its ring thickness is removed.
        smallCircleRadius = (middleCircleRadius - MIDDLE_CIRCLE_THICK) * 2 * 2
                / 5 / 2;
    }

    private void DpToPxConvert(Context context) {
        KEDUNUMBER_TEXTSIZE = DensityUtil.dip2px(context, KEDUNUMBER_TEXTSIZE);
        KEDUNUMBER_BIGCIRCLE_MARGIN = DensityUtil.dip2px(context,
                KEDUNUMBER_BIGCIRCLE_MARGIN);
        LONG_KEDU_LENGTH = DensityUtil.dip2px(context, LONG_KEDU_LENGTH);
        SHORT_KEDU_LENGTH = DensityUtil.dip2px(context, SHORT_KEDU_LENGTH);
        LONG_KEDU_THICK = DensityUtil.dip2px(context, LONG_KEDU_THICK);
        SHORT_KEDU_THICK = DensityUtil.dip2px(context, SHORT_KEDU_THICK);
        // BIGCIRCLE_THICK is converted after KEDUNUMBER_BIGCIRCLE_MARGIN, which already captured
        // its dp value plus 2 at field initialisation.
        BIGCIRCLE_THICK = DensityUtil.dip2px(context, BIGCIRCLE_THICK);
        MIDDLE_CIRCLE_THICK = DensityUtil
                .dip2px(context, MIDDLE_CIRCLE_THICK);
        SMALLCIRCLE_THICK = DensityUtil.dip2px(context, SMALLCIRCLE_THICK);
    }

    // 大圆
    private void DrawBigCircle(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(BIGCIRCLE_THICK);
        mPaint.setColor(BIGCIRCLE_COLOR);

        canvas.drawCircle(0, 0, bigCircleRadius, mPaint);
    }

    // 开始绘制刻度表
    private void DrawKeduAndValue(Canvas canvas) {
        int kedu_value = 0;
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        int rotateDegrees = INIT_DEGREES;
        // Later rotations stack on this one, so every tick is drawn along the local +x axis,
        // ending at the ring.
        canvas.rotate(rotateDegrees);// 从底部开始
        for (int i = 0; i <= 10; i++) {
            mPaint.setColor(KEDU_COLOR);
            if (i % 2 == 0) {// 偶数情况，有度数、刻度更长
                mPaint.setStrokeWidth(LONG_KEDU_THICK);
                // Long ticks start inside the ring by their length plus the ring thickness.
                canvas.drawLine(bigCircleRadius - LONG_KEDU_LENGTH
                        - BIGCIRCLE_THICK, 0, bigCircleRadius, 0, mPaint);
                // 画刻度值
                mPaint.setColor(KEDUNUMBER_COLOR);
                mPaint.setStrokeWidth(1);
                mPaint.setTextSize(KEDUNUMBER_TEXTSIZE);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Moving to the tick's end and turning 90 degrees puts the text baseline on the
                // tangent; y = −margin then maps back to a point just outside the ring.
                canvas.translate(bigCircleRadius, 0);
                canvas.rotate(90);
                canvas.drawText(String.valueOf(kedu_value), 0,
                        -KEDUNUMBER_BIGCIRCLE_MARGIN, mPaint);
                // Undoes the translate and rotate in reverse order, so the next tick again starts
                // from the centre.
                canvas.rotate(-90);
                canvas.translate(-bigCircleRadius, 0);
                // 递增20
                kedu_value += 20;
            } else { // 奇数情况，无度数的刻度小刻度
                mPaint.setStrokeWidth(SHORT_KEDU_THICK);
                canvas.drawLine(bigCircleRadius - SHORT_KEDU_LENGTH
                        - BIGCIRCLE_THICK, 0, bigCircleRadius, 0, mPaint);
            }
            canvas.rotate(INCREASE_STEP); // 每次递增25度
            rotateDegrees += INCREASE_STEP;
        }
        // After 11 steps rotateDegrees is 145 + 11 × 25 = 420, so one reverse rotation cancels
        // both the start angle and all the steps.
        canvas.rotate(-rotateDegrees);// 画完一次回转到起始位置
    }

    // 中间圆圈
    private void DrawMiddleCircle(Canvas canvas) {
        Paint mPaint = new Paint();

        // Places the disc image's top-left so that its bottom edge lies on the big ring; with the
        // middle radius at 2/3 of R, the top is at −R/3.
        canvas.translate(-middleCircleRadius, bigCircleRadius
                - middleCircleRadius * 2);

        // A scaled copy matching the middle diameter is made on every draw.
        Bitmap scalBitmap = resizeImage(yuanpanBmp,
                (int) middleCircleRadius * 2, (int) middleCircleRadius * 2);
        // The image is shifted 4 dp down from its computed position.
        canvas.drawBitmap(scalBitmap, 0, DensityUtil.dip2px(mContext, 4),
                mPaint);

        canvas.translate(middleCircleRadius, -(bigCircleRadius
                - middleCircleRadius * 2));
    }

    // 小圆圈
    private void DrawSmallCircle(Canvas canvas) {
        Paint mPaint = new Paint();

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(SMALLCIRCLE_THICK);
        mPaint.setColor(SMALLCIRCLE_COLOR);

        // Centres the small ring above the bottom of the big ring, clear of the middle ring's
        // thickness.
        canvas.translate(0, bigCircleRadius - MIDDLE_CIRCLE_THICK
                - smallCircleRadius);
        canvas.drawCircle(0, 0, smallCircleRadius, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1);

        // The bead advances 3 degrees per frame; with the timer redrawing every 60 ms that is 50
        // degrees a second, about 7.2 s per lap.
        shuizhuRunPosition += 3;
        canvas.rotate(shuizhuRunPosition);
        // Moves to a point on the small ring, where the bead bitmap is drawn.
        canvas.translate(0, smallCircleRadius);
        canvas.drawBitmap(shuizhuBmp, -shuizhuBmp.getWidth() / 2,
                -shuizhuBmp.getWidth() / 2, mPaint);
        // Undoes the bead transforms and then the ring's own translation, leaving the origin at
        // the centre.
        canvas.translate(0, -smallCircleRadius);
        canvas.rotate(-shuizhuRunPosition);

        canvas.translate(0, -(bigCircleRadius - MIDDLE_CIRCLE_THICK
                - smallCircleRadius));
    }

    // 弧形轨迹
    private void DrawArcTrack(Canvas canvas, float sweepAngle) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(BIGCIRCLE_THICK);
        mPaint.setColor(ARC_TRACK_COLOR);

        RectF rectF = new RectF(-bigCircleRadius, -bigCircleRadius,
                bigCircleRadius, bigCircleRadius);
        // The start matches the zero tick and sweeps clockwise like the scale, so a sweep of 100
        // ends exactly on the "40" label.
        canvas.drawArc(rectF, INIT_DEGREES, sweepAngle, false, mPaint);
    }

    // 水滴
    private void DrawDroplet(Canvas canvas, float degrees) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        // Up (−y) rotated by −125 + degrees lands at 270 − 125 + degrees = 145 + degrees clockwise
        // from +x, the same point where the arc ends.
        canvas.rotate(-125);
        canvas.rotate(degrees);
        canvas.translate(0, -bigCircleRadius);
        // The bitmap hangs from the ring toward the centre, centred horizontally on the radius.
        canvas.drawBitmap(dropletBmp, (float) (-dropletBmp.getWidth() / 2.0),
                0, paint);
        canvas.translate(0, bigCircleRadius);
        canvas.rotate(-degrees);
        canvas.rotate(125);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        InterfaceUpdateTimer = new Timer();
        InterfaceUpdateTimer.schedule(new TimerTask() {
            // Kept across runs but cleared after each post, so it only records changes made during
            // the current run.
            private boolean isPostInvalide = false; // 是否刷新

            @Override
            public void run() {

                synchronized (WaterPanelView.this) {
                    if (bAminTemperature) {
                        if (curTemperatureValue > finalTemperatureValue) {
                            // The step is (int)(difference / 5 + 0.8), so it is never below 1
                            // while a difference remains: 100 gives 20, 3 gives 1 and 1 gives 1.
                            // The clamp below stops an overshoot.
                            curTemperatureValue -= (int) ((float) (curTemperatureValue - finalTemperatureValue) / 5
                                    + 1 - 0.2);
                            if (curTemperatureValue <= finalTemperatureValue) {
                                curTemperatureValue = finalTemperatureValue;
                            }
                            isPostInvalide = true;
                        } else if (curTemperatureValue < finalTemperatureValue) {
                            curTemperatureValue += (int) ((float) (finalTemperatureValue - curTemperatureValue) / 5
                                    + 1 - 0.2);
                            if (curTemperatureValue >= finalTemperatureValue) {
                                curTemperatureValue = finalTemperatureValue;
                            }
                            isPostInvalide = true;
                        }
                    }
                }

                // While the bead is shown, a redraw is posted on every run so that it keeps
                // rotating.
                if (bRunShuizhu) {
                    isPostInvalide = true;
                }
                if (isPostInvalide) {
                    // The task runs off the UI thread, so it must use postInvalidate rather than
                    // invalidate.
                    postInvalidate();
                    isPostInvalide = false;
                }
            }

        }, 60, 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the background redraws once the view leaves the window.
        InterfaceUpdateTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        canvas.drawARGB(0, 255, 255, 255); // 背景色
        // 原点移到控件中心
        canvas.translate(panelViewWidth / 2, panelViewHeight / 2);

        // Later draws cover earlier ones, so the ring is painted over the ticks, the arc over the
        // ring, and the digits last.
        DrawKeduAndValue(canvas); // 刻度和刻度值

        DrawBigCircle(canvas); // 外围的大圆圈

        DrawMiddleCircle(canvas);// 中间的圆圈

        if (bShowStatusText) {
            DrawStatusText(canvas);// 状态文本
        }

        if (bShowSmallCircle) {
            DrawSmallCircle(canvas);// 小圆圈
        }

        if (bShowTempValue) {
            // Integer arithmetic truncates: 37 gives 37 × 250 / 100 = 92.
            DrawArcTrack(canvas, curTemperatureValue * ARC_SPACING / 100);// 弧形轨迹
            DrawDroplet(canvas, curTemperatureValue * ARC_SPACING / 100);// 水滴
            DrawTempValue(canvas); // 动态到达位置的温度值
        }
    }

    // 绘制温度值
    private void DrawTempValue(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        // The digits are centred R/2 above the centre.
        canvas.translate(0, -(bigCircleRadius / 2));

        int numberCount = 0;
        int tmpValue = curTemperatureValue;

        // A value of 0 falls into the three-digit branch so that three placeholders are shown;
        // values of 1000 or more show only their last three digits.
        if (tmpValue >= 100) {
            numberCount = 3;
        } else if (tmpValue >= 10) {
            numberCount = 2;
        } else if (tmpValue > 0) {
            numberCount = 1;
        } else if (tmpValue == 0){
            numberCount = 3;
        }

        int gewei = 0;
        int shiwei = 0;
        int baiwei = 0;

        if (numberCount == 1){
            gewei = tmpValue;
            canvas.drawBitmap(numberBmp[gewei],
                    -(numberBmp[gewei].getWidth() / 2),
                    -(numberBmp[gewei].getHeight() / 2), mPaint);
        } else if (numberCount == 2){
            // With two digits, the ones digit starts at x = 0 and the tens digit sits one
            // ones-width to its left, so the pair centres on 0 when the widths are equal.
            gewei = tmpValue % 10;
            shiwei = tmpValue / 10 % 10;
            canvas.drawBitmap(numberBmp[gewei], 0,
                    -(numberBmp[gewei].getHeight() / 2), mPaint);
            // 十位位于个位左侧
            canvas.drawBitmap(numberBmp[shiwei],
                    -(numberBmp[gewei].getWidth()),
                    -(numberBmp[shiwei].getHeight() / 2), mPaint);

        } else if (numberCount == 3) {
            // 温度为0时显示占位符
            if (tmpValue == 0) {
                gewei = 10;
                shiwei = 10;
                baiwei = 10;
            } else {
                // For 123 this gives ones 3, tens 2 and hundreds 1; the tens digit is centred,
                // with the ones to its right and the hundreds to its left.
                gewei = tmpValue % 10;
                shiwei = tmpValue / 10 % 10;
                baiwei = tmpValue / 100 % 10;
            }

            // 个位
            canvas.drawBitmap(numberBmp[gewei], (numberBmp[gewei].getWidth() / 2),
                    -(numberBmp[gewei].getHeight() / 2), mPaint);
            // 十位位于个位左侧
            canvas.drawBitmap(numberBmp[shiwei],
                    -(numberBmp[shiwei].getWidth() / 2),
                    -(numberBmp[shiwei].getHeight() / 2), mPaint);
            // 百位位于十位左侧
            canvas.drawBitmap(numberBmp[baiwei],
                    -(numberBmp[baiwei].getWidth() * 3 / 2),
                    -(numberBmp[baiwei].getHeight() / 2), mPaint);

        }
        canvas.translate(0, (bigCircleRadius / 2));
    }

    // 绘制状态文本
    private void DrawStatusText(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Text size is a fraction of the inner disc width: a fifth when
        // MyApplication.getMyApp().isZh() is true, otherwise a sixth.
        float statusTextWith = middleCircleRadius * 2
                - MIDDLE_CIRCLE_THICK * 2;
        float statusTextSize;
        float strLengthF;

        if (statusText != null) {
            mPaint.setStrokeWidth(1);
            mPaint.setColor(STATUS_TEXTCOLOR);

            if (MyApplication.getMyApp().isZh()) {
                statusTextSize =  statusTextWith / 5;
                textPaint.setTextSize(statusTextSize);

                // The rounded-up width of one sample glyph is used below as a vertical offset, not
                // as a width.
                strLengthF = FloatMath
                        .ceil(Layout.getDesiredWidth("我", textPaint));
                mPaint.setTextSize(statusTextSize);
            } else {
                statusTextSize = statusTextWith / 6;
                textPaint.setTextSize(statusTextSize);

                strLengthF = FloatMath.ceil(Layout.getDesiredWidth("h", textPaint));
                mPaint.setTextSize(statusTextSize);
            }
            mPaint.setTextAlign(Paint.Align.CENTER);

            // Moves to the middle disc's centre height, R − middle radius.
            canvas.translate(0, bigCircleRadius - middleCircleRadius);

            // With the small ring shown, the baseline sits on the disc centre and the text stays
            // above the ring; otherwise it is lowered by half a glyph width to sit nearer the
            // centre.
            if (bShowSmallCircle) {
                canvas.drawText(statusText, 0, 0, mPaint);
            } else {
                canvas.drawText(statusText, 0,strLengthF / 2, mPaint);
            }

            canvas.translate(0, -(bigCircleRadius - middleCircleRadius));
        }
    }

    public void setbShowSmallCircle(boolean bShow) {
        if (bShowSmallCircle != bShow) {
            bShowSmallCircle = bShow;
            // Showing the ring also makes the timer redraw constantly; hiding it stops that.
            bRunShuizhu = bShow;
            invalidate();
        }
    }

    public void setbShowTempValue(boolean bShow) {
        if (bShowTempValue != bShow) {
            bShowTempValue = bShow;
            invalidate();
        }
    }

    public void setbShowStatusText(boolean bShow) {
        if (bShowStatusText != bShow) {
            bShowStatusText = bShow;
            invalidate();
        }
    }

    /**
     * Synchronized against the timer task. Negative values and repeats of the current target are
     * ignored. Without animation, both values jump at once and a redraw follows.
     */
    public synchronized void setTemperatureValue(int temperatureValue, boolean bAnimation) {
        if (temperatureValue >= 0 && temperatureValue != finalTemperatureValue) {
            if (bAnimation) {
                finalTemperatureValue = temperatureValue;
                bAminTemperature = true;
            } else {
                finalTemperatureValue = temperatureValue;
                curTemperatureValue = temperatureValue;
                invalidate();
            }
        }
    }

    /**
     * A null status leaves both the colour and the text unchanged.
     */
    public void setStatusText(int color, String status) {
        if (status != null) {

            this.STATUS_TEXTCOLOR=color;
            statusText = status;
            invalidate();
        }
    }

    private Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        Bitmap BitmapOrg = bitmap;
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        int newWidth = w;
        int newHeight = h;
        // Separate x and y factors, so the output is exactly w by h even if the aspect ratio
        // changes; the final argument filters while scaling.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
                height, matrix, true);
        return resizedBitmap;
    }
}
