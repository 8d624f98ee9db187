/*
 * Shows a transparent, full-screen loading overlay that cannot be cancelled, with an animated
 * image in the middle. onCreateView inflates a fixed layout, onViewCreated starts the loading
 * animation on its image and keeps it in mAnimation, and both dismiss paths cancel and clear that
 * animation after the dialog closes. onStart reconfigures the window every time it runs: it turns
 * off dimming, makes the background transparent, stretches the window to match its parent, allows
 * cutouts on P and later, and sets fullscreen flags. Failures during dismissal are caught and
 * logged with the throwable's message, or an empty string if there is none.
 */
package com.taptap.sdk.compilance.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.taptap.sdk.compilance.R;
import com.taptap.sdk.compilance.extensions.SystemExtKt;
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt;
import com.taptap.sdk.kit.internal.extensions.UIExtKt;

public final class ComplianceLoadingDialog extends BaseDialogFragment {
    /**
     * Set in onViewCreated and cleared on dismissal, so it is null before the view exists and
     * after the dialog closes. Keeping it here lets either dismiss path cancel the running
     * animation.
     */
    private Animation mAnimation;

    @Override
    public final void onCreate(Bundle bundle) {
        Window window;
        super.onCreate(bundle);
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (view == null) {
            return;
        }
        ImageView imageView = view.findViewById(R.id.iv_toast_loading);
        // The loading container is made visible before the animation starts on the image inside
        // it.
        UIExtKt.visible(view.findViewById(R.id.fl_toast_loading));
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.compliance_anim_loading);
        this.mAnimation = animation;
        if (animation != null) {
            // A linear interpolator makes the animation run at a constant rate instead of easing
            // in and out.
            animation.setInterpolator(new LinearInterpolator());
        }
        imageView.setImageResource(R.drawable.compliance_loading);
        imageView.startAnimation(this.mAnimation);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With no inflater there is no content view, and the dialog shows only its window.
        return layoutInflater == null ? null : layoutInflater.inflate(R.layout.compliance_loading_dialog, viewGroup, false);
    }

    @Override
    public final void dismiss() {
        Throwable failure = null;
        try {
            super.dismiss();
            // The animation is cancelled only after super.dismiss returns. If dismissal throws,
            // mAnimation stays set and the error is logged instead.
            Animation animation = this.mAnimation;
            if (animation != null) {
                animation.cancel();
            }
            this.mAnimation = null;
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            // getMessage can be null, so an empty string is passed to the logger in that case.
            String message = failure.getMessage();
            if (message == null) {
                message = "";
            }
            TapComplianceLoggerKt.logError(message, failure);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            SystemExtKt.fixHoloThemeIssue(dialog);
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            // Turning off FLAG_DIM_BEHIND keeps the screen behind the overlay at full brightness.
            // Together with the transparent background, only the loading view shows.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        Window window1 = getDialog().getWindow();
        if (window1 != null) {
            window1.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Neither the back key nor an outside touch closes the overlay. Only dismiss or
        // dismissAllowingStateLoss remove it.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        Window window2 = getDialog().getWindow();
        WindowManager.LayoutParams attributes = window2 == null ? null : window2.getAttributes();
        if (attributes != null) {
            // The overlay fills the whole window in both dimensions.
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (attributes != null) {
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        Window window3 = getDialog().getWindow();
        window3.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window4 = getDialog().getWindow();
            View decorView = window4 == null ? null : window4.getDecorView();
            // On P and later the cutout mode is applied at once. The setAttributes call further
            // down applies the same attributes again on all versions, which carries the
            // MATCH_PARENT size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (attributes != null) {
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                if (window4 != null) {
                    window4.setAttributes(attributes);
                }
            }
            if (decorView != null) {
                // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN lays the content out under the status bar, and
                // the FLAG_FULLSCREEN set below hides the status bar itself.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        Window window4 = getDialog().getWindow();
        if (window4 != null) {
            window4.setAttributes(attributes);
        }
        Window window5 = getDialog().getWindow();
        if (window5 != null) {
            window5.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Does the same cleanup as dismiss, but through the state-loss variant.
     */
    @Override
    public final void dismissAllowingStateLoss() {
        Throwable failure = null;
        try {
            super.dismissAllowingStateLoss();
            Animation animation = this.mAnimation;
            if (animation != null) {
                animation.cancel();
            }
            this.mAnimation = null;
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            String message = failure.getMessage();
            if (message == null) {
                message = "";
            }
            TapComplianceLoggerKt.logError(message, failure);
        }
    }
}
