/*
 * Applies a fetched status reply to an invite dialog that is still open. Only when the activity is
 * alive, the dialog is showing and the reply has "ok" true does anything happen. Then it hands the
 * reply to applyServerResponse, rebuilds the progress text from three cached preference counters
 * and refreshes the inviter view. In every other case it returns without changing the views or
 * showing a message. The counters are read after applyServerResponse, so anything that call stores
 * is what appears.
 */
package app.activation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StatusRefresher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LicenseManager licenseManager;
    public final Activity activity;
    /**
     * Checked with isShowing, so a dialog closed while the request ran is not updated.
     */
    public final AlertDialog dialog;
    /**
     * May be null. A null reply is ignored the same way as one whose "ok" is false.
     */
    public final JSONObject response;
    public final TextView statusView;
    public final TextView detailView;
    public final LinearLayout container;

    public StatusRefresher(LicenseManager licenseManager, Activity activity, AlertDialog dialog, JSONObject response, TextView statusView, TextView detailView, LinearLayout container, Continuation continuation) {
        super(2, continuation);
        this.licenseManager = licenseManager;
        this.activity = activity;
        this.dialog = dialog;
        this.response = response;
        this.statusView = statusView;
        this.detailView = detailView;
        this.container = container;
    }

    public StatusRefresher(LicenseManager licenseManager, Activity activity, AlertDialog dialog, JSONObject response, TextView statusView, TextView detailView, LinearLayout container) {
        this(licenseManager, activity, dialog, response, statusView, detailView, container, null);
    }

    /** Runs the body once, straight through, for the Kotlin callers that have no continuation. */
    public final Object invoke() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        StatusRefresher statusRefresher = (StatusRefresher) create(coroutineScope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        statusRefresher.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StatusRefresher(this.licenseManager, this.activity, this.dialog, this.response, this.statusView, this.detailView, this.container, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        List list = LicenseManager.serverUrls;
        // getClass() only null-checks the manager.
        this.licenseManager.getClass();
        if (LicenseManager.isActivityAlive(this.activity) && this.dialog.isShowing()) {
            JSONObject jSONObject = this.response;
            // A missing "ok" field counts as false.
            if (jSONObject != null && jSONObject.optBoolean("ok", false)) {
                LicenseManager.applyServerResponse(this.licenseManager, jSONObject, this.activity);
                LicenseManager licenseManager = this.licenseManager;
                SharedPreferences prefs = licenseManager.prefs;
                // Missing keys read as 0, so on a fresh install the call is buildInviteProgress(0,
                // 0, 0).
                String buildInviteProgress = LicenseManager.buildInviteProgress(prefs.getInt("cached_trial_ref_count_v1", 0), prefs.getInt("cached_paid_ref_count_v1", 0), prefs.getInt("cached_milestone_level_v1", 0));
                TextView textView = this.statusView;
                textView.setText(buildInviteProgress);
                // The detail view and container are refreshed last, after the summary text.
                LicenseManager.updateInviterView(this.licenseManager, this.detailView, this.container);
            }
        }
        return Unit.INSTANCE;
    }
}
