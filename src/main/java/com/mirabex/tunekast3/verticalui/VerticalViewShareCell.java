package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.VerticalUiShareUiController;

/**
 * A block's share line: a message box and a send button; while the message goes out the cell
 * shows a loading indicator. Subclasses send the message to their network.
 */
public abstract class VerticalViewShareCell extends VerticalItemView {

    private EditText messageEdit;
    private View sendButton;
    private View loadingView;
    private boolean sharing = false;

    public VerticalViewShareCell(Context context) {
        super(context);
    }

    public VerticalViewShareCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewShareCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        messageEdit = (EditText) findViewById(R.id.vertical_view_share_text);
        sendButton = findViewById(R.id.vertical_view_share_send);
        loadingView = findViewById(R.id.vertical_view_share_loading);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a message of only spaces is never sent.
                String message = messageEdit.getText().toString().trim();
                // sharing stops a second send while one is under way, on top of showLoading
                // disabling the button.
                if (!TextUtils.isEmpty(message) && !sharing) {
                    // A new share controller is created for every send.
                    share(controller.getUiManager().createVerticalUiShareController(controller.getMainActivity()), message);
                }
            }
        });
    }

    /**
     * Sends the message through the share controller, which reports back through showLoading and
     * clearShare.
     */
    protected abstract void share(VerticalUiShareUiController shareController, String message);

    /**
     * Back pressed during a share: the cell stops waiting for it. True when a share was going on.
     */
    public boolean tryToCancel() {
        // Read before showLoading(false) resets it.
        boolean wasSharing = sharing;
        showLoading(false);
        return wasSharing;
    }

    public void showLoading(boolean loading) {
        // The sending and cancel checks rely on this flag, so a share must go through showLoading
        // to count as going on.
        sharing = loading;
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        sendButton.setEnabled(!loading);
        messageEdit.setEnabled(!loading);
    }

    /**
     * The message was shared: the box is emptied.
     */
    public void clearShare() {
        showLoading(false);
        // The box is emptied only here; tryToCancel leaves the typed text in place.
        messageEdit.setText("");
    }
}
