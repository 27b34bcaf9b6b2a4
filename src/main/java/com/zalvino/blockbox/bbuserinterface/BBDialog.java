package com.zalvino.blockbox.bbuserinterface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvino.blockbox.R;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsystem.BBDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog class to show dialog windows
 */
public class BBDialog {

    protected static final String TAG = BBDialog.class.getSimpleName();

    protected Point mPosition;
    protected Integer mWidth;
    protected Integer mHeight;
    protected Integer mMinimumWidth;
    protected Integer mMinimumHeight;
    protected String mTitleText;
    protected Typeface mTitleTextFont;
    protected Float mTitleTextSize;
    protected Integer mTitleTextColor;
    protected String mText;
    protected Typeface mTextFont;
    protected Integer mTextColor;
    protected Float mTextSize;
    protected Integer mBackgroundColor;
    protected Drawable mBackgroundImage;
    protected Integer mPadding;
    protected Integer mPaddingLeft;
    protected Integer mPaddingRight;
    protected Integer mPaddingTop;
    protected Integer mPaddingBottom;
    protected Integer mTitleTextPadding;
    protected Integer mTextButtonPadding;
    protected Integer mFirstButtonSecondButtonPadding;
    protected Integer mMargin;
    protected Integer mMarginLeft;
    protected Integer mMarginRight;
    protected Integer mMarginTop;
    protected Integer mMarginBottom;
    protected Boolean mShowBorder;
    protected Integer mBorderColor;
    protected Integer mBorderWidth;

    protected Integer mNumberOfButtons;
    protected String mFirstButtonText;
    protected String mSecondButtonText;
    protected Typeface mButtonTextFont;
    protected Float mButtonTextSize;
    protected Integer mButtonTextColor;
    protected Integer mButtonBackgroundColor;
    protected Drawable mButtonBackgroundImage;

    protected Boolean mShowFullScreenLayover;
    protected Integer mFullScreenLayoverColor;
    protected List<IBBDialogListener> mDialogListenerList;
    /**
     * This final lock guards the listener list. Because the lock is a separate object, it stays
     * the same even if the list field is replaced.
     */
    protected final Object mDialogListenerListSyncObj = new Object();
    /**
     * This is replaced on every show() and set to null once a posted dismiss has run.
     */
    protected Dialog mDialog;

    /**
     * constructor
     */
    protected BBDialog() {
        // empty constructor
    }

    /**
     * constructor
     * @param position Point
     * @param width Integer
     * @param height Integer
     * @param minimumWidth Integer
     * @param minimumHeight Integer
     * @param titleText String
     * @param titleTextFont Typeface
     * @param titleTextSize Float
     * @param titleTextColor Integer
     * @param text String
     * @param textFont Typeface
     * @param textSize Float
     * @param textColor Integer
     * @param backgroundColor Integer
     * @param backgroundImage Drawable
     * @param padding Integer
     * @param paddingLeft Integer
     * @param paddingRight Integer
     * @param paddingTop Integer
     * @param paddingBottom Integer
     * @param titleTextPadding Integer
     * @param textButtonPadding Integer
     * @param firstButtonSecondButtonPadding Integer
     * @param margin Integer
     * @param marginLeft Integer
     * @param marginRight Integer
     * @param marginTop Integer
     * @param marginBottom Integer
     * @param showBorder Boolean
     * @param borderColor Integer
     * @param borderWidth Integer
     * @param numberOfButtons Integer
     * @param firstButtonText String
     * @param secondButtonText String
     * @param buttonTextFont Typeface
     * @param buttonTextSize Float
     * @param buttonTextColor Integer
     * @param buttonBackgroundColor Integer
     * @param buttonBackgroundImage Drawable
     * @param showFullScreenLayover Boolean
     * @param fullScreenLayoverColor Integer
     */
    protected BBDialog(Point position,
                       Integer width,
                       Integer height,
                       Integer minimumWidth,
                       Integer minimumHeight,
                       String titleText,
                       Typeface titleTextFont,
                       Float titleTextSize,
                       Integer titleTextColor,
                       String text,
                       Typeface textFont,
                       Float textSize,
                       Integer textColor,
                       Integer backgroundColor,
                       Drawable backgroundImage,
                       Integer padding,
                       Integer paddingLeft,
                       Integer paddingRight,
                       Integer paddingTop,
                       Integer paddingBottom,
                       Integer titleTextPadding,
                       Integer textButtonPadding,
                       Integer firstButtonSecondButtonPadding,
                       Integer margin,
                       Integer marginLeft,
                       Integer marginRight,
                       Integer marginTop,
                       Integer marginBottom,
                       Boolean showBorder,
                       Integer borderColor,
                       Integer borderWidth,
                       Integer numberOfButtons,
                       String firstButtonText,
                       String secondButtonText,
                       Typeface buttonTextFont,
                       Float buttonTextSize,
                       Integer buttonTextColor,
                       Integer buttonBackgroundColor,
                       Drawable buttonBackgroundImage,
                       Boolean showFullScreenLayover,
                       Integer fullScreenLayoverColor) {

        // Values are stored as given without checks. A null field means "use the default", which
        // the matching getter supplies and stores on first read.
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mMinimumWidth = minimumWidth;
        mMinimumHeight = minimumHeight;
        mTitleText = titleText;
        mTitleTextFont = titleTextFont;
        mTitleTextSize = titleTextSize;
        mTitleTextColor = titleTextColor;
        mText = text;
        mTextFont = textFont;
        mTextSize = textSize;
        mTextColor = textColor;
        mBackgroundColor = backgroundColor;
        mBackgroundImage = backgroundImage;
        mPadding = padding;
        mPaddingLeft = paddingLeft;
        mPaddingRight = paddingRight;
        mPaddingBottom = paddingBottom;
        mPaddingTop = paddingTop;
        mTitleTextPadding = titleTextPadding;
        mTextButtonPadding = textButtonPadding;
        mFirstButtonSecondButtonPadding = firstButtonSecondButtonPadding;
        mMargin = margin;
        mMarginLeft = marginLeft;
        mMarginRight = marginRight;
        mMarginBottom = marginBottom;
        mMarginTop = marginTop;
        mShowBorder = showBorder;
        mBorderColor = borderColor;
        mBorderWidth = borderWidth;
        mNumberOfButtons = numberOfButtons;
        mFirstButtonText = firstButtonText;
        mSecondButtonText = secondButtonText;
        mButtonTextFont = buttonTextFont;
        mButtonTextSize = buttonTextSize;
        mButtonTextColor = buttonTextColor;
        mButtonBackgroundColor = buttonBackgroundColor;
        mButtonBackgroundImage = buttonBackgroundImage;
        mShowFullScreenLayover = showFullScreenLayover;
        mFullScreenLayoverColor = fullScreenLayoverColor;
    }

