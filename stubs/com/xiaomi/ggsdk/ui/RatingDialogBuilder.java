// Small working replacement for the Xiaomi game SDK's rating dialog (served by no registry here),
// built in code from plain Android views: the title, the content, a five-star rating bar and two
// option buttons.
package com.xiaomi.ggsdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.xiaomi.ggsdk.MiGlobalGameSdk;

public class RatingDialogBuilder {

    public interface RatingValueListener {
        void onRatingValue(int ratingValue);
    }

    private final Activity mActivity;
    private boolean mCancelable = true;
    private String mTitle = "";
    private String mContent = "";
    private String mFirstOptionTitle = "";
    private String mSecondOptionTitle = "";
    private boolean mFirstOptionHidden = false;
    private View.OnClickListener mFirstOptionListener;
    private View.OnClickListener mSecondOptionListener;
    private RatingValueListener mRatingListener;
    private int mRequestCode;

    public RatingDialogBuilder(Activity activity) {
        mActivity = activity;
    }

    public RatingDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public RatingDialogBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public RatingDialogBuilder setContent(String content) {
        mContent = content;
        return this;
    }

    public RatingDialogBuilder setFirstOptionTitle(String title) {
        mFirstOptionTitle = title;
        return this;
    }

    public RatingDialogBuilder setSecondOptionTitle(String title) {
        mSecondOptionTitle = title;
        return this;
    }

    public RatingDialogBuilder hideFirstOption() {
        mFirstOptionHidden = true;
        return this;
    }

    public RatingDialogBuilder setFirstOptionListener(View.OnClickListener listener) {
        mFirstOptionListener = listener;
        return this;
    }

    public RatingDialogBuilder setSecondOptionListener(View.OnClickListener listener) {
        mSecondOptionListener = listener;
        return this;
    }

    public RatingDialogBuilder setRatingListener(RatingValueListener listener) {
        mRatingListener = listener;
        return this;
    }

    // The request code of the feedback screen that the first option opens when it has no listener.
    public RatingDialogBuilder setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public Dialog show() {
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(mActivity);
        title.setText(mTitle);
        layout.addView(title);

        TextView content = new TextView(mActivity);
        content.setText(mContent);
        layout.addView(content);

        RatingBar stars = new RatingBar(mActivity);
        stars.setNumStars(5);
        stars.setStepSize(1);
        stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (mRatingListener != null) {
                    mRatingListener.onRatingValue((int) rating);
                }
            }
        });
        layout.addView(stars);

        Button firstOption = new Button(mActivity);
        firstOption.setText(mFirstOptionTitle);
        firstOption.setVisibility(mFirstOptionHidden ? View.GONE : View.VISIBLE);
        firstOption.setOnClickListener(mFirstOptionListener != null ? mFirstOptionListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToFeedback(mActivity, mRequestCode);
            }
        });
        layout.addView(firstOption);

        Button secondOption = new Button(mActivity);
        secondOption.setText(mSecondOptionTitle);
        secondOption.setOnClickListener(mSecondOptionListener);
        layout.addView(secondOption);

        Dialog dialog = new Dialog(mActivity);
        dialog.setCancelable(mCancelable);
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    // Starts the SDK's feedback screen, which answers with the "content" and "email" extras.
    public static void jumpToFeedback(Activity activity, int requestCode) {
        Intent feedback = new Intent("com.xiaomi.ggsdk.FEEDBACK").setPackage(activity.getPackageName())
                .putExtra("appKey", MiGlobalGameSdk.getAppKey());
        activity.startActivityForResult(feedback, requestCode);
    }
}
