/*
 * Shows modal Material alert dialogs with one, two or three buttons, each press handed to the
 * matching method of a callback interface before the dialog closes. Each show overload builds a
 * new dialog from the given context, applies the shared dialog background drawable, marks it
 * non-cancelable and stores it in static fields. Because every call overwrites those fields, Close
 * only reaches the dialog from the most recent show call.
 */
package com.galdetor.uitl;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.galdetor.R;

public class ShowUtw {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private ShowUtw() {
    }
    /**
     * Replaced on every show call, so it holds only the builder of the latest dialog.
     */
    public static MaterialAlertDialogBuilder materialAlertDialogBuilder;

    // Dialog currently on screen, so Close() can dismiss it
    private static AlertDialog dialogShown;

    public static void show(Context context, String title, String Message, String Positive, UtwOnclickA utwOnclickA) {
        materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        // With setCancelable(false), back press and outside touches do not close the dialog; only
        // a button or Close does.
        dialogShown = materialAlertDialogBuilder.setTitle(title).setBackground(context.getDrawable(R.drawable.dialog)).setPositiveButton(Positive, (dialog, which) -> {
            // A non-null callback runs first and the dialog is then cancelled; a null callback
            // makes the button simply dismiss, giving a plain acknowledgement dialog.
            if (utwOnclickA != null) {
                utwOnclickA.click();
                dialog.cancel();
            } else {
                dialog.dismiss();
            }
        }).setCancelable(false).setMessage(Message).show();

    }

    /**
     * The positive button maps to clickA and the negative button to clickB.
     */
    public static void show(Context context, String title, String Message, String Positive, String Negative, UtwOnclickB utwOnclickB) {
        materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogShown = materialAlertDialogBuilder.setTitle(title).setBackground(context.getDrawable(R.drawable.dialog)).setPositiveButton(Positive, (dialog, which) -> {
            if (utwOnclickB != null) {
                utwOnclickB.clickA();
                dialog.cancel();
            } else {
                dialog.dismiss();
            }
        }).setNegativeButton(Negative, (dialog, which) -> {
            if (utwOnclickB != null) {
                utwOnclickB.clickB();
                dialog.cancel();
            } else {
                dialog.dismiss();
            }
        }).setCancelable(false).setMessage(Message).show();

    }

    /**
     * The positive, negative and neutral buttons map to clickA, clickB and clickC.
     */
    public static void show(Context context, String title, String Message, String Positive, String Negative, String Neutral, UtwOnclickC utwOnclickC) {
        materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogShown = materialAlertDialogBuilder.setTitle(title).setBackground(context.getDrawable(R.drawable.dialog)).setPositiveButton(Positive, (dialog, which) -> {
            if (utwOnclickC != null) {
                utwOnclickC.clickA();
                dialog.cancel();
            } else {
                dialog.dismiss();
            }
        }).setNegativeButton(Negative, (dialog, which) -> {
            if (utwOnclickC != null) {
                utwOnclickC.clickB();
                dialog.cancel();
            } else {
                dialog.dismiss();
            }
        }).setNeutralButton(Neutral, (dialog, which) -> {
            if (utwOnclickC != null) {
                utwOnclickC.clickC();
                dialog.cancel();
            } else {
                dialog.dismiss();
            }
        }).setCancelable(false).setMessage(Message).show();
    }

    /**
     * Does nothing if no dialog was ever shown or the latest one has already closed; dialogs from
     * earlier show calls are not tracked.
     */
    public static void Close() {
        if (dialogShown != null) {
            if (dialogShown.isShowing()) {
                dialogShown.dismiss();
            }
        }
    }

    /**
     * Callback for the one-button overload; click runs before the dialog closes.
     */
    public interface UtwOnclickA {
        void click();
    }

    public interface UtwOnclickB {
        void clickA();

        void clickB();
    }

    public interface UtwOnclickC {
        void clickA();

        void clickB();

        void clickC();
    }
}