    /**
     * initialize dialog
     * @return new instance of BBDialog
     */
    public static BBDialog initDialog() {
        // Every field starts null, so all sizes, colors and flags take their getter defaults when
        // show() builds the dialog.
        return new BBDialog();
    }

    /**
     * initialize dialog
     * @param titleText String
     * @param text String
     * @param numberOfButtons int
     * @param firstButtonText String
     * @param secondButtonText String
     * @return new instance of BBDialog
     */
    public static BBDialog initDialog(String titleText,
                                      String text,
                                      int numberOfButtons,
                                      String firstButtonText,
                                      String secondButtonText) {

        // The arguments are matched by position to the 41-parameter constructor, so their order
        // must follow it exactly. Every null here falls back to the getter default.
        return new BBDialog(null, null, null, null, null, titleText,
                                    null, null, null, text, null,
                                    null, null, null, null, null,
                                    null, null, null, null, null,
                                    null, null, null, null, null,
                                    null, null, null, null, null,
                                    numberOfButtons, firstButtonText, secondButtonText, null, null,
                                    null, null, null, null, null);
    }

    /**
     * initialize dialog
     * @param position Point
     * @param width int
     * @param height int
     * @param minimumWidth int
     * @param minimumHeight int
     * @param titleText String
     * @param text String
     * @param showBorder boolean
     * @param numberOfButtons int
     * @param firstButtonText String
     * @param secondButtonText String
     * @param showFullScreenLayover boolean
     * @return new instance of BBDialog
     */
    public static BBDialog initDialog(Point position,
                                      int width,
                                      int height,
                                      int minimumWidth,
                                      int minimumHeight,
                                      String titleText,
                                      String text,
                                      boolean showBorder,
                                      int numberOfButtons,
                                      String firstButtonText,
                                      String secondButtonText,
                                      boolean showFullScreenLayover) {

        // Primitive width, height and minimum sizes are boxed, so they are never null and their
        // defaults are not used. Passing WRAP_CONTENT keeps the wrap behavior.
        return new BBDialog(position, width, height, minimumWidth, minimumHeight, titleText,
                null, null, null, text, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, showBorder, null, null,
                numberOfButtons, firstButtonText, secondButtonText, null, null,
                null, null, null, showFullScreenLayover, null);
    }

