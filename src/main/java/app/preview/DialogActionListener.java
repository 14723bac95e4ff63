package app.preview;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

import app.activation.ProductType;
import app.convert.FontHelper;

import com.zallevex.brotherprint.R;

import com.zallevex.brotherprint.ui.MainActivity;

/**
 * Buttons of the screen's alert dialogs, by kind. 0 (a print of more than ten sheets) and 6 (the
 * manual split kept as it is) only close the dialog. 1 and 7 to 10 are the Pro offers of the
 * duplex and free-quota dialogs: they open the purchase of ProductType.ALL_LIFETIME. 2 imports a
 * font file through the file picker, 3 deletes the imported user fonts. 4 and 5 answer "no
 * document": the document picker or the photo picker.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public DialogActionListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
            case 6:
                dialog.dismiss();
                return;
            case 2:
                activity.runGuarded(new ActivityAction(activity, 6));
                return;
            case 3: {
                // Imported fonts are the "user_" files of the fonts folder, user_fonts.json among them.
                File[] files = new File(activity.getFilesDir(), "fonts").listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().startsWith("user_")) {
                            file.delete();
                        }
                    }
                }
                synchronized (FontHelper.familyLock) {
                    FontHelper.familyToFile.values().removeIf(file -> String.valueOf(file).startsWith("user_"));
                }
                FontHelper.typefaceCache.keySet().removeIf(file -> String.valueOf(file).startsWith("user_"));
                FontHelper.clearSizedCache();
                Toast.makeText(activity, activity.getString(R.string.fonts_dialog_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            case 4:
                activity.runGuarded(new ActivityAction(activity, 4));
                return;
            case 5:
                activity.runGuarded(new ActivityAction(activity, 2));
                return;
            default:
                activity.billingManager.purchase(activity, ProductType.ALL_LIFETIME);
                return;
        }
    }
}
