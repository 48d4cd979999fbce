// Stand-in for the KAlertDialog library (com.developer.kalert; not served by Maven): a small alert dialog with a
// type mark, a title, a text and a confirm and an optional cancel button, with only the members this project calls.
package com.developer.kalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An alert dialog whose views are built in code. A button without a click listener closes the dialog.
 */
public class KAlertDialog extends Dialog {

    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;

    private final TextView markView;
    private final TextView titleView;
    private final TextView contentView;
    private final Button confirmButton;
    private final Button cancelButton;

    private String titleText;
    private String contentText;
    private KAlertClickListener confirmClickListener;
    private KAlertClickListener cancelClickListener;

    public KAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        markView = new TextView(context);
        markView.setGravity(Gravity.CENTER);
        markView.setTextSize(40);
        if (alertType == SUCCESS_TYPE) {
            markView.setText("\u2714");
            markView.setTextColor(Color.rgb(0x4C, 0xAF, 0x50));
        } else if (alertType == ERROR_TYPE) {
            markView.setText("\u2716");
            markView.setTextColor(Color.rgb(0xF4, 0x43, 0x36));
        } else {
            // Types other than these two show no mark in this stub, whereas the library draws its
            // own icons for its other types, such as a warning mark or a progress wheel.
            markView.setVisibility(View.GONE);
        }
        root.addView(markView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        contentView.setTextSize(15);
        contentView.setTextColor(Color.rgb(0x55, 0x55, 0x55));
        contentView.setPadding(0, pad / 2, 0, pad);
        contentView.setVisibility(View.GONE);
        root.addView(contentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        cancelButton = new Button(context);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(KAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.rightMargin = pad / 2;
        buttons.addView(cancelButton, cancelParams);

        confirmButton = new Button(context);
        confirmButton.setText("OK");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmClickListener != null) {
                    confirmClickListener.onClick(KAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        root.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public KAlertDialog setTitleText(String text) {
        titleText = text;
        titleView.setText(text);
        titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KAlertDialog setContentText(String text) {
        contentText = text;
        contentView.setText(text);
        contentView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getContentText() {
        return contentText;
    }

    public KAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public KAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        cancelButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KAlertDialog setConfirmClickListener(KAlertClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public KAlertDialog setCancelClickListener(KAlertClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    /**
     * Paints the confirm button with a colour resource.
     */
    @SuppressWarnings("deprecation")
    public KAlertDialog confirmButtonColor(int colorRes) {
        confirmButton.setBackgroundColor(getContext().getResources().getColor(colorRes));
        confirmButton.setTextColor(Color.WHITE);
        return this;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public interface KAlertClickListener {
        void onClick(KAlertDialog kAlertDialog);
    }
}