    /**
     * initialize dialog
     * @param position Point
     * @param width int
     * @param height int
     * @param minimumWidth int
     * @param minimumHeight int
     * @param titleText String
     * @param titleTextFont Typeface
     * @param titleTextSize float
     * @param titleTextColor Integer
     * @param text String
     * @param textFont Typeface
     * @param textSize float
     * @param textColor Integer
     * @param backgroundColor Integer
     * @param backgroundImage Drawable
     * @param padding int
     * @param paddingLeft int
     * @param paddingRight int
     * @param paddingTop int
     * @param paddingBottom int
     * @param titleTextPadding int
     * @param textButtonPadding int
     * @param firstButtonSecondButtonPadding int
     * @param margin int
     * @param marginLeft int
     * @param marginRight int
     * @param marginTop int
     * @param marginBottom int
     * @param showBorder boolean
     * @param borderColor Integer
     * @param borderWidth int
     * @param numberOfButtons int
     * @param firstButtonText String
     * @param secondButtonText String
     * @param buttonTextFont Typeface
     * @param buttonTextSize float
     * @param buttonTextColor Integer
     * @param buttonBackgroundColor Integer
     * @param buttonBackgroundImage Drawable
     * @param showFullScreenLayover boolean
     * @param fullScreenLayoverColor Integer
     * @return new instance of BBDialog
     */
    public static BBDialog initDialog(Point position,
                                      int width,
                                      int height,
                                      int minimumWidth,
                                      int minimumHeight,
                                      String titleText,
                                      Typeface titleTextFont,
                                      float titleTextSize,
                                      Integer titleTextColor,
                                      String text,
                                      Typeface textFont,
                                      float textSize,
                                      Integer textColor,
                                      Integer backgroundColor,
                                      Drawable backgroundImage,
                                      int padding,
                                      int paddingLeft,
                                      int paddingRight,
                                      int paddingTop,
                                      int paddingBottom,
                                      int titleTextPadding,
                                      int textButtonPadding,
                                      int firstButtonSecondButtonPadding,
                                      int margin,
                                      int marginLeft,
                                      int marginRight,
                                      int marginTop,
                                      int marginBottom,
                                      boolean showBorder,
                                      Integer borderColor,
                                      int borderWidth,
                                      int numberOfButtons,
                                      String firstButtonText,
                                      String secondButtonText,
                                      Typeface buttonTextFont,
                                      float buttonTextSize,
                                      Integer buttonTextColor,
                                      Integer buttonBackgroundColor,
                                      Drawable buttonBackgroundImage,
                                      boolean showFullScreenLayover,
                                      Integer fullScreenLayoverColor) {

        // Every primitive parameter is boxed and therefore bypasses its default. Only the Integer
        // colors, fonts and images can still be null and take their getter defaults.
        return new BBDialog(position, width, height, minimumWidth, minimumHeight, titleText,
                            titleTextFont, titleTextSize, titleTextColor, text, textFont,
                            textSize, textColor, backgroundColor, backgroundImage, padding,
                            paddingLeft, paddingRight, paddingTop, paddingBottom, titleTextPadding,
                            textButtonPadding, firstButtonSecondButtonPadding, margin, marginLeft, marginRight, marginTop,
                            marginBottom, showBorder, borderColor, borderWidth, numberOfButtons,
                            firstButtonText, secondButtonText, buttonTextFont, buttonTextSize, buttonTextColor,
                            buttonBackgroundColor, buttonBackgroundImage, showFullScreenLayover, fullScreenLayoverColor);
    }

    /**
     * retrieve position
     * @return Point
     */
    public Point getPosition() {
        return mPosition;
    }

    /**
     * set position
     * @param position Point
     */
    public void setPosition(Point position) {
        this.mPosition = position;
    }

