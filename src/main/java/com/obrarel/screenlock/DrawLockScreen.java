/*
 * A full-screen View that draws a slide-to-unlock screen. It shows a background, the time, date
 * and weekday, a left and right target icon, and a middle knob that is dragged sideways. setBean
 * stores the ad and the parent activity and calls init, which either loads the ad picture through
 * the image loader or falls back to bundled drawables. Either path picks the left icons and then
 * runs setDefault, which lays out from display metrics and builds the paints. While mBackGround is
 * null, onDraw draws nothing and onTouchEvent ignores input. Releasing the knob on a target
 * finishes the parent activity; the left target first broadcasts the ad and may open its URL.
 */
package com.obrarel.screenlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.obrarel.R;
import com.obrarel.bean.AdBean;
import com.obrarel.main.WebViewActivity;
import com.obrarel.util.ScreenUtil;
import com.obrarel.util.TimeUtil;
import com.obrarel.util.bitmap.FailReason;
import com.obrarel.util.bitmap.ImageLoader;
import com.obrarel.util.bitmap.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

public class DrawLockScreen extends View {

    private final String TAG = "DrawLockScreen";

    private Bitmap mBackGround;
    private Bitmap mMiddleBtnImage;
    private Bitmap mMiddleBtnUpImage;
    private Bitmap mMiddleBtnDnImage;
    private Bitmap mLeftImage;
    private Bitmap mLeftUpImage;
    private Bitmap mLeftDnImage;

    private Bitmap mRightImage;
    private Bitmap mRightUpImage;
    private Bitmap mRightDnImage;

    /**
     * Left x of the knob when it is centred horizontally; a release outside both targets puts
     * movex back here.
     */
    int mStartPosition;
    int mScrWidth, mScrHeight;
    private Paint mPicPaint;// 图片
    private Paint mTimePaint;// 时间
    private Paint mDatePaint;// 日期
    /**
     * Placeholder value, replaced by 40dp in setDefault; both target icons are centred this far in
     * from their screen edge.
     */
    private int SIDE_MARGIN = 40;
    // Move control
    private final int MOVE_X_PIXEL = 5;
    /**
     * Horizontal offset of the finger from the knob's left edge, captured on ACTION_DOWN, so the
     * knob does not jump under the finger while dragging.
     */
    int fingerInBtn;
    private int mLeftWidth;
    private int mRightWidth;

    /**
     * Pixel defaults only; setDefault replaces all three with dp conversions before the paints are
     * built.
     */
    private int TIME_TXT_SIZE = 250;
    private int DATE_TXT_SIZE = 50;
    private int MONEY_TXT_SIZE = 30;
    private int mTimeHeight = 0;
    private int mDateHeight = 0;

    /**
     * 方块x值
     */
    int movex;
    /**
     * Top y of both target icons, chosen so they sit vertically centred on the knob.
     */
    private float startY;
    /**
     * Set on ACTION_DOWN only when the press lands on the knob; ACTION_MOVE ignores the finger
     * while it is false.
     */
    boolean mMoveValid;

    /**
     * Values of canFinish that select which unlock action runs after ACTION_UP.
     */
    private final int LEFT_OUT = 100;
    private final int RIGHT_OUT = 101;
    private int SLIDEBAR_Y = 160; // 滑块的y位置
    /**
     * Set on every press and cleared only when a move puts the knob just inside a target icon's
     * centre; while it is true, a release cannot unlock.
     */
    private boolean isJustDown = false;// 一开始就切手指离开屏幕

    /**
     * Used as the Context for loading images and analytics, and finished on unlock.
     */
    Activity mParentActivity;
    private AdBean mAdBean;

    /**
     * No constructor loads images, so the view stays blank and inert until setBean is called.
     */
    public DrawLockScreen(Context context) {
        super(context);
    }

