/*
 * Base class for the compliance dialogs. Subclasses supply a layout id, an arguments handler and a
 * view binder, and onCreateView calls them in that order. Window setup is spread across the
 * lifecycle: the title feature is removed in onCreateDialog, hardware acceleration is set before
 * inflation, and size, cutout mode and fullscreen flags are applied in onStart once the window
 * exists. show and dismissAllowingStateLoss catch any Throwable, log it and do not pass it on to
 * the caller.
 */
package com.taptap.sdk.compilance.widget.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.taptap.sdk.compilance.extensions.SystemExtKt;
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt;
import com.taptap.sdk.compilance.widget.ComplianceUIHelperKt;
import com.taptap.sdk.kit.internal.extensions.UIExtKt;

public abstract class AbsDialogFragment extends BaseDialogFragment {
    public abstract void initView(View view);

    public abstract void handleArgumentsData(Bundle bundle);

    public abstract int getLayoutResId();

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature has to run before the dialog's content is set, which is why it is
            // called here and not in onCreateView or onStart.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Window window;
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Missing arguments mean there is nothing to show, so the dialog dismisses itself and
        // returns no view. When arguments are present, handleArgumentsData always runs before the
        // layout is inflated and before initView.
        Bundle arguments = getArguments();
        boolean handled = false;
        if (arguments != null) {
            handleArgumentsData(arguments);
            handled = true;
        }
        if (!handled) {
            dismissAllowingStateLoss();
            return null;
        } else if (inflater == null) {
            return null;
        } else {
            // If inflation yields no view, initView is skipped so subclasses never receive null.
            View view = inflater.inflate(getLayoutResId(), container, false);
            if (view == null) {
                return null;
            }
            initView(view);
            return view;
        }
    }

    @Override
    public void onStart() {
        Window window;
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // On P and later the window may draw into short-edge display cutouts, and the
            // attributes are applied right away for that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // The size is the smaller of the toPx value of 335 or 320 and the screen's width or
            // height. For example, if toPx(335) gives 1005 and the screen is 720 wide, the width
            // becomes 720.
            attributes.width = Math.min(UIExtKt.toPx(335.0f), ComplianceUIHelperKt.getScreenWidth(getActivity()));
            attributes.height = Math.min(UIExtKt.toPx(320.0f), ComplianceUIHelperKt.getScreenHeight(getActivity()));
            // This second setAttributes call is what applies the new width and height on every
            // version.
            window.setAttributes(attributes);
            SystemExtKt.hideNavBar(window);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        Throwable failure = null;
        try {
            super.show(manager, tag);
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            TapComplianceLoggerKt.logError("", failure);
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        Throwable failure = null;
        try {
            super.dismissAllowingStateLoss();
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            TapComplianceLoggerKt.logError("dismissAllowingStateLoss with error", failure);
        }
    }
}
