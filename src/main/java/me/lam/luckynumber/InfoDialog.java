/*
 * Builds a single-button information dialog from an inflated layout, with setters for the title,
 * message, confirm label and confirm callback. The constructor runs setupView, which caches the
 * views, forces the confirm views visible, and installs a dismiss-only confirm callback and a root
 * tap handler that dismisses. The callback lives in the button's tag and is read on each click, so
 * setConfirmListener can replace it at any time.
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

public final class InfoDialog extends Dialog
{
    private Context context;
    private View dialogRoot;
    private View dialogContainer;
    private TextView titleView;
    private TextView contentView;
    private TextView confirmTextView;
    private View confirmButton;

    public InfoDialog(Context context)
    {
        super(context, R.style.SimpleDialog);
        this.context = context;
        setupView();
    }

    private void setupView()
    {
        View view = LayoutInflater.from(context).inflate(
            R.layout.layout_simple_dialog, null);
        dialogRoot = view.findViewById(R.id.dialog_root);
        dialogContainer = view.findViewById(R.id.dialog_container);
        // A clickable container consumes taps inside the dialog body, so only taps outside it
        // reach the root's dismiss listener.
        dialogContainer.setClickable(true);
        contentView = (TextView)view.findViewById(
            R.id.dialog_content);
        titleView = (TextView)view.findViewById(
            R.id.dialog_title);
        confirmButton = view.findViewById(R.id.dialog_confirm_button);
        confirmTextView = (TextView)view.findViewById(
            R.id.dialog_confirm_text);
        // Both confirm views are made visible here, whatever visibility the layout gives them.
        confirmTextView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        contentView.setMovementMethod(new ScrollingMovementMethod());
        // Caps the message at 8 lines in landscape and 16 in portrait, with scrolling for longer
        // text. Other orientation values keep the default limit.
        if (context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE) {
            contentView.setMaxLines(8);
        } else if (context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT) {
            contentView.setMaxLines(16);
        }
        // The default callback only dismisses, so the button closes the dialog even if no listener
        // is set.
        setConfirmListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        setContentView(view);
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
        if (text != null) {
            titleView.setText(text);
        } else {
            // A null title falls back to the app name string.
            titleView.setText(R.string.app_name);
        }
    }

    public void setConfirmText(String text)
    {
        if (text != null) {
            confirmTextView.setText(text);
        }
    }

    public void setConfirmListener(DialogInterface.OnClickListener listener)
    {
        if (listener != null) {
            // The handler reads the tag from the clicked view, which is confirmButton, so it
            // always calls the latest listener, passing this dialog and which 0. A null listener
            // is ignored.
            confirmButton.setTag(listener);
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((DialogInterface.OnClickListener)v.getTag())
                        .onClick(InfoDialog.this, 0);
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
        // Ties the root's clickability to the flag, so taps outside the container dismiss only
        // when it is true.
        dialogRoot.setClickable(flag);
    }
}