    public DrawLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawLockScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With no ad, or an empty picture URL, the bundled images load at once. Otherwise the loader
     * callback decides: a failure falls back to the defaults and a success uses the loaded bitmap
     * as the background. Start and cancel are ignored, so a cancelled load keeps whatever
     * background was set before, or none.
     */
    private void init(final Context context) {
        if (mAdBean == null || TextUtils.isEmpty(mAdBean.PictureUrl)) {
            getDefault(context);
            return;
        }
        ImageLoader.getInstance(context).loadImage(mAdBean.PictureUrl,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        getDefault(context);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        getByType(context, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    /**
     * May be called more than once, as LockActivity does in onResume; each call reloads the images
     * and, through setDefault, resets the knob position and drag state.
     */
    protected void setBean(AdBean bean, Activity parent) {
        mParentActivity = parent;
        mAdBean = bean;
        init(mParentActivity);
    }

    /**
     * Common tail of getDefault and getByType. It needs mBackGround, mLeftUpImage and mLeftDnImage
     * already set, because it measures them.
     */
    private void setDefault(Context ctx) {
        final Resources res = ctx.getResources();
        // Both targets start in their up state.
        mLeftImage = mLeftUpImage;
        // 右键
        mRightUpImage = ((BitmapDrawable) res.getDrawable(R.drawable.right_lock)).getBitmap();
        mRightDnImage = ((BitmapDrawable) res.getDrawable(R.drawable.right_lock_press))
                .getBitmap();
        mRightImage = mRightUpImage;

        mMiddleBtnUpImage = ((BitmapDrawable) res.getDrawable(R.drawable.lock_normal)).getBitmap();
        mMiddleBtnDnImage = ((BitmapDrawable) res.getDrawable(R.drawable.lock_press)).getBitmap();
        mMiddleBtnImage = mMiddleBtnUpImage;

        DisplayMetrics dm = res.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Example: a 1080 px wide screen with a 200 px wide knob gives 540 - 100 = 440.
        mStartPosition = (width / 2 - mMiddleBtnImage.getWidth() / 2);
        mLeftWidth = mLeftImage.getWidth();
        mRightWidth = mRightImage.getWidth();

        // The knob returns to the centre and any drag in progress is dropped.
        movex = mStartPosition;
        fingerInBtn = 0;
        mMoveValid = false;
        SIDE_MARGIN = ScreenUtil.dip2px(ctx, 40);
        TIME_TXT_SIZE = ScreenUtil.dip2px(ctx, 80);
        DATE_TXT_SIZE = ScreenUtil.dip2px(ctx, 20);
        MONEY_TXT_SIZE = ScreenUtil.dip2px(ctx, 16);
        mPicPaint = new Paint();
        mPicPaint.setColor(Color.WHITE);
        mPicPaint.setAntiAlias(true);
        mPicPaint.setTextSize(MONEY_TXT_SIZE);

        mTimePaint = new Paint();
        mTimePaint.setColor(Color.WHITE);
        mTimePaint.setAntiAlias(true);
        mTimePaint.setTextSize(TIME_TXT_SIZE);

        mDatePaint = new Paint();
        mDatePaint.setColor(Color.WHITE);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setTextSize(DATE_TXT_SIZE);

        mScrWidth = width;
        mScrHeight = height;

        // The whole bitmap is stretched onto the whole screen, so its aspect ratio is not kept.
        bgRectRec = new Rect(0, 0, mBackGround.getWidth(), mBackGround.getHeight());
        bgRectDst = new Rect(0, 0, mScrWidth, mScrHeight);

        // The knob's bottom sits SIDE_MARGIN above the screen bottom. Example: height 1920, margin
        // 120 and knob height 200 give 1600; a left icon 150 tall gives startY = 1600 + 25 = 1625.
        SLIDEBAR_Y = height - SIDE_MARGIN - mMiddleBtnImage.getHeight();
        startY = SLIDEBAR_Y + (mMiddleBtnImage.getHeight() - mLeftImage.getHeight()) / 2;

        mTimeHeight = getFontHeight(TIME_TXT_SIZE);
        mDateHeight = getFontHeight(DATE_TXT_SIZE);
        // Fills mTime, mDate and mWeek, which onDraw measures, so it must run before the first
        // draw.
        setTime(System.currentTimeMillis());
        postInvalidate();
    }

    /**
     * Fallback path: a bundled background, with the right-lock images reused for the left target,
     * so both targets look alike.
     */
    private void getDefault(Context ctx) {
        final Resources res = ctx.getResources();
        mBackGround = ((BitmapDrawable) res.getDrawable(R.drawable.lock_default)).getBitmap();
        // 左键
        mLeftUpImage = ((BitmapDrawable) res.getDrawable(R.drawable.right_lock)).getBitmap();
        mLeftDnImage = ((BitmapDrawable) res.getDrawable(R.drawable.right_lock_press)).getBitmap();
        setDefault(ctx);
    }

    /**
     * Reached only after a successful load, which needs a non-null mAdBean. Types 1 and 2 get link
     * icons and type 4 gets money icons; any other type uses the right-lock images. onTouchEvent
     * opens URLs only for types 1 and 2.
     */
    private void getByType(Context ctx, Bitmap bitmap) {
        final Resources res = ctx.getResources();
        mBackGround = bitmap;
        switch (mAdBean.Type) {
            case 1:
            case 2:
                mLeftUpImage = ((BitmapDrawable) res.getDrawable(R.drawable.left_lock_url))
                        .getBitmap();
                mLeftDnImage = ((BitmapDrawable) res.getDrawable(R.drawable.left_lock_url_press))
                        .getBitmap();
                break;
            case 4:
                mLeftUpImage = ((BitmapDrawable) res.getDrawable(R.drawable.left_lock_money))
                        .getBitmap();
                mLeftDnImage = ((BitmapDrawable) res.getDrawable(R.drawable.left_lock_money_press))
                        .getBitmap();
                break;
            default:
                mLeftUpImage = ((BitmapDrawable) res.getDrawable(R.drawable.right_lock))
                        .getBitmap();
                mLeftDnImage = ((BitmapDrawable) res.getDrawable(R.drawable.right_lock_press))
                        .getBitmap();
                break;
        }
        setDefault(ctx);
    }

    // 获取字体高度
    public int getFontHeight(float fontSize) {
        // Height from the font's top to its descent, rounded up, plus 2 px. Example: top -20.5 and
        // descent 5.3 give ceil(25.8) + 2 = 28.
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    /**
     * Draw screen and the middle slide button
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBackGround != null) {
            canvas.drawBitmap(mBackGround, bgRectRec, bgRectDst, mPicPaint);
            // The date and weekday form one line with a SIDE_MARGIN gap between them, centred as a
            // whole. Example: width 1080, date 300, weekday 100, margin 120 give xp = 280, and the
            // weekday starts at 700.
            float xp = (mScrWidth - mDatePaint.measureText(mDate) - mDatePaint.measureText(mWeek) - SIDE_MARGIN) / 2.0f;
            // The time's baseline sits half a time-height below the margin, and the date's
            // baseline sits one date-height below that.
            float yp = SIDE_MARGIN + mTimeHeight / 2 + mDateHeight;
            
            canvas.drawText(mTime, (mScrWidth - mTimePaint.measureText(mTime)) / 2.0f, SIDE_MARGIN + mTimeHeight / 2, mTimePaint);
            canvas.drawText(mDate, xp, yp, mDatePaint);
            canvas.drawText(mWeek, SIDE_MARGIN + xp + mDatePaint.measureText(mDate), yp, mDatePaint);

            // The price is shown just below the left icon, only for a readable ad with a nonzero
            // price.
            if (mAdBean != null && mAdBean.IsReadable && mAdBean.Price != 0) {
                canvas.drawText("￥" + mAdBean.Price, SIDE_MARGIN - mLeftWidth * 2 / 5, startY + mLeftImage.getHeight() + 2, mPicPaint);
            }
            // Each icon is centred on a point SIDE_MARGIN in from its edge, with its top at
            // startY.
            canvas.drawBitmap(mLeftImage, SIDE_MARGIN - mLeftWidth / 2, startY, mPicPaint);
            canvas.drawBitmap(mRightImage, mScrWidth - SIDE_MARGIN - mRightWidth / 2, startY, mPicPaint);

            // The knob is drawn at natural size, at movex on the slide bar row.
            DrawImage(canvas, mMiddleBtnImage, 0, 0, mMiddleBtnImage.getWidth(), mMiddleBtnImage.getHeight(), movex, SLIDEBAR_Y);        
        }
    }

    Rect bgRectDst;
    Rect bgRectRec;

    public void DrawImage(Canvas canvas, Bitmap blt, int x, int y, int w, int h, int bx, int by) {
        // Copies a w×h region starting at (x, y) into a rectangle of the same size at (bx, by), so
        // nothing is scaled.
        Rect src = new Rect(x, y, x + w, y + h);// 使用圖片的长宽创建一个矩形
        Rect dst = new Rect(bx, by, bx + w, by + h);// 绘图矩形及其位置
        canvas.drawBitmap(blt, src, dst, mPicPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before images exist, events are consumed but change nothing.
        if (mBackGround == null) {
            return true;
        }
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Stays 0 unless ACTION_UP finds the knob on a target.
        int canFinish = 0;
        if (action == MotionEvent.ACTION_MOVE) {
            if (mMoveValid == true) {
                // x becomes where the knob's left edge would be, given the grab offset.
                x -= fingerInBtn;
                // Lets the knob follow the finger while it is strictly between the margins; the
                // branches below can still override movex.
                if (x < (mScrWidth - SIDE_MARGIN + MOVE_X_PIXEL) - mMiddleBtnImage.getWidth()
                        && x > SIDE_MARGIN) {// 没有越界
                    movex = (int) event.getX() - fingerInBtn;
                }
                // Just left of the right icon's centre. Reaching this zone arms unlocking, and the
                // pressed icon shows.
                if (x > mScrWidth - SIDE_MARGIN - mRightWidth
                        && x < mScrWidth - SIDE_MARGIN - mRightWidth / 2) {
                    isJustDown = false;// 防止从侧边移到中间解锁
                    mRightImage = mRightDnImage;
                    movex = x - MOVE_X_PIXEL;
                } else if (x > SIDE_MARGIN - mLeftWidth / 2 && x <= SIDE_MARGIN) {
                    isJustDown = false;// 防止从侧边移到中间解锁
                    mLeftImage = mLeftDnImage;
                    movex = x - MOVE_X_PIXEL;
                } else if (x < SIDE_MARGIN - mLeftWidth / 2) {
                    mLeftImage = mLeftDnImage;
                    movex = SIDE_MARGIN - mLeftWidth / 2;
                } else if (x > mScrWidth - SIDE_MARGIN - mRightWidth / 2) {
                    mRightImage = mRightDnImage;
                    movex = mScrWidth - SIDE_MARGIN - mRightWidth / 2;
                } else {
                    // Between the zones, both icons show up and the knob follows the finger.
                    mLeftImage = mLeftUpImage;
                    mRightImage = mRightUpImage;
                    movex = x;
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            isJustDown = true;
            // A press counts only inside the band from startY down one knob height.
            int boderDown = (int) (startY + mMiddleBtnImage.getHeight());
            boolean isYok = (y <= boderDown && y >= startY);
            // A press on a target icon shows it pressed and moves the knob there. isJustDown is
            // still true, so a plain tap cannot unlock.
            if (isYok && x <= mScrWidth && x >= mScrWidth - SIDE_MARGIN - mRightImage.getWidth()) {
                mRightImage = mRightDnImage;
                movex = mScrWidth - SIDE_MARGIN - mRightImage.getWidth() / 2;
            } else if (isYok && x >= SIDE_MARGIN - mLeftImage.getWidth() / 2
                    && x <= SIDE_MARGIN + mLeftImage.getWidth()) {
                mLeftImage = mLeftDnImage;
                movex = SIDE_MARGIN - mLeftImage.getWidth() / 2;
            } else {
                mLeftImage = mLeftUpImage;
                mRightImage = mRightUpImage;
            }
            // Uses movex as just updated above, so a press on a target icon can start dragging the
            // knob that was moved there.
            if (isYok && x > movex && x < movex + mMiddleBtnImage.getWidth()) {
                mMiddleBtnImage = mMiddleBtnDnImage;
                // Example: with the knob at 440 and the finger at 500, the offset is 60.
                fingerInBtn = (int) Math.abs(event.getX() - movex);// 手指在滑块内的偏移
                mMoveValid = true;
            } else {
                mMoveValid = false;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Example: width 1080, margin 120 and right icon 150 wide unlock right for movex from
            // 860 to 960. A left icon 150 wide unlocks left for movex at or below 70.
            if (!isJustDown && movex <= (mScrWidth - SIDE_MARGIN)
                    && movex >= (mScrWidth - SIDE_MARGIN - mRightWidth * 2 / 3)) {
                canFinish = RIGHT_OUT;
            } else if (!isJustDown && movex <= (SIDE_MARGIN - mLeftWidth / 3)) {
                canFinish = LEFT_OUT;
            } else {
                // No target was hit: every image returns to its up state.
                mMiddleBtnImage = mMiddleBtnUpImage;
                mLeftImage = mLeftUpImage;
                mRightImage = mRightUpImage;
                if (movex != (mScrWidth - mStartPosition + MOVE_X_PIXEL)
                        - mMiddleBtnImage.getWidth()
                        || movex != SIDE_MARGIN + mMiddleBtnImage.getWidth()) {
                    movex = mStartPosition;
                    mMoveValid = true;
                } else {
                    mMoveValid = false;
                }
            }

        }
        // Redraws before the unlock handling, which may finish the activity.
        postInvalidate();
        if (!isJustDown) {
            switch (canFinish) {
            // Logs an analytics event and broadcasts the bean under ACTION_MONEY_LOCK. Type 1
            // opens TargetUrl in WebViewActivity, and type 2 passes a non-empty TargetUrl to any
            // app that handles ACTION_VIEW. The activity finishes in every case.
            case LEFT_OUT:
                MobclickAgent.onEvent(mParentActivity, "unlockLeft");
                if (mAdBean != null) {
                    Intent intent = new Intent();
                    intent.setAction(ScreenService.ACTION_MONEY_LOCK);
                    intent.putExtra(ScreenService.SCREEN_BEAN, mAdBean);
                    mParentActivity.sendBroadcast(intent);
                    switch (mAdBean.Type) {
                    case 1:
                        Intent inside = new Intent(mParentActivity, WebViewActivity.class);
                        inside.putExtra(WebViewActivity.URL_KEY, mAdBean.TargetUrl);
                        mParentActivity.startActivity(inside);
                        break;
                    case 2:
                            if (mAdBean != null && !TextUtils.isEmpty(mAdBean.TargetUrl)) {
                                Intent outside = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.parse(mAdBean.TargetUrl);
                                outside.setData(uri);
                                mParentActivity.startActivity(outside);
                            }
                        break;
                    default:
                        break;
                    }
                }
                mParentActivity.finish();
                break;
            case RIGHT_OUT:
                // The right target only logs an event and finishes.
                MobclickAgent.onEvent(mParentActivity, "unlockRight");
                mParentActivity.finish();
                break;
            default:
                break;
            }
        }
        return true;
    }

    private String mTime;
    private String mDate;
    private String mWeek;

    /**
     * Called from setDefault and from LockActivity's minute-tick receiver; it redraws with the new
     * strings.
     */
    public void setTime(long millis) {
        mTime = TimeUtil.formatDate(millis, "HH:mm");
        mDate = TimeUtil.formatDate(millis, "yyyy/MM/dd");
        mWeek = TimeUtil.getWeak(millis);

        postInvalidate();
    }

    /**
     * Called from onDestroy. Clearing mBackGround makes onDraw and onTouchEvent do nothing
     * afterwards. The background is shared with the resource or image cache, so it is only let go,
     * not recycled.
     */
    public final void recyle() {

        mPicPaint = null;
        mTimePaint = null;
        mDatePaint = null;

        if (mBackGround != null && !mBackGround.isRecycled()) {
            mBackGround = null;
        }
        if (mMiddleBtnImage != null && !mMiddleBtnImage.isRecycled()) {
            mMiddleBtnImage.isRecycled();
            mMiddleBtnImage = null;
        }
        if (mMiddleBtnUpImage != null && !mMiddleBtnUpImage.isRecycled()) {
            mMiddleBtnUpImage.isRecycled();
            mMiddleBtnUpImage = null;
        }
        if (mMiddleBtnDnImage != null && !mMiddleBtnDnImage.isRecycled()) {
            mMiddleBtnDnImage.isRecycled();
            mMiddleBtnDnImage = null;
        }
        if (mLeftImage != null && !mLeftImage.isRecycled()) {
            mLeftImage.isRecycled();
            mLeftImage = null;
        }
        if (mLeftUpImage != null && !mLeftUpImage.isRecycled()) {
            mLeftUpImage.isRecycled();
            mLeftUpImage = null;
        }
        if (mLeftDnImage != null && !mLeftDnImage.isRecycled()) {
            mLeftDnImage.isRecycled();
            mLeftDnImage = null;
        }
        if (mRightImage != null && !mRightImage.isRecycled()) {
            mRightImage.isRecycled();
            mRightImage = null;
        }
        if (mRightDnImage != null && !mRightDnImage.isRecycled()) {
            mRightDnImage.isRecycled();
            mRightDnImage = null;
        }
        if (mRightUpImage != null && !mRightUpImage.isRecycled()) {
            mRightUpImage.isRecycled();
            mRightUpImage = null;
        }
        // Runs after every reference above has been cleared; the call is only a hint to the
        // runtime.
        System.gc();
    }

}