    /**
     * retrieve dialog width
     * @return int
     */
    public int getWidth() {
        if (mWidth == null) {
            // An unset width wraps the content.
            mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        return mWidth;
    }

    /**
     * set dialog width
     * @param width int
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * retrieve dialog height
     * @return int
     */
    public int getHeight() {
        if (mHeight == null) {
            mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        return mHeight;
    }

    /**
     * set dialog height
     * @param height int
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * retrieve dialog minimum width
     * @return int
     */
    public int getMinimumWidth() {
        if (mMinimumWidth == null) {
            // The default minimum width of 150 is in density-independent units and is scaled in
            // show().
            mMinimumWidth = 150;
        }

        return mMinimumWidth;
    }

    /**
     * set dialog minimum width
     * @param minimumWidth int
     */
    public void setMinimumWidth(int minimumWidth) {
        this.mMinimumWidth = minimumWidth;
    }

    /**
     * retrieve dialog minimum height
     * @return int
     */
    public int getMinimumHeight() {
        if (mMinimumHeight == null) {
            // The default minimum height of 100 is scaled by density in show() like the width.
            mMinimumHeight = 100;
        }

        return mMinimumHeight;
    }

    /**
     * set dialog minimum height
     * @param minimumHeight int
     */
    public void setMinimumHeight(int minimumHeight) {
        this.mMinimumHeight = minimumHeight;
    }

    /**
     * retrieve title text
     * @return String
     */
    public String getTitleText() {
        return mTitleText;
    }

    /**
     * set title text
     * @param titleText String
     */
    public void setTitleText(String titleText) {
        this.mTitleText = titleText;
    }

    /**
     * retrieve title text font
     * @return Typeface
     */
    public Typeface getTitleTextFont() {
        return mTitleTextFont;
    }

    /**
     * set title text font
     * @param titleTextFont Typeface
     */
    public void setTitleTextFont(Typeface titleTextFont) {
        this.mTitleTextFont = titleTextFont;
    }

    /**
     * retrieve title text size
     * @return float
     */
    public float getTitleTextSize() {
        if (mTitleTextSize == null) {
            mTitleTextSize = 15f;
        }

        return mTitleTextSize;
    }

    /**
     * set title text size
     * @param titleTextSize float
     */
    public void setTitleTextSize(float titleTextSize) {
        this.mTitleTextSize = titleTextSize;
    }

    /**
     * retrieve title text color
     * @return Integer
     */
    public Integer getTitleTextColor() {
        if (mTitleTextColor == null) {
            mTitleTextColor = Color.BLACK;
        }

        return mTitleTextColor;
    }

    /**
     * set title text color
     * @param titleTextColor Integer
     */
    public void setTitleTextColor(Integer titleTextColor) {
        this.mTitleTextColor = titleTextColor;
    }

    /**
     * retrieve text
     * @return String
     */
    public String getText() {
        return mText;
    }

    /**
     * set text
     * @param text String
     */
    public void setText(String text) {
        this.mText = text;
    }

    /**
     * retrieve text font
     * @return Typeface
     */
    public Typeface getTextFont() {
        return mTextFont;
    }

    /**
     * set text font
     * @param textFont Typeface
     */
    public void setTextFont(Typeface textFont) {
        this.mTextFont = textFont;
    }

    /**
     * retrieve text color
     * @return Integer
     */
    public Integer getTextColor() {
        if (mTextColor == null) {
            mTextColor = Color.BLACK;
        }

        return mTextColor;
    }

    /**
     * set text color
     * @param textColor Integer
     */
    public void setTextColor(Integer textColor) {
        this.mTextColor = textColor;
    }

    /**
     * retrieve text size
     * @return float
     */
    public float getTextSize() {
        if (mTextSize == null) {
            mTextSize = 10f;
        }

        return mTextSize;
    }

    /**
     * set text size
     * @param textSize float
     */
    public void setTextSize(float textSize) {
        this.mTextSize = textSize;
    }

    /**
     * retrieve background color
     * @return Integer
     */
    public Integer getBackgroundColor() {
        if (mBackgroundColor == null) {
            mBackgroundColor = Color.WHITE;
        }

        return mBackgroundColor;
    }

    /**
     * set background color
     * @param backgroundColor Integer
     */
    public void setBackgroundColor(Integer backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    /**
     * retrieve background image
     * @return Drawable
     */
    public Drawable getBackgroundImage() {
        return mBackgroundImage;
    }

    /**
     * set background image
     * @param backgroundImage Drawable
     */
    public void setBackgroundImage(Drawable backgroundImage) {
        this.mBackgroundImage = backgroundImage;
    }

    /**
     * retrieve padding
     * @return int
     */
    public int getPadding() {
        if (mPadding == null) {
            mPadding = 10;
        }

        return mPadding;
    }

    /**
     * set padding
     * @param padding int
     */
    public void setPadding(int padding) {
        this.mPadding = padding;
    }

    /**
     * retrieve left padding
     * @return int
     */
    public int getPaddingLeft() {
        if (mPaddingLeft == null) {
            // An unset side takes the general padding at first read and stores it. After that,
            // later calls to setPadding() no longer change this side.
            mPaddingLeft = getPadding();
        }

        return mPaddingLeft;
    }

    /**
     * set left padding
     * @param paddingLeft int
     */
    public void setPaddingLeft(int paddingLeft) {
        this.mPaddingLeft = paddingLeft;
    }

    /**
     * retrieve right padding
     * @return int
     */
    public int getPaddingRight() {
        if (mPaddingRight == null) {
            mPaddingRight = getPadding();
        }

        return mPaddingRight;
    }

    /**
     * set right padding
     * @param paddingRight int
     */
    public void setPaddingRight(int paddingRight) {
        this.mPaddingRight = paddingRight;
    }

    /**
     * retrieve top padding
     * @return int
     */
    public int getPaddingTop() {
        if (mPaddingTop == null) {
            mPaddingTop = getPadding();
        }

        return mPaddingTop;
    }

    /**
     * set top padding
     * @param paddingTop int
     */
    public void setPaddingTop(int paddingTop) {
        this.mPaddingTop = paddingTop;
    }

    /**
     * retrieve bottom padding
     * @return int
     */
    public int getPaddingBottom() {
        if (mPaddingBottom == null) {
            mPaddingBottom = getPadding();
        }

        return mPaddingBottom;
    }

    /**
     * set bottom padding
     * @param paddingBottom int
     */
    public void setPaddingBottom(int paddingBottom) {
        this.mPaddingBottom = paddingBottom;
    }

    /**
     * retrieve title text padding
     * @return int
     */
    public int getTitleTextPadding() {
        if (mTitleTextPadding == null) {
            mTitleTextPadding = 10;
        }

        return mTitleTextPadding;
    }

    /**
     * set title text padding
     * @param titleTextPadding int
     */
    public void setTitleTextPadding(int titleTextPadding) {
        this.mTitleTextPadding = titleTextPadding;
    }

    /**
     * retrieve text button padding
     * @return int
     */
    public int getTextButtonPadding() {
        if (mTextButtonPadding == null) {
            mTextButtonPadding = 10;
        }

        return mTextButtonPadding;
    }

    /**
     * set text button padding
     * @param textButtonPadding int
     */
    public void setTextButtonPadding(int textButtonPadding) {
        this.mTextButtonPadding = textButtonPadding;
    }

    /**
     * retrieve first button second button padding
     * @return int
     */
    public int getFirstButtonSecondButtonPadding() {
        if (mFirstButtonSecondButtonPadding == null) {
            mFirstButtonSecondButtonPadding = 10;
        }

        return mFirstButtonSecondButtonPadding;
    }

    /**
     * set first button second button padding
     * @param firstButtonSecondButtonPadding int
     */
    public void setFirstButtonSecondButtonPadding(int firstButtonSecondButtonPadding) {
        this.mFirstButtonSecondButtonPadding = firstButtonSecondButtonPadding;
    }

    /**
     * retrieve margin
     * @return int
     */
    public int getMargin() {
        if (mMargin == null) {
            mMargin = 10;
        }

        return mMargin;
    }

    /**
     * set margin
     * @param margin int
     */
    public void setMargin(int margin) {
        this.mMargin = margin;
    }

    /**
     * retrieve left margin
     * @return int
     */
    public int getMarginLeft() {
        if (mMarginLeft == null) {
            // An unset side takes the general margin at first read and keeps it. Calling
            // setMargin() afterwards does not change a side that has already been read.
            mMarginLeft = getMargin();
        }

        return mMarginLeft;
    }

    /**
     * set left margin
     * @param marginLeft int
     */
    public void setMarginLeft(int marginLeft) {
        this.mMarginLeft = marginLeft;
    }

    /**
     * retrieve right margin
     * @return int
     */
    public int getMarginRight() {
        if (mMarginRight == null) {
            mMarginRight = getMargin();
        }

        return mMarginRight;
    }

    /**
     * set right margin
     * @param marginRight int
     */
    public void setMarginRight(int marginRight) {
        this.mMarginRight = marginRight;
    }

    /**
     * retrieve top margin
     * @return int
     */
    public int getMarginTop() {
        if (mMarginTop == null) {
            mMarginTop = getMargin();
        }

        return mMarginTop;
    }

    /**
     * set top margin
     * @param marginTop int
     */
    public void setMarginTop(int marginTop) {
        this.mMarginTop = marginTop;
    }

    /**
     * retrieve bottom margin
     * @return int
     */
    public int getMarginBottom() {
        if (mMarginBottom == null) {
            mMarginBottom = getMargin();
        }

        return mMarginBottom;
    }

    /**
     * set bottom margin
     * @param marginBottom int
     */
    public void setMarginBottom(int marginBottom) {
        this.mMarginBottom = marginBottom;
    }

    /**
     * check if border should be shown
     * @return boolean
     */
    public boolean isShowBorder() {
        if (mShowBorder == null) {
            // The border is shown unless it is explicitly turned off.
            mShowBorder = true;
        }

        return mShowBorder;
    }

    /**
     * specify if border should be shown
     * @param showBorder boolean
     */
    public void setShowBorder(boolean showBorder) {
        this.mShowBorder = showBorder;
    }

    /**
     * retrieve border color
     * @return Integer
     */
    public Integer getBorderColor() {
        if (mBorderColor == null) {
            mBorderColor = Color.BLACK;
        }

        return mBorderColor;
    }

    /**
     * set border color
     * @param borderColor Integer
     */
    public void setBorderColor(Integer borderColor) {
        this.mBorderColor = borderColor;
    }

    /**
     * retrieve border width
     * @return int
     */
    public int getBorderWidth() {
        if (mBorderWidth == null) {
            mBorderWidth = 2;
        }

        return mBorderWidth;
    }

    /**
     * set border width
     * @param borderWidth int
     */
    public void setBorderWidth(int borderWidth) {
        this.mBorderWidth = borderWidth;
    }

    /**
     * retrieve number of buttons
     * @return int
     */
    public int getNumberOfButtons() {
        if (mNumberOfButtons == null) {
            mNumberOfButtons = 1;
        }
        // The stored count is clamped to the range 0..2 and written back, so show() only ever sees
        // 0, 1 or 2. For example, 5 becomes 2 and -1 becomes 0.
        if (mNumberOfButtons > 2) {
            mNumberOfButtons = 2;
        }
        else if (mNumberOfButtons < 0) {
            mNumberOfButtons = 0;
        }

        return mNumberOfButtons;
    }

    /**
     * set number of buttons
     * @param numberOfButtons int
     */
    public void setNumberOfButtons(int numberOfButtons) {
        // The value is stored unclamped; clamping happens only when it is read through
        // getNumberOfButtons().
        this.mNumberOfButtons = numberOfButtons;
    }

    /**
     * retrieve first button text
     * @return String
     */
    public String getFirstButtonText() {
        return mFirstButtonText;
    }

    /**
     * set first button text
     * @param firstButtonText String
     */
    public void setFirstButtonText(String firstButtonText) {
        this.mFirstButtonText = firstButtonText;
    }

    /**
     * retrieve second button text
     * @return String
     */
    public String getSecondButtonText() {
        return mSecondButtonText;
    }

    /**
     * set second button text
     * @param secondButtonText String
     */
    public void setSecondButtonText(String secondButtonText) {
        this.mSecondButtonText = secondButtonText;
    }

    /**
     * retrieve button text font
     * @return Typeface
     */
    public Typeface getButtonTextFont() {
        return mButtonTextFont;
    }

    /**
     * set button text font
     * @param buttonTextFont Typeface
     */
    public void setButtonTextFont(Typeface buttonTextFont) {
        this.mButtonTextFont = buttonTextFont;
    }

    /**
     * retrieve button text size
     * @return float
     */
    public float getButtonTextSize() {
        if (mButtonTextSize == null) {
            mButtonTextSize = 10f;
        }

        return mButtonTextSize;
    }

    /**
     * set button text size
     * @param buttonTextSize float
     */
    public void setButtonTextSize(float buttonTextSize) {
        this.mButtonTextSize = buttonTextSize;
    }

    /**
     * retrieve button text color
     * @return Integer
     */
    public Integer getButtonTextColor() {
        if (mButtonTextColor == null) {
            mButtonTextColor = Color.BLACK;
        }

        return mButtonTextColor;
    }

    /**
     * set button text color
     * @param buttonTextColor Integer
     */
    public void setButtonTextColor(Integer buttonTextColor) {
        this.mButtonTextColor = buttonTextColor;
    }

    /**
     * retrieve button background color
     * @return Integer
     */
    public Integer getButtonBackgroundColor() {
        if (mButtonBackgroundColor == null) {
            mButtonBackgroundColor = Color.LTGRAY;
        }

        return mButtonBackgroundColor;
    }

    /**
     * set button background color
     * @param buttonBackgroundColor Integer
     */
    public void setButtonBackgroundColor(Integer buttonBackgroundColor) {
        this.mButtonBackgroundColor = buttonBackgroundColor;
    }

    /**
     * retrieve button background image
     * @return Drawable
     */
    public Drawable getButtonBackgroundImage() {
        return mButtonBackgroundImage;
    }

    /**
     * set button background image
     * @param buttonBackgroundImage Drawable
     */
    public void setButtonBackgroundImage(Drawable buttonBackgroundImage) {
        this.mButtonBackgroundImage = buttonBackgroundImage;
    }

    /**
     * check if full screen layover should be shown
     * @return boolean
     */
    public boolean isShowFullScreenLayover() {
        if (mShowFullScreenLayover == null) {
            // The full-screen layover is shown unless it is explicitly turned off.
            mShowFullScreenLayover = true;
        }

        return mShowFullScreenLayover;
    }

    /**
     * specify if full screen layover should be shown
     * @param showFullScreenLayover boolean
     */
    public void setShowFullScreenLayover(boolean showFullScreenLayover) {
        this.mShowFullScreenLayover = showFullScreenLayover;
    }

    /**
     * retrieve full screen layover color
     * @return Integer
     */
    public Integer getFullScreenLayoverColor() {
        if (mFullScreenLayoverColor == null) {
            // The default layover is mid gray with alpha 128 of 255, about half opaque.
            mFullScreenLayoverColor = Color.argb(128, 128, 128, 128);
        }

        return mFullScreenLayoverColor;
    }

    /**
     * set full screen layover color
     * @param fullScreenLayoverColor Integer
     */
    public void setFullScreenLayoverColor(Integer fullScreenLayoverColor) {
        this.mFullScreenLayoverColor = fullScreenLayoverColor;
    }

    /**
     * retrieve listener list
     * @return IBBDialogListener list
     */
    protected List<IBBDialogListener> getDialogListenerList() {
        // The list is created on first use, so a null list, including one set through
        // setDialogListenerList(null), becomes empty again.
        if (mDialogListenerList == null) {
            mDialogListenerList = new ArrayList<>();
        }

        return mDialogListenerList;
    }

    /**
     * set listener list
     * @param listenerList IBBDialogListener list
     */
    protected void setDialogListenerList(List<IBBDialogListener> listenerList) {
        mDialogListenerList = listenerList;
    }

    /**
     * add IBBDialogListener
     * @param listener IBBDialogListener
     */
    public void addDialogListener(IBBDialogListener listener) {
        BBLog.debug(TAG, 10, "addDialogListener called");

        synchronized(mDialogListenerListSyncObj) {
            BBLog.info(TAG, 3, "adding dialog listener");

            List<IBBDialogListener> listenerList = getDialogListenerList();
            // The same listener can be added more than once and is then notified once per entry.
            listenerList.add(listener);
        }
    }

    /**
     * remove IBBDialogListener
     * @param listener IBBDialogListener
     */
    public void removeDialogListener(IBBDialogListener listener) {
        BBLog.debug(TAG, 10, "removeDialogListener called");

        synchronized(mDialogListenerListSyncObj) {
            BBLog.info(TAG, 3, "removing dialog listener");

            List<IBBDialogListener> listenerList = getDialogListenerList();
            // This removes only the first matching entry; a listener added twice stays registered
            // once.
            listenerList.remove(listener);
        }
    }

    /**
     * show dialog
     * @param context Context
     */
    public void show(Context context) {
        // A missing context fails before any dialog or view is created.
        if (context == null) {
            throw new BBContextNotProvidedException();
        }

        // The dialog uses the library's see-through dialog style.
        mDialog = new Dialog(context, R.style.bbuserinterface_see_through_dialog_style);
        // A transparent window background means the only visible backdrop is the layover color set
        // on the content frame below.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches do not close the dialog; it closes only through
        // dismiss().
        mDialog.setCancelable(false);

        // The scale converts the dialog's spacing, border, minimum size and position values into
        // pixels. Text sizes use SP units instead, so they follow the user's font scale and not
        // this factor.
        final float scale = BBDevice.getScreenDensity(context);

        // Title FrameLayout

        TextView titleTextView = new TextView(context);
        FrameLayout.LayoutParams titleTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleTextViewLayoutParams.gravity = Gravity.CENTER;
        titleTextView.setLayoutParams(titleTextViewLayoutParams);
        titleTextView.setText(getTitleText());
        titleTextView.setTypeface(getTitleTextFont());
        // Title size is in SP; the default of 15 is set in getTitleTextSize().
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTitleTextSize());
        titleTextView.setTextColor(getTitleTextColor());

        FrameLayout titleContainer = new FrameLayout(context);
        LinearLayout.LayoutParams titleContainerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleContainer.setLayoutParams(titleContainerLayoutParams);
        // The bottom margin is set after setLayoutParams. It still applies because the container
        // keeps this same params object and has not been laid out yet.
        titleContainerLayoutParams.setMargins(0, 0, 0, (int)(getTitleTextPadding() * scale));
        titleContainer.addView(titleTextView);

        // Text FrameLayout

        TextView textTextView = new TextView(context);
        FrameLayout.LayoutParams textTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textTextViewLayoutParams.gravity = Gravity.CENTER;
        textTextView.setLayoutParams(textTextViewLayoutParams);
        textTextView.setText(getText());
        textTextView.setTypeface(getTextFont());
        textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
        textTextView.setTextColor(getTextColor());

        FrameLayout textContainer = new FrameLayout(context);
        LinearLayout.LayoutParams textContainerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textContainer.setLayoutParams(textContainerLayoutParams);
        // This bottom margin gives the space between the text and the button row, scaled by
        // density like the title spacing.
        textContainerLayoutParams.setMargins(0, 0, 0, (int)(getTextButtonPadding() * scale));
        textContainer.addView(textTextView);

        // Button LinearLayout

        LinearLayout buttonContainer = new LinearLayout(context);
        LinearLayout.LayoutParams buttonContainerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonContainer.setLayoutParams(buttonContainerLayoutParams);
        // With a weight sum of 1, a single button of weight 1 takes the full row, and two buttons
        // of weight 0.5 each take half. Their width of 0 lets the weights decide.
        buttonContainer.setWeightSum(1f);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

        // With 0 buttons the button row stays empty, but the text container's bottom margin is
        // still applied.
        if (getNumberOfButtons() == 1) {
            Button firstButton = new Button(context);
            LinearLayout.LayoutParams firstButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            firstButtonLayoutParams.weight = 1f;
            firstButton.setLayoutParams(firstButtonLayoutParams);
            firstButton.setText(getFirstButtonText());
            firstButton.setTypeface(getButtonTextFont());
            firstButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getButtonTextSize());
            firstButton.setTextColor(getButtonTextColor());
            firstButton.setBackgroundColor(getButtonBackgroundColor());
            // A background image replaces the background color set just before it. The same image
            // object is used for every button.
            if (getButtonBackgroundImage() != null) {
                firstButton.setBackground(getButtonBackgroundImage());
            }
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are notified while holding the same lock that add and remove use,
                    // so another thread changing the list waits until dispatch ends. The lock is
                    // reentrant and the list is iterated directly, so a listener must not add or
                    // remove listeners from inside its callback.
                    synchronized (mDialogListenerListSyncObj) {
                        for (IBBDialogListener listener : getDialogListenerList()) {
                            // The dialog itself is passed so the listener can, for example, call
                            // dismiss() in response to the click.
                            listener.onFirstButtonClicked(BBDialog.this);
                        }
                    }
                }
            });

