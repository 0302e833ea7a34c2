/*
 * Builds a two-button confirmation dialog from an inflated layout, with setters for the title,
 * message, button labels and button callbacks. The constructor runs setupView, which caches the
 * views and installs dismiss-only button callbacks and a root tap handler that dismisses, so the
 * setters work right after construction. Button callbacks live in view tags that are read on each
 * click, so a later setter call replaces the earlier callback.
 */
package me.lam.luckynumber;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public final class ConfirmDialog extends Dialog
{
    private Context context;
    private View dialogRoot;
    private View dialogContainer;
    private TextView titleView;
    private TextView contentView;
    private TextView leftButtonText;
    private TextView rightButtonText;

    public ConfirmDialog(Context context)
    {
        super(context, R.style.SimpleDialog);
        this.context = context;
        setupView();
    }

    private void setupView()
    {
        View view = LayoutInflater.from(getContext()).inflate(
            R.layout.layout_confirm_dialog, null);
        dialogRoot = view.findViewById(R.id.dialog_root);
        dialogContainer = view.findViewById(R.id.dialog_container);
        // A clickable container consumes taps inside the dialog body, so they never reach the
        // root's dismiss listener.
        dialogContainer.setClickable(true);
        titleView = (TextView)view.findViewById(R.id.dialog_title);
        contentView = (TextView)view.findViewById(R.id.dialog_content);
        leftButtonText = (TextView)view.findViewById(
            R.id.dialog_confirm_left_text);
        rightButtonText = (TextView)view.findViewById(
            R.id.dialog_confirm_right_text);
        contentView.setMovementMethod(new ScrollingMovementMethod());
        // Caps the message at 8 lines in landscape and 16 in portrait, and the scrolling movement
        // method lets longer text scroll. Any other orientation value keeps the TextView's default
        // limit.
        if (context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE) {
            contentView.setMaxLines(8);
        } else if (context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT) {
            contentView.setMaxLines(16);
        }
        DialogInterface.OnClickListener dismissListener = new DialogInterface
            .OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };
        // Both buttons start with a callback that only dismisses, so the dialog still closes if
        // the caller sets no listener.
        setLeftButtonListener(dismissListener);
        setRightButtonListener(dismissListener);
        setContentView(view);
        // This goes through the override, so dialogRoot must already be assigned here.
        setCanceledOnTouchOutside(false);
        dialogRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        // Setting the listener makes the root clickable, so outside taps are turned off after it.
        dialogRoot.setClickable(false);
    }

    public void setTitleText(String text)
    {
        // A null title falls back to the app name string.
        if (text != null) {
            titleView.setText(text);
        } else {
            titleView.setText(R.string.app_name);
        }
    }

    public void setLeftButtonText(String text)
    {
        // A null label leaves the current text unchanged.
        if (text != null) {
            leftButtonText.setText(text);
        }
    }

    public void setRightButtonText(String text)
    {
        if (text != null) {
            rightButtonText.setText(text);
        }
    }

    public void setLeftButtonListener(DialogInterface.OnClickListener listener)
    {
        if (listener != null) {
            // Each click reads the listener back from the tag and passes this dialog with which
            // set to 0. Both buttons pass 0, so a listener shared by both cannot tell them apart
            // by which. A null listener is ignored, keeping the previous one.
            leftButtonText.setTag(listener);
            leftButtonText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((DialogInterface.OnClickListener)leftButtonText.getTag())
                        .onClick(ConfirmDialog.this, 0);
                }
            });
        }
    }

    public void setRightButtonListener(DialogInterface.OnClickListener listener)
    {
        if (listener != null) {
            rightButtonText.setTag(listener);
            rightButtonText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((DialogInterface.OnClickListener)rightButtonText.getTag())
                        .onClick(ConfirmDialog.this, 0);
                }
            });
        }
    }

    public void setContentText(String content)
    {
        if (content != null) {
            contentView.setText(content);
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean flag)
    {
        super.setCanceledOnTouchOutside(flag);
        // Keeps the root's clickability in step with the flag, so its dismiss listener fires on
        // taps outside the container only when the flag is true.
        dialogRoot.setClickable(flag);
    }
}
