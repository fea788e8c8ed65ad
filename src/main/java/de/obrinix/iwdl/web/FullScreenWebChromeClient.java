/*
 * Lets page content in a WebView go full screen by swapping the activity's content view. It
 * switches between the layout with id relative_layout and a new black FrameLayout holding the view
 * the WebView supplies. onShowCustomView saves the view and callback and switches in the
 * container; onHideCustomView reverses this and reports back. A non-null customView marks full
 * screen as active.
 */
package de.obrinix.iwdl.web;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.obrinix.iwdl.R;

public class FullScreenWebChromeClient extends WebChromeClient {

    private Activity activity;

    private FrameLayout customViewContainer;
    private RelativeLayout relativeLayout;

    private View customView;
    private CustomViewCallback customViewCallback;

    FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    public FullScreenWebChromeClient(Activity activity) {

        this.activity = activity;
    }

    public FrameLayout getCustomViewContainer() {

        return this.customViewContainer;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        // A second request while a view is already shown is refused by reporting it hidden at
        // once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Looked up here while it is still attached, because the restore step needs it after
        // setContentView has replaced it.
        relativeLayout = activity.findViewById(R.id.relative_layout);

        customViewContainer = new FrameLayout(activity);
        customViewContainer.setLayoutParams(layoutParameters);

        view.setBackgroundResource(android.R.color.black);
        view.setLayoutParams(layoutParameters);

        customViewContainer.addView(view);

        customView = view;
        customViewCallback = callback;
        relativeLayout.setVisibility(View.GONE);
        customViewContainer.setVisibility(View.VISIBLE);

        activity.setContentView(customViewContainer);
    }

    @Override
    public void onHideCustomView() {

        if (customView != null) {

            customView.setVisibility(View.GONE);

            customViewContainer.removeView(customView);
            customView = null;

            customViewContainer.setVisibility(View.GONE);

            customViewCallback.onCustomViewHidden();

            relativeLayout.setVisibility(View.VISIBLE);

            activity.setContentView(relativeLayout);
        }
    }
}
