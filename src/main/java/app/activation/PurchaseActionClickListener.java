/*
 * Click handler that serves three flows from one class, chosen by mode and by which constructor
 * set it. Mode 0 shows a final pre-purchase confirmation for the selected product. Mode 1 binds an
 * inviter code typed into an EditText. Any other mode disables a share button and launches
 * ShareImageJob. The Object fields are cast per branch, so each mode works only with the argument
 * types its caller supplied.
 */
package app.activation;

import kotlinx.coroutines.CoroutineScope;
import com.zallevex.brotherprint.billing.PrintSettings;
import app.preview.ShareImageJob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class PurchaseActionClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Each branch casts these fields to the types its mode expects; passing other types makes the
     * click throw ClassCastException.
     */
    public final Object source;
    public final Context context;
    public final Object extra;
    public final Object manager;
    public final Object target;
    public final Object container;

    /**
     * Always builds mode 1, the invite-code flow.
     */
    public PurchaseActionClickListener(EditText source, Activity context, MaterialButton extra, LicenseManager manager, TextView target, LinearLayout container) {
        this.mode = 1;
        this.source = source;
        this.context = context;
        this.extra = extra;
        this.manager = manager;
        this.target = target;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        Activity activity;
        switch (mode) {
            case 0: {
                // Final confirmation before redirecting to the purchase page
                Ref.ObjectRef productRef = (Ref.ObjectRef) source;
                ProductType productType = (ProductType) productRef.element;
                // A missing key reads as 0, which counts as never printed and triggers the warning
                // below.
                int printedPages = ((SharedPreferences) ((PrintSettings) target).prefs).getInt("total_printed_pages_ever", 0);
                AlertDialog dialog = (AlertDialog) container;
                activity = (Activity) context;
                DialogTask dialogTask = new DialogTask(dialog, 0, activity);
                LicenseManager billingManager = (LicenseManager) manager;
                if (LicenseManager.isActivityAlive(activity)) {
                    // For example, 0 printed pages prepends the test-print warning, while 3 pages
                    // leaves the prefix empty.
                    String warning = printedPages <= 0 ? "❗【系统检测提醒】：您当前设备还未打印过任何测试页！强烈建议您先点击左下方『先去免费试打』，确认能连上打印机并正常出纸后再去闲鱼购买。\n\n" : "";
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle("🛡️ 购买前最后确认（防纠纷提醒）");
                    String planName = productType.getTitle();
                    builder.setMessage(warning + "您选择的套餐：【" + planName + " (" + productType.getPriceDisplay() + ")】\n绑定本机设备码：" + ((String) extra) + "（一卡一机 · 卸载重装自动恢复）\n\n请确认以下事项：\n1. ✅ 我已使用免费额度测试过打印（局域网每日免费3页 / 远程免费送10页），确认打印机连接正常且对打印效果满意；\n2. ✅ 我已知晓闲鱼卡密一经激活即与本机硬件码绑定，属于数字化虚拟商品，【发货后不支持退款】。\n\n🐟 点击下方按钮将【自动复制闲鱼口令并为您唤醒闲鱼 App】，请在宝贝页选择规格【" + planName + "】拍下即可 24 小时自动发货！");
                    // The positive choice hands the product to SwitchingClickListener mode 0. The
                    // neutral one runs a DialogTask built from the container dialog and the
                    // activity.
                    builder.setPositiveButton("已试用满意，跳转闲鱼购买", new SwitchingClickListener(billingManager, activity, productType, 0));
                    builder.setNeutralButton("先去免费试打", new CallbackClickListener(0, dialogTask));
                    // A null listener lets the negative button simply dismiss the confirmation.
                    builder.setNegativeButton("取消", null);
                    billingManager.showDialogSafely(activity, builder.create());
                }
                break;
            }
            case 1: {
                Editable text = ((EditText) source).getText();
                String raw;
                // Null text becomes an empty string and surrounding spaces are removed, so an
                // input of only blanks counts as empty.
                String trim = (text == null || (raw = text.toString()) == null) ? null : StringsKt.trim((CharSequence) raw).toString();
                if (trim == null) {
                    trim = "";
                }
                if (trim.length() == 0) {
                    activity = (Activity) context;
                    Toast.makeText(activity, "请输入好友的 10 位邀请码", 0).show();
                    break;
                } else {
                    MaterialButton materialButton = (MaterialButton) extra;
                    // Disabled before bindInviter runs so another tap cannot start a second bind;
                    // the button, label and container all go to ButtonStateListener.
                    materialButton.setEnabled(false);
                    LicenseManager billingManager = (LicenseManager) manager;
                    billingManager.bindInviter((Activity) context, trim, false, new ButtonStateListener(materialButton, billingManager, (TextView) target, (LinearLayout) container));
                    break;
                }
            }
            default: {
                MaterialButton materialButton = (MaterialButton) manager;
                // A click while the button is disabled does nothing; the button is disabled before
                // the job launches and is handed to ShareImageJob.
                if (materialButton.isEnabled()) {
                    materialButton.setEnabled(false);
                    String headerText = context.getString(2131624484);
                    Ref.ObjectRef nameRef = (Ref.ObjectRef) source;
                    // Names longer than 30 characters go through StringsKt.take with 30 and get "..."
                    // appended. Names of 30 characters or fewer are used as they are.
                    String captionText = context.getString(2131624482, ((String) nameRef.element).length() > 30 ? StringsKt.take((String) nameRef.element, 30).concat("...") : (String) nameRef.element);
                    String footerText = context.getString(2131624483);
                    // The job runs in the scope passed as extra and receives the dialog, the
                    // button, both Ref holders and the three prepared strings.
                    BuildersKt.launch((CoroutineScope) extra, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShareImageJob((Dialog) target, context, materialButton, (Ref.ObjectRef) container, nameRef, headerText, captionText, footerText, null));
                    break;
                }
                break;
            }
        }
    }

    /**
     * Used for mode 0 and the share mode; the meaning of each Object argument depends on mode.
     */
    public PurchaseActionClickListener(Object manager, Context context, Ref.ObjectRef source, Object extra, Object target, Object container, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.context = context;
        this.source = source;
        this.extra = extra;
        this.target = target;
        this.container = container;
    }
}