            buttonContainer.addView(firstButton);
        }
        else if (getNumberOfButtons() == 2) {
            Button firstButton = new Button(context);
            LinearLayout.LayoutParams firstButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            firstButtonLayoutParams.weight = 0.5f;
            // The gap between the two buttons is split evenly as a right margin here and a left
            // margin on the second button. For example, the default 10 at density 2.0 gives 20 px,
            // or 10 px each. Truncation can lose a pixel: 15 at 1.5 gives 22.5, so 11 px each.
            firstButtonLayoutParams.setMargins(0, 0, (int)((getFirstButtonSecondButtonPadding() * scale) / 2f), 0);
            firstButton.setLayoutParams(firstButtonLayoutParams);
            firstButton.setText(getFirstButtonText());
            firstButton.setTypeface(getButtonTextFont());
            firstButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getButtonTextSize());
            firstButton.setTextColor(getButtonTextColor());
            firstButton.setBackgroundColor(getButtonBackgroundColor());
            if (getButtonBackgroundImage() != null) {
                firstButton.setBackground(getButtonBackgroundImage());
            }
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (mDialogListenerListSyncObj) {
                        for (IBBDialogListener listener : getDialogListenerList()) {
                            listener.onFirstButtonClicked(BBDialog.this);
                        }
                    }
                }
            });

            Button secondButton = new Button(context);
            LinearLayout.LayoutParams secondButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            secondButtonLayoutParams.weight = 0.5f;
            secondButtonLayoutParams.setMargins((int)((getFirstButtonSecondButtonPadding() * scale) / 2f), 0, 0, 0);
            secondButton.setLayoutParams(secondButtonLayoutParams);
            secondButton.setText(getSecondButtonText());
            secondButton.setTypeface(getButtonTextFont());
            secondButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getButtonTextSize());
            secondButton.setTextColor(getButtonTextColor());
            secondButton.setBackgroundColor(getButtonBackgroundColor());
            if (getButtonBackgroundImage() != null) {
                secondButton.setBackground(getButtonBackgroundImage());
            }
            secondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (mDialogListenerListSyncObj) {
                        for (IBBDialogListener listener : getDialogListenerList()) {
                            listener.onSecondButtonClicked(BBDialog.this);
                        }
                    }
                }
            });

            buttonContainer.addView(firstButton);
            buttonContainer.addView(secondButton);
        }

        // Main Content Dialog Background LinearLayout

        LinearLayout innerContainer = new LinearLayout(context);
        FrameLayout.LayoutParams innerContainerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The content box fills the bordered frame, so the frame shows only through its padding.
        innerContainerLayoutParams.gravity = Gravity.FILL;
        innerContainer.setLayoutParams(innerContainerLayoutParams);
        innerContainer.setPadding((int)(getPaddingLeft() * scale), (int)(getPaddingTop() * scale), (int)(getPaddingRight() * scale), (int)(getPaddingBottom() * scale));
        innerContainer.setOrientation(LinearLayout.VERTICAL);
        innerContainer.setBackgroundColor(getBackgroundColor());
        // A background image takes the place of the background color set above.
        if (getBackgroundImage() != null) {
            innerContainer.setBackground(getBackgroundImage());
        }
        // The minimum size applies to the content box and is scaled. For example, the default 150
        // by 100 at density 2.0 gives at least 300 by 200 px.
        innerContainer.setMinimumWidth((int)(getMinimumWidth() * scale));
        innerContainer.setMinimumHeight((int)(getMinimumHeight() * scale));

        // Child order sets the vertical layout: title, then text, then the button row.
        innerContainer.addView(titleContainer);
        innerContainer.addView(textContainer);
        innerContainer.addView(buttonContainer);

        // Border FrameLayout

        FrameLayout outerContainer = new FrameLayout(context);
        int outerContainerWidth = getWidth();
        // WRAP_CONTENT and MATCH_PARENT are negative constants, so they pass through unscaled.
        // Only positive widths are treated as density-independent units and multiplied by the
        // scale; for example, 300 at density 3.0 becomes 900 px. A width of 0 is passed on as 0
        // px.
        if (getWidth() > 0) {
            outerContainerWidth = (int) (getWidth() * scale);
        }
        int outerContainerHeight = getHeight();
        // Same rule as the width: a positive height is scaled by density, while WRAP_CONTENT or
        // MATCH_PARENT are kept as they are.
        if (getHeight() > 0) {
            outerContainerHeight = (int) (getHeight() * scale);
        }

        FrameLayout.LayoutParams outerContainerLayoutParams = new FrameLayout.LayoutParams(outerContainerWidth, outerContainerHeight);
        // Margins are scaled by density; position, if present, overrides left and top just below.
        outerContainerLayoutParams.setMargins((int)(getMarginLeft() * scale), (int)(getMarginTop() * scale), (int)(getMarginRight() * scale), (int)(getMarginBottom() * scale));
        if (getPosition() != null) {
            // A given position replaces the left and top margins set above and drops the centering
            // gravity. Its coordinates are scaled like other sizes; for example, x = 40 at density
            // 2.0 gives a 80 px left margin. Right and bottom margins stay as set.
            outerContainerLayoutParams.leftMargin = (int) (getPosition().x * scale);
            outerContainerLayoutParams.topMargin = (int) (getPosition().y * scale);
        }
        else {
            // With no position, the dialog box is centered inside the full-screen content frame.
            outerContainerLayoutParams.gravity = Gravity.CENTER;
        }
        outerContainer.setLayoutParams(outerContainerLayoutParams);
        if (isShowBorder()) {
            // The border is the strip of the outer background left visible by this padding. For
            // example, width 2 at density 2.5 gives 5 px on each side.
            outerContainer.setPadding((int)(getBorderWidth() * scale),
                                      (int)(getBorderWidth() * scale),
                                      (int)(getBorderWidth() * scale),
                                      (int)(getBorderWidth() * scale));
        }
        // Without border padding, the inner container, which matches this frame, covers this
        // color.
        outerContainer.setBackgroundColor(getBorderColor());

        outerContainer.addView(innerContainer);

        // Dialog Content FrameLayout

        FrameLayout dialogView = new FrameLayout(context);
        FrameLayout.LayoutParams dialogViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dialogView.setLayoutParams(dialogViewParams);
        // The layover color fills the whole window around the dialog box.
        if (isShowFullScreenLayover()) {
            dialogView.setBackgroundColor(getFullScreenLayoverColor());
        }
        else {
            dialogView.setBackgroundColor(Color.argb(256, 256, 256, 256));
            // A transparent drawable replaces the background color set just before, leaving the
            // area around the box see-through.
            dialogView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }

        dialogView.addView(outerContainer);

        // set the content and show dialog

        mDialog.setContentView(dialogView);

        // The dialog is shown and its window resized on the main thread, so the final step runs
        // there whichever thread called show(). The views above are built on the calling thread
        // before this is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The current window attributes are copied so that only width and height change.
                // The window is made full screen in both directions so the layover fills the
                // screen and a given position is measured from the screen's top-left corner.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(mDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                mDialog.show();
                mDialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * dismiss dialog
     */
    public void dismiss() {
        // Calling this before show(), or again after a dismiss has run, does nothing.
        if (mDialog != null) {
            final Dialog dialog = mDialog;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    // Clearing the reference makes later dismiss() calls no-ops until show()
                    // creates a new dialog.
                    if (mDialog == dialog) {
                        mDialog = null;
                    }
                }
            });
        }
    }
}
