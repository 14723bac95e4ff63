/*
 * Supplies package signatures to the default EmojiCompat config by asking PackageManager with
 * GET_SIGNATURES. NameNotFoundException from an unknown package propagates to the caller.
 */
package app.emoji;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.emoji2.text.DefaultEmojiCompatConfig;

public final class SignatureFetcher extends DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper {

    @Override
    public final Signature[] getPackageSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return packageInfo.signatures;
    }

    public SignatureFetcher() {
        super(0);
    }
}
