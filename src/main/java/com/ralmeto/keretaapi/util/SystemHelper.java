/*
 * Small device helpers: a readable upper-case device name built from build info, a grayscale
 * toggle for an ImageView, and a plain-text clipboard copy that picks the clipboard API by
 * platform level.
 */
package com.ralmeto.keretaapi.util;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.widget.ImageView;

public class SystemHelper {

    public static String getDeviceName() {
        String deviceName;
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids a doubled brand when the model already starts with the manufacturer: "Acme"
            // with "Acme X1" gives "ACME X1" rather than "ACME ACME X1".
            deviceName = model.startsWith(manufacturer) ? model.toUpperCase() : (manufacturer + " " + model).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            deviceName = "";
        }
        return deviceName;
    }

    public static void setGrayscale(boolean grayMode, ImageView mImageView) {
        try {
            ColorMatrix matrix = new ColorMatrix();
            if (grayMode) {
                matrix.setSaturation(0); //0 means grayscale
            } else {
                // Saturation 1 is the identity matrix, which restores the original colors.
                matrix.setSaturation(1);
            }
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            mImageView.setColorFilter(cf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipboard (Context context, String text) {

        // Platforms before Honeycomb only offer the text clipboard API; later ones take a ClipData
        // with a fixed label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("text label", text);
            clipboard.setPrimaryClip(clip);
        }
    }
}
