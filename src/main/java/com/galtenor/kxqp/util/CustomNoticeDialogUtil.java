/*
 * Builds a notice dialog from the dialog_custom_ly layout and returns it without showing it.
 * Views, styles and colours are looked up by name through ResUtil, so a view id that does not
 * resolve is skipped rather than failing. createNoticeDialog sizes the window, then fills the
 * title, message, left and right buttons and an optional checkbox row. NoticeDialogBuilder
 * collects arguments with defaults and forwards them. The width is full screen on tall screens,
 * and limited to at most 360dp when height divided by width is below 1.3.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyn.wskai.b32.R;

public class CustomNoticeDialogUtil {

    /**
     * Returns null when context is null, content is empty, the layout does not inflate, or the
     * Activity is finishing. Context must be an Activity because it is cast for the finishing
     * check.
     */
    @Deprecated
    public static Dialog createNoticeDialog(Context context, CharSequence title, boolean showTitle, boolean leftAligned,
                                            CharSequence content, boolean hideLeft, String leftText, String rightText, final DialogClickListener listener,
                                            boolean needChecked, final NoticeCheckedListener checkedListener) {
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
            return null;
        }
        TextView cancel_tv = null, ok_tv = null;
        View view = ResUtil.inflateLayout(context, "dialog_custom_ly");
        if (null == view) {
            return null;
        }

        int themeId = ResUtil.getStyleId(context, "pop_custom_dialog_theme");
        final Dialog dialog = new Dialog(context, themeId);
        // This check runs after the Dialog is constructed, and a non-Activity context would throw
        // on the cast.
        if (((Activity) context).isFinishing()) {
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        // The background colour is looked up by name in the app's own package and passed to
        // setBackgroundDrawableResource.
        int bgId = context.getResources().getIdentifier("dialog_bg_color", "color", context.getPackageName());
        window.setBackgroundDrawableResource(bgId);

        WindowManager.LayoutParams lp = window.getAttributes();
        // MATCH_PARENT is the starting width; adjustDialogWidth may replace it with a pixel width
        // on wide screens.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        adjustDialogWidth(context, lp);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        window.setAttributes(lp);

        int tvTitleId = ResUtil.getId(context, "tv_title");
        // Layout text stays unless title is non-empty. The title is centred horizontally, which
        // requires its parent to be a RelativeLayout.
        if (tvTitleId != 0) {
            TextView tv = view.findViewById(tvTitleId);
            if (!TextUtils.isEmpty(title)) {
                tv.setText(title);
            }
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            llp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            tv.setLayoutParams(llp);
        }

        int flContentId = ResUtil.getId(context, "fl_content");
        FrameLayout flContent = null;
        if (flContentId != 0) {
            flContent = view.findViewById(flContentId);
            // content was already checked as non-empty, so whenever fl_content exists the message
            // is rebuilt as a TextView inside a centred RelativeLayout.
            if (flContent != null && !TextUtils.isEmpty(content)) {
                TextView tvContent = new TextView(context);
                tvContent.setText(content);
                tvContent.setTextColor(ResUtil.getColor(context, "dialog_content_color"));
                tvContent.setTextSize(16);
                // Adds 15 extra pixels between lines, with a multiplier of 1.
                tvContent.setLineSpacing(15, 1);

                if (leftAligned) {
                    tvContent.setGravity(Gravity.LEFT);
                } else {
                    tvContent.setGravity(Gravity.CENTER);
                }

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvContent.setLayoutParams(llp);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                RelativeLayout rlMessage = new RelativeLayout(context);
                rlMessage.setLayoutParams(rlp);
                rlMessage.addView(tvContent);

                // Removes any children already in fl_content, so only the new message shows.
                if (flContent.getChildCount() > 0) {
                    flContent.removeAllViews();
                }

                flContent.addView(rlMessage);
            }
        }

        int tvLeftId = ResUtil.getId(context, "tv_left");
        int tvRightId;
        if (tvLeftId != 0) {
            cancel_tv = view.findViewById(tvLeftId);

            // GONE removes the left button from layout rather than leaving an empty gap.
            if (hideLeft) {
                cancel_tv.setVisibility(View.GONE);
            } else {
                cancel_tv.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(leftText)) {
                cancel_tv.setText(leftText);
            }
        }
        // Clicks do not dismiss the dialog. The listener receives the dialog and must dismiss it
        // itself. A listener is required whenever tv_left resolves.
        if (cancel_tv != null) {
            cancel_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftClick(dialog);
                }
            });
        }
        tvRightId = ResUtil.getId(context, "tv_right");
        if (tvRightId != 0) {
            ok_tv = view.findViewById(tvRightId);
            // The right button always gets the selector drawable from R. The name is used only in
            // setBackground's log when the view is missing.
            setBackground(ok_tv, ResUtil.getDrawable(context, R.drawable.dialog_bt_right_selector), "tv_right");
            // An empty rightText keeps the text set in the layout.
            if (!TextUtils.isEmpty(rightText)) {
                ok_tv.setText(rightText);
            }
        }
        if (ok_tv != null) {
            ok_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRightClick(dialog);
                }
            });
        }

        /**
         * 添加不会再提示选项
         */
        if (needChecked) {
            LinearLayout llChecked = view.findViewById(ResUtil.getId(context, "ll_checkbox"));
            if (llChecked != null) {
                llChecked.setVisibility(View.VISIBLE);
                CheckBox cbNoToast = view.findViewById(ResUtil.getId(context, "cb_noToast"));
                cbNoToast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (checkedListener != null) {
                            checkedListener.onChecked(isChecked);
                        }
                    }
                });
            }
        } else {
            LinearLayout llChecked = view.findViewById(ResUtil.getId(context, "ll_checkbox"));
            // Without needChecked, the row is hidden explicitly, whatever its visibility in the
            // layout.
            if (llChecked != null) {
                llChecked.setVisibility(View.GONE);
            }
        }

        return dialog;
    }

    public static void setBackground(View view, Drawable background, String name) {
        if (view != null) {
            // setBackground exists from API 16 (JELLY_BEAN); older versions fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
        } else {
            Log.e("CustomNoticeDialogUtil", "setBgDrawable: view==null:" + name);
        }
    }

    /**
     * 屏幕高宽比小于 1.3 时限制对话框宽度
     */
    private static void adjustDialogWidth(Context context, WindowManager.LayoutParams lp) {
        int screenWidth = getScreenWidth(context);
        int height = getScreenHeight(context);
        // For example, 1080x1920 gives 1.78 and the width stays MATCH_PARENT; 1600x1200 gives 0.75
        // and the width becomes getDialogWidth.
        double HWRatio = 1.0d * height / screenWidth;
        if (HWRatio < 1.30f) {
            lp.width = getDialogWidth(context);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 3dp at density
        // 1.33 is 3.99, plus 0.5 gives 4.49, truncated to 4.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getDialogWidth(Context context) {
        // The smaller of 360dp and the screen width. At density 2 the cap is 720px, so a
        // 1280px-wide screen gets 720 and a 600px-wide screen gets 600.
        int maxWidth = dpToPx(context, 360);
        int screenWidth = getScreenWidth(context);
        int width;
        if (maxWidth >= screenWidth) {
            width = screenWidth;
        } else {
            width = maxWidth;
        }
        return width;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();

        // Reads the default display's metrics afresh on each call; getScreenWidth repeats the same
        // query for the width.
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }


    /**
     * Defaults give an empty title and content, so create returns null until setContent receives
     * non-empty text. Both buttons show and there is no checkbox row. title, leftText,
     * showCheckbox and checkedListener keep these defaults.
     */
    public static class NoticeDialogBuilder {
        CharSequence title = "";
        boolean showTitle = true;
        boolean leftAligned = false;
        CharSequence content = "";
        boolean hideLeft = false;
        String leftText = "";
        String rightText = "";
        DialogClickListener listener = null;
        boolean showCheckbox = false;
        NoticeCheckedListener checkedListener = null;

        public NoticeDialogBuilder setLeftAligned(boolean leftAligned) {
            this.leftAligned = leftAligned;
            return this;
        }

        public NoticeDialogBuilder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public NoticeDialogBuilder setHideLeft(boolean hideLeft) {
            this.hideLeft = hideLeft;
            return this;
        }

        public NoticeDialogBuilder setRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        /**
         * Needed whenever the layout resolves tv_left or tv_right, because their click handlers
         * call it without a null check.
         */
        public NoticeDialogBuilder setListener(DialogClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds a new Dialog, so the builder can be reused.
         */
        public Dialog create(Context context) {
            return createNoticeDialog(context, title, showTitle, leftAligned, content,
                    hideLeft, leftText, rightText, listener, showCheckbox, checkedListener);
        }
    }

    /**
     * Called from the button click handlers with the dialog those buttons belong to.
     */
    public interface DialogClickListener {
        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }

    /**
     * Receives the checkbox's new state on each change.
     */
    public interface NoticeCheckedListener {
        void onChecked(boolean isChecked);
    }
}
