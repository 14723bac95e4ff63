package com.zallevex.brotherprint.ui;

import app.settings.PrintSettings;

import app.activation.LicenseManager;
import app.activation.LicenseRestoreCoroutine;

import app.imaging.DocumentEnhancer;

import app.printer.PrintController;
import app.printer.PrinterDiscovery;
import app.printer.MediaSizeMode;
import app.printer.ScaleMode;
import app.convert.Document2;
import app.convert.DocxParser;
import app.convert.PdfRenderer2;
import ui.binding.ScreenViews;

import app.preview.CleanupMode;
import app.preview.ListenerRegistry;
import app.preview.DelayedCleanupTask;
import app.preview.LoadConverterMapTask;
import app.preview.MainActivityCallback;
import app.preview.TopPaddingInsetsListener;
import app.preview.ActivityAction;
import app.preview.ProgressSeekListener;
import app.preview.MainActivityClickListener;
import app.preview.MainActivityLongClickListener;
import app.preview.CheckedChangeHandler;
import app.preview.ActionClickListener2;
import app.preview.ActionClickListener3;
import app.preview.SearchTextWatcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.viewbinding.ViewBindings;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

/**
 * Single screen of the app: onCreate inflates the layout, collects its views into a ScreenViews
 * binding, wires one listener per control, restores the session's source and bin choices, starts
 * the license restore and launches two background tasks. The listener and task objects are all
 * constructed with this activity.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * Parsed once, when the class is initialized, and shared by all instances.
     */
    public static final int accentColor = Color.parseColor("#2563EB");
    /**
     * A static final field, assigned exactly once during class initialization.
     */
    public static final int MUTED_TEXT_COLOR;
    public LicenseManager billingManager;
    /**
     * Not assigned in onCreate. It stays null until set elsewhere.
     */
    public Job loadJob;
    public ScreenViews binding;
    public PrinterDiscovery deviceConnector;
    public DocxParser renderSettings;
    public PdfRenderer2 pdfRenderer;
    public Document2 document;
    public PrintController pageLoader;
    public PrintSettings printSettings;
    /**
     * Like loadJob, this stays null until something assigns it.
     */
    public Job prefetchJob;
    public boolean flagC;
    /**
     * The default applies on a first start. On recreation it is replaced by the value converted
     * from the saved name.
     */
    public ScaleMode paperSource = ScaleMode.AUTO;
    /**
     * Null unless restored from saved state. It is kept alongside paperSource under a separate
     * key.
     */
    public String rawMediaSource;
    /**
     * The default applies on a first start. On recreation it is replaced by the value converted
     * from the saved name.
     */
    public MediaSizeMode outputBin = MediaSizeMode.AUTO_DEFAULT;
    /**
     * Null unless restored from saved state. It is kept alongside outputBin.
     */
    public String rawOutputBin;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A recreated activity still returns its launching intent from getIntent(), so
        // handleIntent runs only when savedInstanceState is null. On recreation this false value
        // is what DelayedCleanupTask receives instead.
        boolean intentHandledDefault = false;
        // super.onCreate must run before any window or view work. Android also requires it to be
        // called, or the activity fails to start.
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent and without attaching, so nothing is shown until
        // setContentView below. Every lookup that follows searches this detached tree.
        View contentView = getLayoutInflater().inflate(2131427356, null, false);
        // Look up every view of the layout; the first missing one is reported by its resource name.
        int i = 2131230808;
        // Each lookup result is cast to the expected widget class. A view that exists with a
        // different class throws ClassCastException here instead of producing the missing-view
        // message.
        MaterialButton button3 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230808);
        if (button3 != null) {
            i = 2131230809;
            MaterialButton button2 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230809);
            if (button2 != null) {
                i = 2131230810;
                MaterialButton button1 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230810);
                if (button1 != null) {
                    i = 2131230811;
                    MaterialButton button0 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230811);
                    if (button0 != null) {
                        i = 2131230812;
                        MaterialButton button31 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230812);
                        if (button31 != null) {
                            i = 2131230813;
                            MaterialButton button29 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230813);
                            if (button29 != null) {
                                i = 2131230814;
                                MaterialButton button30 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230814);
                                if (button30 != null) {
                                    i = 2131230815;
                                    MaterialButton button36 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230815);
                                    if (button36 != null) {
                                        i = 2131230816;
                                        MaterialButton button37 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230816);
                                        if (button37 != null) {
                                            i = 2131230817;
                                            MaterialButton button38 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230817);
                                            if (button38 != null) {
                                                i = 2131230818;
                                                MaterialButton button34 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230818);
                                                if (button34 != null) {
                                                    i = 2131230819;
                                                    MaterialButton button35 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230819);
                                                    if (button35 != null) {
                                                        i = 2131230820;
                                                        MaterialButton button62 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230820);
                                                        if (button62 != null) {
                                                            i = 2131230821;
                                                            MaterialButton button63 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230821);
                                                            if (button63 != null) {
                                                                i = 2131230822;
                                                                MaterialButton button46 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230822);
                                                                if (button46 != null) {
                                                                    i = 2131230823;
                                                                    MaterialButton button47 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230823);
                                                                    if (button47 != null) {
                                                                        i = 2131230824;
                                                                        MaterialButton button39 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230824);
                                                                        if (button39 != null) {
                                                                            i = 2131230825;
                                                                            MaterialButton button42 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230825);
                                                                            if (button42 != null) {
                                                                                i = 2131230826;
                                                                                MaterialButton button43 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230826);
                                                                                if (button43 != null) {
                                                                                    i = 2131230827;
                                                                                    MaterialButton button91 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230827);
                                                                                    if (button91 != null) {
                                                                                        i = 2131230828;
                                                                                        MaterialButton button7 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230828);
                                                                                        if (button7 != null) {
                                                                                        i = 2131230829;
                                                                                        MaterialButton button9 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230829);
                                                                                        if (button9 != null) {
                                                                                        i = 2131230830;
                                                                                        MaterialButton button8 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230830);
                                                                                        if (button8 != null) {
                                                                                        i = 2131230831;
                                                                                        MaterialButton button10 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230831);
                                                                                        if (button10 != null) {
                                                                                        i = 2131230832;
                                                                                        MaterialButton button11 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230832);
                                                                                        if (button11 != null) {
                                                                                        i = 2131230833;
                                                                                        MaterialButton button32 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230833);
                                                                                        if (button32 != null) {
                                                                                        i = 2131230834;
                                                                                        MaterialButton button33 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230834);
                                                                                        if (button33 != null) {
                                                                                        i = 2131230835;
                                                                                        MaterialButton button40 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230835);
                                                                                        if (button40 != null) {
                                                                                        i = 2131230836;
                                                                                        MaterialButton button44 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230836);
                                                                                        if (button44 != null) {
                                                                                        i = 2131230837;
                                                                                        MaterialButton button48 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230837);
                                                                                        if (button48 != null) {
                                                                                        i = 2131230838;
                                                                                        MaterialButton button49 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230838);
                                                                                        if (button49 != null) {
                                                                                        i = 2131230839;
                                                                                        MaterialButton button50 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230839);
                                                                                        if (button50 != null) {
                                                                                        i = 2131230840;
                                                                                        MaterialButton button51 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230840);
                                                                                        if (button51 != null) {
                                                                                        i = 2131230841;
                                                                                        MaterialButton button52 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230841);
                                                                                        if (button52 != null) {
                                                                                        i = 2131230842;
                                                                                        MaterialButton button53 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230842);
                                                                                        if (button53 != null) {
                                                                                        i = 2131230843;
                                                                                        MaterialButton button54 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230843);
                                                                                        if (button54 != null) {
                                                                                        i = 2131230844;
                                                                                        MaterialButton button68 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230844);
                                                                                        if (button68 != null) {
                                                                                        i = 2131230845;
                                                                                        MaterialButton button69 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230845);
                                                                                        if (button69 != null) {
                                                                                        i = 2131230846;
                                                                                        MaterialButton button70 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230846);
                                                                                        if (button70 != null) {
                                                                                        i = 2131230847;
                                                                                        MaterialButton button71 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230847);
                                                                                        if (button71 != null) {
                                                                                        i = 2131230848;
                                                                                        MaterialButton button72 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230848);
                                                                                        if (button72 != null) {
                                                                                        i = 2131230849;
                                                                                        MaterialButton button13 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230849);
                                                                                        if (button13 != null) {
                                                                                        i = 2131230850;
                                                                                        MaterialButton button45 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230850);
                                                                                        if (button45 != null) {
                                                                                        i = 2131230851;
                                                                                        MaterialButton button41 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230851);
                                                                                        if (button41 != null) {
                                                                                        i = 2131230852;
                                                                                        MaterialButton button55 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230852);
                                                                                        if (button55 != null) {
                                                                                        i = 2131230853;
                                                                                        MaterialButton button56 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230853);
                                                                                        if (button56 != null) {
                                                                                        i = 2131230854;
                                                                                        MaterialButton button66 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230854);
                                                                                        if (button66 != null) {
                                                                                        i = 2131230855;
                                                                                        MaterialButton button12 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230855);
                                                                                        if (button12 != null) {
                                                                                        i = 2131230856;
                                                                                        MaterialButton button14 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230856);
                                                                                        if (button14 != null) {
                                                                                        i = 2131230857;
                                                                                        MaterialButton button15 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230857);
                                                                                        if (button15 != null) {
                                                                                        i = 2131230858;
                                                                                        MaterialButton button16 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230858);
                                                                                        if (button16 != null) {
                                                                                        i = 2131230859;
                                                                                        MaterialButton button17 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230859);
                                                                                        if (button17 != null) {
                                                                                        i = 2131230860;
                                                                                        MaterialButton button18 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230860);
                                                                                        if (button18 != null) {
                                                                                        i = 2131230861;
                                                                                        MaterialButton button19 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230861);
                                                                                        if (button19 != null) {
                                                                                        i = 2131230862;
                                                                                        MaterialButton button64 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230862);
                                                                                        if (button64 != null) {
                                                                                        i = 2131230863;
                                                                                        MaterialButton button65 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230863);
                                                                                        if (button65 != null) {
                                                                                        i = 2131230864;
                                                                                        MaterialButton button20 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230864);
                                                                                        if (button20 != null) {
                                                                                        i = 2131230865;
                                                                                        MaterialButton button5 = (MaterialButton) ViewBindings.findChildViewById(contentView, 2131230865);
                                                                                        if (button5 != null) {
                                                                                        i = 2131230868;
                                                                                        CheckBox optionCheckBox = (CheckBox) ViewBindings.findChildViewById(contentView, 2131230868);
                                                                                        if (optionCheckBox != null) {
                                                                                        i = 2131230936;
                                                                                        EditText inputField = (EditText) ViewBindings.findChildViewById(contentView, 2131230936);
                                                                                        if (inputField != null) {
                                                                                        i = 2131230937;
                                                                                        EditText secondInputField = (EditText) ViewBindings.findChildViewById(contentView, 2131230937);
                                                                                        if (secondInputField != null) {
                                                                                        i = 2131230982;
                                                                                        ImageView imagePreview = (ImageView) ViewBindings.findChildViewById(contentView, 2131230982);
                                                                                        if (imagePreview != null) {
                                                                                        i = 2131230987;
                                                                                        LinearLayout layout0 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230987);
                                                                                        if (layout0 != null) {
                                                                                        i = 2131230988;
                                                                                        LinearLayout layout7 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230988);
                                                                                        if (layout7 != null) {
                                                                                        i = 2131230989;
                                                                                        // This view must exist or creation fails, but it is
                                                                                        // not kept in the binding. Its lookup only enforces
                                                                                        // its presence.
                                                                                        if ((LinearLayout) ViewBindings.findChildViewById(contentView, 2131230989) != null) {
                                                                                        i = 2131230990;
                                                                                        LinearLayout layout3 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230990);
                                                                                        if (layout3 != null) {
                                                                                        i = 2131230991;
                                                                                        // As above, this lookup makes the view required
                                                                                        // without storing it.
                                                                                        if ((LinearLayout) ViewBindings.findChildViewById(contentView, 2131230991) != null) {
                                                                                        i = 2131230992;
                                                                                        LinearLayout layout8 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230992);
                                                                                        if (layout8 != null) {
                                                                                        i = 2131230993;
                                                                                        LinearLayout layout9 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131230993);
                                                                                        if (layout9 != null) {
                                                                                        i = 2131231003;
                                                                                        LinearLayout layout12 = (LinearLayout) ViewBindings.findChildViewById(contentView, 2131231003);
                                                                                        if (layout12 != null) {
                                                                                        i = 2131231109;
                                                                                        ZoomablePreviewView previewView = (ZoomablePreviewView) ViewBindings.findChildViewById(contentView, 2131231109);
                                                                                        if (previewView != null) {
                                                                                        i = 2131231110;
                                                                                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(contentView, 2131231110);
                                                                                        if (progressBar != null) {
                                                                                        i = 2131231144;
                                                                                        SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(contentView, 2131231144);
                                                                                        if (seekBar != null) {
                                                                                        i = 2131231180;
                                                                                        SwitchMaterial switchMaterial2 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231180);
                                                                                        if (switchMaterial2 != null) {
                                                                                        i = 2131231181;
                                                                                        SwitchMaterial switchMaterial3 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231181);
                                                                                        if (switchMaterial3 != null) {
                                                                                        i = 2131231182;
                                                                                        SwitchMaterial switchMaterial0 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231182);
                                                                                        if (switchMaterial0 != null) {
                                                                                        i = 2131231183;
                                                                                        SwitchMaterial switchMaterial1 = (SwitchMaterial) ViewBindings.findChildViewById(contentView, 2131231183);
                                                                                        if (switchMaterial1 != null) {
                                                                                        i = 2131231233;
                                                                                        // The result is only null-checked. This TextView is
                                                                                        // required by the layout but has no field in
                                                                                        // ScreenViews.
                                                                                        if ((TextView) ViewBindings.findChildViewById(contentView, 2131231233) != null) {
                                                                                        i = 2131231234;
                                                                                        TextView label2 = (TextView) ViewBindings.findChildViewById(contentView, 2131231234);
                                                                                        if (label2 != null) {
                                                                                        i = 2131231235;
                                                                                        TextView label1 = (TextView) ViewBindings.findChildViewById(contentView, 2131231235);
                                                                                        if (label1 != null) {
                                                                                        i = 2131231236;
                                                                                        TextView label3 = (TextView) ViewBindings.findChildViewById(contentView, 2131231236);
                                                                                        if (label3 != null) {
                                                                                        i = 2131231237;
                                                                                        TextView label5 = (TextView) ViewBindings.findChildViewById(contentView, 2131231237);
                                                                                        if (label5 != null) {
                                                                                        i = 2131231238;
                                                                                        TextView label6 = (TextView) ViewBindings.findChildViewById(contentView, 2131231238);
                                                                                        if (label6 != null) {
                                                                                        i = 2131231239;
                                                                                        TextView label4 = (TextView) ViewBindings.findChildViewById(contentView, 2131231239);
                                                                                        if (label4 != null) {
                                                                                        i = 2131231240;
                                                                                        TextView label7 = (TextView) ViewBindings.findChildViewById(contentView, 2131231240);
                                                                                        if (label7 != null) {
                                                                                        i = 2131231241;
                                                                                        TextView dup = (TextView) ViewBindings.findChildViewById(contentView, 2131231241);
                                                                                        if (dup != null) {
                                                                                        i = 2131231242;
                                                                                        TextView label8 = (TextView) ViewBindings.findChildViewById(contentView, 2131231242);
                                                                                        if (label8 != null) {
                                                                                        i = 2131231243;
                                                                                        TextView label9 = (TextView) ViewBindings.findChildViewById(contentView, 2131231243);
                                                                                        if (label9 != null) {
                                                                                        i = 2131231244;
                                                                                        TextView label10 = (TextView) ViewBindings.findChildViewById(contentView, 2131231244);
                                                                                        if (label10 != null) {
                                                                                        // The root of the inflated layout must be a
                                                                                        // ScrollView. Any other root type fails here with
                                                                                        // ClassCastException, after all the lookups have
                                                                                        // already passed.
                                                                                        ScrollView scrollView = (ScrollView) contentView;
                                                                                        // The ScreenViews arguments are positional, and many
                                                                                        // of them share a type (MaterialButton, TextView,
                                                                                        // LinearLayout, SwitchMaterial). Swapping two of
                                                                                        // them still compiles but binds the wrong view to a
                                                                                        // field. The order follows the constructor's
                                                                                        // parameters, not the order of the lookups or the
                                                                                        // numbers in the variable names.
                                                                                        this.binding = new ScreenViews(scrollView, button3, button2, button1, button0, button31, button29, button30, button36, button37, button38, button34, button35, button62, button63, button46, button47, button39, button42, button43, button91, button7, button9, button8, button10, button11, button32, button33, button40, button44, button48, button49, button50, button51, button52, button53, button54, button68, button69, button70, button71, button72, button13, button45, button41, button55, button56, button66, button12, button14, button15, button16, button17, button18, button19, button64, button65, button20, button5, optionCheckBox, inputField, secondInputField, imagePreview, layout0, layout7, layout3, layout8, layout9, layout12, previewView, progressBar, seekBar, switchMaterial2, switchMaterial3, switchMaterial0, switchMaterial1, label2, label1, label3, label5, label6, label4, label7, dup, label8, label9, label10);
                                                                                        // The root ScrollView becomes the content view
                                                                                        // before the window and padding changes below, which
                                                                                        // act on this same root.
                                                                                        setContentView(binding.scrollView);
                                                                                        // density converts dp to px, and each cast below
                                                                                        // truncates toward zero. For example, at density
                                                                                        // 2.75, 10 dp gives (int) 27.5 = 27 px, and 14 dp
                                                                                        // gives (int) 38.5 = 38 px.
                                                                                        float density = getResources().getDisplayMetrics().density;
                                                                                        // The status bar color is set before the insets
                                                                                        // controller is chosen. The controller is applied to
                                                                                        // the same window.
                                                                                        getWindow().setStatusBarColor(Color.parseColor("#F3F5F9"));
                                                                                        Window window = getWindow();
                                                                                        View decorView = getWindow().getDecorView();
                                                                                        SoftwareKeyboardControllerCompat keyboardController = new SoftwareKeyboardControllerCompat(decorView);
                                                                                        int sdkVersion = Build.VERSION.SDK_INT;
                                                                                        WindowInsetsControllerCompat insetsController;
                                                                                        // getInsetsController exists only from API 30. On
                                                                                        // older devices that call would fail with
                                                                                        // NoSuchMethodError, so they take one of the other
                                                                                        // two constructions below.
                                                                                        if (sdkVersion >= 30) {
                                                                                            WindowInsetsController platformInsetsController = window.getInsetsController();
                                                                                            WindowInsetsControllerCompat controller30 = WindowCompat.getInsetsController(window, decorView);
                                                                                            insetsController = controller30;
                                                                                            // The window is stored on the API 30+ object after
                                                                                            // construction. The older variants receive it
                                                                                            // through their constructors instead.
                                                                                        } else {
                                                                                            // API 26 to 29 and API below 26 get different
                                                                                            // implementations. Both receive the same window and
                                                                                            // the object built from the decor view.
                                                                                            insetsController = sdkVersion >= 26 ? WindowCompat.getInsetsController(window, decorView)
                                                                                                    : WindowCompat.getInsetsController(window, decorView);
                                                                                        }
                                                                                        // This call runs once, whichever branch produced
                                                                                        // insetsController.
                                                                                        insetsController.setAppearanceLightStatusBars(true);
                                                                                        GradientDrawable drawable = new GradientDrawable();
                                                                                        drawable.setColor(Color.parseColor("#ECFDF5"));
                                                                                        // tenDp is reused as the top padding of layout12
                                                                                        // further down, so changing it moves both that
                                                                                        // corner radius and that padding.
                                                                                        int tenDp = (int) (10 * density);
                                                                                        drawable.setCornerRadius(tenDp);
                                                                                        // At a density below 1.0 this cast gives 0 px (for
                                                                                        // example 0.75 → 0), so the strokes set with oneDp
                                                                                        // below have zero width there.
                                                                                        int oneDp = (int) (1 * density);
                                                                                        drawable.setStroke(oneDp, Color.parseColor("#A7F3D0"));
                                                                                        // This card background, with its 10 dp corners and 1
                                                                                        // dp border, goes only on layout8.
                                                                                        binding.layout8.setBackground(drawable);
                                                                                        GradientDrawable drawable1 = new GradientDrawable();
                                                                                        drawable1.setColor(Color.parseColor("#F8FAFC"));
                                                                                        // The radius is truncated to whole pixels before
                                                                                        // being passed as a float. At density 1.5, 9 dp
                                                                                        // gives (int) 13.5 = 13.
                                                                                        drawable1.setCornerRadius((int) (9 * density));
                                                                                        drawable1.setStroke(oneDp, Color.parseColor("#CBD5E1"));
                                                                                        binding.secondInputField.setBackground(drawable1);
                                                                                        GradientDrawable drawable2 = new GradientDrawable();
                                                                                        drawable2.setColor(Color.parseColor("#EFF6FF"));
                                                                                        drawable2.setCornerRadius((int) (6 * density));
                                                                                        // label6's background has no stroke, only a fill and
                                                                                        // 6 dp corners.
                                                                                        binding.label6.setBackground(drawable2);
                                                                                        // getIdentifier returns 0 when the platform has no
                                                                                        // dimension by that name. The > 0 check then takes
                                                                                        // the fallback.
                                                                                        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                                                                                        int statusBarHeight;
                                                                                        if (statusBarId > 0) {
                                                                                            statusBarHeight = getResources().getDimensionPixelSize(statusBarId);
                                                                                        } else {
                                                                                            // The fallback is 32 dp. For example, at density 3.0
                                                                                            // that is 96 px of top padding.
                                                                                            statusBarHeight = (int) (32 * density);
                                                                                        }
                                                                                        // This replaces all four paddings of the root, so
                                                                                        // any left, right or bottom padding from the layout
                                                                                        // becomes 0. The top matches the status bar height
                                                                                        // chosen above.
                                                                                        binding.scrollView.setPadding(0, statusBarHeight, 0, 0);
                                                                                        int fourteenDp = (int) (14 * density);
                                                                                        // For example, at density 2.0 layout12 gets 28 px
                                                                                        // left and right, 20 px top and 40 px bottom.
                                                                                        binding.layout12.setPadding(fourteenDp, tenDp, fourteenDp, (int) (20 * density));
                                                                                        // The insets listener is built with the same height
                                                                                        // used for the initial padding, so the padding
                                                                                        // before and after inset dispatch starts from one
                                                                                        // value.
                                                                                        TopPaddingInsetsListener topPaddingInsetsListener = new TopPaddingInsetsListener(statusBarHeight);
                                                                                        // ViewCompat's static view map was read here only to initialise the class.
                                                                                        // The listener is attached to the root ScrollView,
                                                                                        // the same view whose top padding was set above.
                                                                                        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView, topPaddingInsetsListener);
                                                                                        setUpCrashDiagnostics();
                                                                                        Context applicationContext = getApplicationContext();
                                                                                        DocumentEnhancer documentEnhancer = DocumentEnhancer.INSTANCE;
                                                                                        Intrinsics.checkNotNull(applicationContext);
                                                                                        DocumentEnhancer.initialize(applicationContext);
                                                                                        // These components receive the application context,
                                                                                        // not the activity. Through that argument they do
                                                                                        // not keep this activity alive after it is
                                                                                        // destroyed.
                                                                                        this.renderSettings = new DocxParser(applicationContext);
                                                                                        this.pdfRenderer = new PdfRenderer2(applicationContext);
                                                                                        Object printControllerLock = PrintController.LOCK;
                                                                                        // PrintController is given pdfRenderer, so
                                                                                        // PdfRenderer2 must be constructed first. Moving
                                                                                        // this line above the previous one would pass null.
                                                                                        this.pageLoader = new PrintController(pdfRenderer);
                                                                                        this.deviceConnector = new PrinterDiscovery(applicationContext);
                                                                                        // The second constructor argument is passed as
                                                                                        // given. Its meaning is defined by PrintSettings.
                                                                                        this.printSettings = new PrintSettings(applicationContext, 8);
                                                                                        Object licenseManagerLock = LicenseManager.LOCK;
                                                                                        MainActivityCallback licenseCallback = new MainActivityCallback(this, 8);
                                                                                        // The license manager gets a callback built with
                                                                                        // this activity. It must exist before the license
                                                                                        // check further down reads billingManager.
                                                                                        this.billingManager = new LicenseManager(applicationContext, licenseCallback);
                                                                                        // Interactive zoom is off, so taps and swipes on the
                                                                                        // preview go to the three handlers below.
                                                                                        binding.previewView.setInteractiveZoomEnabled(false);
                                                                                        // Each listener receives this activity and an
                                                                                        // integer. Within each listener class, every integer
                                                                                        // appears once in this method. ActionClickListener2
                                                                                        // uses 0 to 29 once each, MainActivityClickListener
                                                                                        // uses 1 to 29, MainActivityLongClickListener and
                                                                                        // CheckedChangeHandler use 0 to 4,
                                                                                        // ActionClickListener3 uses 0 and 1, and
                                                                                        // ActivityAction uses 10 to 12.
                                                                                        binding.previewView.setOnTapWhenNotZoomable(new ActivityAction(this, 10));
                                                                                        binding.previewView.setOnSwipePrevPage(new ActivityAction(this, 11));
                                                                                        binding.previewView.setOnSwipeNextPage(new ActivityAction(this, 12));
                                                                                        // Image-preview taps use the same
                                                                                        // MainActivityClickListener class as the buttons,
                                                                                        // with code 1.
                                                                                        binding.imagePreview.setOnClickListener(new MainActivityClickListener(this, 1));
                                                                                        binding.label1.setOnClickListener(new MainActivityClickListener(this, 11));
                                                                                        binding.button1.setOnClickListener(new MainActivityClickListener(this, 18));
                                                                                        binding.button0.setOnClickListener(new MainActivityClickListener(this, 28));
                                                                                        binding.button55.setOnClickListener(new ActionClickListener2(this, 9));
                                                                                        binding.button70.setOnClickListener(new ActionClickListener2(this, 20));
                                                                                        binding.button71.setOnClickListener(new ActionClickListener2(this, 27));
                                                                                        binding.button69.setOnClickListener(new ActionClickListener2(this, 29));
                                                                                        binding.button15.setOnClickListener(new ActionClickListener3(this, 0));
                                                                                        binding.button63.setOnClickListener(new ActionClickListener3(this, 1));
                                                                                        binding.label5.setOnClickListener(new MainActivityClickListener(this, 2));
                                                                                        binding.button16.setOnClickListener(new MainActivityClickListener(this, 3));
                                                                                        // button16, button13, button41, button72 and
                                                                                        // button45 each get both a click and a long-click
                                                                                        // listener. The long-click integers 0 to 4 are
                                                                                        // separate from the click integers.
                                                                                        binding.button16.setOnLongClickListener(new MainActivityLongClickListener(this, 0));
                                                                                        binding.button39.setOnClickListener(new MainActivityClickListener(this, 4));
                                                                                        binding.button49.setOnClickListener(new MainActivityClickListener(this, 5));
                                                                                        binding.button48.setOnClickListener(new MainActivityClickListener(this, 6));
                                                                                        binding.button3.setOnClickListener(new MainActivityClickListener(this, 7));
                                                                                        binding.button44.setOnClickListener(new MainActivityClickListener(this, 8));
                                                                                        binding.button47.setOnClickListener(new MainActivityClickListener(this, 9));
                                                                                        binding.button13.setOnClickListener(new MainActivityClickListener(this, 10));
                                                                                        binding.button13.setOnLongClickListener(new MainActivityLongClickListener(this, 1));
                                                                                        binding.button41.setOnClickListener(new MainActivityClickListener(this, 12));
                                                                                        binding.button41.setOnLongClickListener(new MainActivityLongClickListener(this, 2));
                                                                                        binding.button72.setOnClickListener(new MainActivityClickListener(this, 13));
                                                                                        binding.button72.setOnLongClickListener(new MainActivityLongClickListener(this, 3));
                                                                                        binding.button45.setOnClickListener(new MainActivityClickListener(this, 14));
                                                                                        binding.button45.setOnLongClickListener(new MainActivityLongClickListener(this, 4));
                                                                                        binding.button51.setOnClickListener(new MainActivityClickListener(this, 15));
                                                                                        binding.button52.setOnClickListener(new MainActivityClickListener(this, 16));
                                                                                        binding.button68.setOnClickListener(new MainActivityClickListener(this, 17));
                                                                                        binding.button54.setOnClickListener(new MainActivityClickListener(this, 19));
                                                                                        binding.button53.setOnClickListener(new MainActivityClickListener(this, 20));
                                                                                        // The check box shares the CheckedChangeHandler
                                                                                        // class with the four switches below. It uses 0 and
                                                                                        // the switches use 1 to 4.
                                                                                        binding.optionCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
                                                                                        // Only inputField gets a text watcher.
                                                                                        // secondInputField is only styled above and has no
                                                                                        // listener here.
                                                                                        binding.inputField.addTextChangedListener(new SearchTextWatcher(this, 0));
                                                                                        binding.button31.setOnClickListener(new MainActivityClickListener(this, 21));
                                                                                        binding.button29.setOnClickListener(new MainActivityClickListener(this, 22));
                                                                                        binding.button34.setOnClickListener(new MainActivityClickListener(this, 23));
                                                                                        binding.button30.setOnClickListener(new MainActivityClickListener(this, 24));
                                                                                        binding.button36.setOnClickListener(new MainActivityClickListener(this, 25));
                                                                                        binding.button37.setOnClickListener(new MainActivityClickListener(this, 26));
                                                                                        binding.button38.setOnClickListener(new MainActivityClickListener(this, 27));
                                                                                        binding.button62.setOnClickListener(new MainActivityClickListener(this, 29));
                                                                                        // The ActionClickListener2 codes are assigned out of
                                                                                        // numeric order across the buttons. Look up the code
                                                                                        // here, not by position, when tracing a button's
                                                                                        // action.
                                                                                        binding.button35.setOnClickListener(new ActionClickListener2(this, 0));
                                                                                        binding.button64.setOnClickListener(new ActionClickListener2(this, 1));
                                                                                        binding.button65.setOnClickListener(new ActionClickListener2(this, 2));
                                                                                        binding.button20.setOnClickListener(new ActionClickListener2(this, 3));
                                                                                        binding.button42.setOnClickListener(new ActionClickListener2(this, 4));
                                                                                        binding.button43.setOnClickListener(new ActionClickListener2(this, 5));
                                                                                        binding.button91.setOnClickListener(new ActionClickListener2(this, 6));
                                                                                        binding.button10.setOnClickListener(new ActionClickListener2(this, 7));
                                                                                        binding.button9.setOnClickListener(new ActionClickListener2(this, 8));
                                                                                        binding.button40.setOnClickListener(new ActionClickListener2(this, 10));
                                                                                        binding.button32.setOnClickListener(new ActionClickListener2(this, 11));
                                                                                        binding.button8.setOnClickListener(new ActionClickListener2(this, 12));
                                                                                        binding.button7.setOnClickListener(new ActionClickListener2(this, 13));
                                                                                        binding.button11.setOnClickListener(new ActionClickListener2(this, 14));
                                                                                        binding.button33.setOnClickListener(new ActionClickListener2(this, 15));
                                                                                        binding.button18.setOnClickListener(new ActionClickListener2(this, 16));
                                                                                        binding.button56.setOnClickListener(new ActionClickListener2(this, 17));
                                                                                        binding.button12.setOnClickListener(new ActionClickListener2(this, 18));
                                                                                        binding.button66.setOnClickListener(new ActionClickListener2(this, 19));
                                                                                        binding.button14.setOnClickListener(new ActionClickListener2(this, 21));
                                                                                        binding.button17.setOnClickListener(new ActionClickListener2(this, 22));
                                                                                        binding.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                                                                                        // The switches are wired in the order 3, 1, 0, 2 by
                                                                                        // binding name. Their handler integers run 1 to 4 in
                                                                                        // that same order.
                                                                                        binding.switchMaterial3.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
                                                                                        binding.switchMaterial1.setOnCheckedChangeListener(new CheckedChangeHandler(this, 2));
                                                                                        binding.switchMaterial0.setOnCheckedChangeListener(new CheckedChangeHandler(this, 3));
                                                                                        binding.switchMaterial2.setOnCheckedChangeListener(new CheckedChangeHandler(this, 4));
                                                                                        binding.button50.setOnClickListener(new ActionClickListener2(this, 23));
                                                                                        binding.button46.setOnClickListener(new ActionClickListener2(this, 24));
                                                                                        binding.button2.setOnClickListener(new ActionClickListener2(this, 25));
                                                                                        binding.button19.setOnClickListener(new ActionClickListener2(this, 26));
                                                                                        binding.button5.setOnClickListener(new ActionClickListener2(this, 28));
                                                                                        // Registered after every view listener above has
                                                                                        // been set.
                                                                                        getOnBackPressedDispatcher().addCallback(this, new ListenerRegistry(this));
                                                                                        // Restore the session's paper source and output bin.
                                                                                        if (savedInstanceState != null) {
                                                                                            // getString returns null for a missing key, and that
                                                                                            // null is what the conversion receives. These keys
                                                                                            // must match the ones under which the state was
                                                                                            // saved.
                                                                                            String paperSourceName = savedInstanceState.getString("state_session_paper_source");
                                                                                            this.paperSource = ScaleMode.fromName(paperSourceName);
                                                                                            // The raw strings are restored as stored, without
                                                                                            // conversion. Each travels next to its enum value
                                                                                            // under its own key.
                                                                                            this.rawMediaSource = savedInstanceState.getString("state_session_raw_media_source");
                                                                                            String outputBinName = savedInstanceState.getString("state_session_output_bin");
                                                                                            this.outputBin = MediaSizeMode.fromName(outputBinName);
                                                                                            this.rawOutputBin = savedInstanceState.getString("state_session_raw_output_bin");
                                                                                        }
                                                                                        // The update calls run after the saved-state
                                                                                        // restore. Any of them that read paperSource or
                                                                                        // outputBin therefore see the restored values rather
                                                                                        // than the defaults.
                                                                                        updatePageFilterButtons();
                                                                                        updateCopyControls();
                                                                                        updateResolutionButtons();
                                                                                        updateSourceAndTray();
                                                                                        updateDuplexButtons();
                                                                                        // This runs on every creation, including recreation,
                                                                                        // with false as its second argument. The cleanup
                                                                                        // preset is therefore not taken from the saved state
                                                                                        // here.
                                                                                        applyPreset(CleanupMode.PC_NATURAL, false);
                                                                                        LicenseManager manager = this.billingManager;
                                                                                        new WeakReference<>(this);
                                                                                        // The cached value is read straight from the license
                                                                                        // manager's preferences under this key. An absent
                                                                                        // key yields null.
                                                                                        String cachedDeviceId = manager.prefs.getString("cached_hw_device_hex10", null);
                                                                                        boolean noCachedDevice;
                                                                                        // The null test comes first, so StringsKt.isBlank is never
                                                                                        // called with null. A null value and a value for
                                                                                        // which isBlank returns true are both treated as no
                                                                                        // cached device.
                                                                                        if (cachedDeviceId != null && !StringsKt.isBlank(cachedDeviceId)) {
                                                                                            noCachedDevice = false;
                                                                                        } else {
                                                                                            noCachedDevice = true;
                                                                                        }
                                                                                        boolean hasCachedDevice = !noCachedDevice;
                                                                                        // With a cached device, an access state built from
                                                                                        // the cache is published synchronously, before the
                                                                                        // coroutine below is launched. Without one, nothing
                                                                                        // is published at this point.
                                                                                        if (!noCachedDevice) {
                                                                                            manager.accessState.h(manager.buildAccessState());
                                                                                        }
                                                                                        // The check time is stamped before the restore
                                                                                        // coroutine starts, so it records when the check
                                                                                        // began.
                                                                                        manager.lastCheckTime = System.currentTimeMillis();
                                                                                        // The restore runs in the manager's own scope, not
                                                                                        // the activity's. It receives whether a cached
                                                                                        // device was found and a reference to this activity.
                                                                                        BuildersKt.launch(manager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                                                                                new LicenseRestoreCoroutine(manager, hasCachedDevice, this, null));
                                                                                        // initializeState runs after the license setup and
                                                                                        // before the banner update. updateStatusBanner reads
                                                                                        // the document field after that call, so it gets
                                                                                        // whatever initializeState left there.
                                                                                        initializeState();
                                                                                        updateStatusBanner(document);
                                                                                        updatePageIndicator();
                                                                                        // restoreSavedPrinter runs before the intent is
                                                                                        // handled. A printer restored here is already in
                                                                                        // place when handleIntent runs.
                                                                                        restoreSavedPrinter();
                                                                                        // The ternary passes intentHandledDefault (false)
                                                                                        // whenever savedInstanceState is non-null, so
                                                                                        // handleIntent is skipped on recreation.
                                                                                        boolean intentHandled = savedInstanceState == null ? handleIntent(getIntent())
                                                                                                : intentHandledDefault;
                                                                                        // Both tasks are launched in the scope returned for
                                                                                        // this activity and with the same dispatcher.
                                                                                        LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(this);
                                                                                        CoroutineDispatcher ioDispatcher = Dispatchers.getIO();
                                                                                        // The cleanup task receives only whether the intent
                                                                                        // was handled in this creation. On recreation that
                                                                                        // value is always false.
                                                                                        BuildersKt.launch(lifecycleScope, ioDispatcher, CoroutineStart.DEFAULT, new DelayedCleanupTask(intentHandled, null));
                                                                                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), ioDispatcher, CoroutineStart.DEFAULT,
                                                                                                new LoadConverterMapTask(this, null));
                                                                                        // The only normal exit from onCreate. Anything added
                                                                                        // after the nesting runs only on the failure path.
                                                                                        return;
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full "package:type/entry" name of i. The message therefore
        // names the view in layout terms rather than as a raw integer, for example "Missing
        // required view with ID: <package>:id/<entry>".
        String s = contentView.getResources().getResourceName(i);
        String str = "Missing required view with ID: ".concat(s);
        // This throw is reached only when some lookup above returned null. A successful run always
        // leaves through the return inside the innermost block.
        throw new NullPointerException(str);
    }

}
