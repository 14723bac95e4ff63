/*
 * Holds references to the 87 widgets of one screen. The single constructor takes every view
 * positionally and stores it in a final field, so the holder cannot change once built; no view is
 * created, checked or altered here. Callers must pass arguments in exactly the constructor's
 * order. That order puts the scroll view first and otherwise follows the field order below.
 */
package ui.binding;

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
import com.zallevex.brotherprint.ui.ZoomablePreviewView;

/**
 * Fields are public and final and are read directly rather than through getters; the class is
 * final, so it cannot be subclassed to add views.
 */
public final class ScreenViews {
    /**
     * Fifty-eight buttons numbered 1 to 58; each number matches its position among the
     * constructor's button parameters, so reordering those parameters would silently bind the
     * wrong button.
     */
    public final MaterialButton button1;
    public final MaterialButton button2;
    public final MaterialButton button3;
    public final MaterialButton button4;
    public final MaterialButton button5;
    public final MaterialButton button6;
    public final MaterialButton button7;
    public final MaterialButton button8;
    public final MaterialButton button9;
    public final MaterialButton button10;
    public final MaterialButton button11;
    public final MaterialButton button12;
    public final MaterialButton button13;
    public final MaterialButton button14;
    public final MaterialButton button15;
    public final MaterialButton button16;
    public final MaterialButton button17;
    public final MaterialButton button18;
    public final MaterialButton button19;
    public final MaterialButton button20;
    public final MaterialButton button21;
    public final MaterialButton button22;
    public final MaterialButton button23;
    public final MaterialButton button24;
    public final MaterialButton button25;
    public final MaterialButton button26;
    public final MaterialButton button27;
    public final MaterialButton button28;
    public final MaterialButton button29;
    public final MaterialButton button30;
    public final MaterialButton button31;
    public final MaterialButton button32;
    public final MaterialButton button33;
    public final MaterialButton button34;
    public final MaterialButton button35;
    public final MaterialButton button36;
    public final MaterialButton button37;
    public final MaterialButton button38;
    public final MaterialButton button39;
    public final MaterialButton button40;
    public final MaterialButton button41;
    public final MaterialButton button42;
    public final MaterialButton button43;
    public final MaterialButton button44;
    public final MaterialButton button45;
    public final MaterialButton button46;
    public final MaterialButton button47;
    public final MaterialButton button48;
    public final MaterialButton button49;
    public final MaterialButton button50;
    public final MaterialButton button51;
    public final MaterialButton button52;
    public final MaterialButton button53;
    public final MaterialButton button54;
    public final MaterialButton button55;
    public final MaterialButton button56;
    public final MaterialButton button57;
    public final MaterialButton button58;
    /**
     * The only checkbox, passed right after the last button in the constructor.
     */
    public final CheckBox optionCheckBox;
    /**
     * Two editable fields assigned from the two EditText parameters in order; the first of them
     * becomes inputField.
     */
    public final EditText inputField;
    public final EditText secondInputField;
    public final ImageView imagePreview;
    /**
     * Six linear layouts, numbered by parameter position like the buttons.
     */
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final LinearLayout layout4;
    public final LinearLayout layout5;
    public final LinearLayout layout6;
    /**
     * Of the app's own ZoomablePreviewView type, the only custom view here; every other field is a
     * stock Android or Material component.
     */
    public final ZoomablePreviewView previewView;
    public final ProgressBar progressBar;
    /**
     * Declared among the single views, but taken as the constructor's very first parameter, ahead
     * of all the buttons.
     */
    public final ScrollView scrollView;
    public final SeekBar seekBar;
    /**
     * Four Material switches, numbered by constructor position.
     */
    public final SwitchMaterial switch1;
    public final SwitchMaterial switch2;
    public final SwitchMaterial switch3;
    public final SwitchMaterial switch4;
    /**
     * Eleven text views numbered 1 to 11 by their order as the last constructor parameters.
     */
    public final TextView label1;
    public final TextView label2;
    public final TextView label3;
    public final TextView label4;
    public final TextView label5;
    public final TextView label6;
    public final TextView label7;
    public final TextView label8;
    public final TextView label9;
    public final TextView label10;
    public final TextView label11;

    /**
     * Takes all 87 views as separate arguments. Most share a type, so the compiler cannot catch
     * two swapped buttons or labels; the caller's argument order is the only thing tying each
     * number to a widget. Nulls are not rejected and would surface only when that field is used.
     */
    public ScreenViews(ScrollView scrollView, MaterialButton button1, MaterialButton button2, MaterialButton button3, MaterialButton button4, MaterialButton button5, MaterialButton button6, MaterialButton button7, MaterialButton button8, MaterialButton button9, MaterialButton button10, MaterialButton button11, MaterialButton button12, MaterialButton button13, MaterialButton button14, MaterialButton button15, MaterialButton button16, MaterialButton button17, MaterialButton button18, MaterialButton button19, MaterialButton button20, MaterialButton button21, MaterialButton button22, MaterialButton button23, MaterialButton button24, MaterialButton button25, MaterialButton button26, MaterialButton button27, MaterialButton button28, MaterialButton button29, MaterialButton button30, MaterialButton button31, MaterialButton button32, MaterialButton button33, MaterialButton button34, MaterialButton button35, MaterialButton button36, MaterialButton button37, MaterialButton button38, MaterialButton button39, MaterialButton button40, MaterialButton button41, MaterialButton button42, MaterialButton button43, MaterialButton button44, MaterialButton button45, MaterialButton button46, MaterialButton button47, MaterialButton button48, MaterialButton button49, MaterialButton button50, MaterialButton button51, MaterialButton button52, MaterialButton button53, MaterialButton button54, MaterialButton button55, MaterialButton button56, MaterialButton button57, MaterialButton button58, CheckBox optionCheckBox, EditText inputField, EditText secondInputField, ImageView imagePreview, LinearLayout layout1, LinearLayout layout2, LinearLayout layout3, LinearLayout layout4, LinearLayout layout5, LinearLayout layout6, ZoomablePreviewView previewView, ProgressBar progressBar, SeekBar seekBar, SwitchMaterial switch1, SwitchMaterial switch2, SwitchMaterial switch3, SwitchMaterial switch4, TextView label1, TextView label2, TextView label3, TextView label4, TextView label5, TextView label6, TextView label7, TextView label8, TextView label9, TextView label10, TextView label11) {
        // The order of these assignments has no effect; each final field is written exactly once,
        // as Java requires.
        this.scrollView = scrollView;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.button8 = button8;
        this.button9 = button9;
        this.button10 = button10;
        this.button11 = button11;
        this.button12 = button12;
        this.button13 = button13;
        this.button14 = button14;
        this.button15 = button15;
        this.button16 = button16;
        this.button17 = button17;
        this.button18 = button18;
        this.button19 = button19;
        this.button20 = button20;
        this.button21 = button21;
        this.button22 = button22;
        this.button23 = button23;
        this.button24 = button24;
        this.button25 = button25;
        this.button26 = button26;
        this.button27 = button27;
        this.button28 = button28;
        this.button29 = button29;
        this.button30 = button30;
        this.button31 = button31;
        this.button32 = button32;
        this.button33 = button33;
        this.button34 = button34;
        this.button35 = button35;
        this.button36 = button36;
        this.button37 = button37;
        this.button38 = button38;
        this.button39 = button39;
        this.button40 = button40;
        this.button41 = button41;
        this.button42 = button42;
        this.button43 = button43;
        this.button44 = button44;
        this.button45 = button45;
        this.button46 = button46;
        this.button47 = button47;
        this.button48 = button48;
        this.button49 = button49;
        this.button50 = button50;
        this.button51 = button51;
        this.button52 = button52;
        this.button53 = button53;
        this.button54 = button54;
        this.button55 = button55;
        this.button56 = button56;
        this.button57 = button57;
        this.button58 = button58;
        this.optionCheckBox = optionCheckBox;
        this.inputField = inputField;
        this.secondInputField = secondInputField;
        this.imagePreview = imagePreview;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.layout3 = layout3;
        this.layout4 = layout4;
        this.layout5 = layout5;
        this.layout6 = layout6;
        this.previewView = previewView;
        this.progressBar = progressBar;
        this.seekBar = seekBar;
        this.switch1 = switch1;
        this.switch2 = switch2;
        this.switch3 = switch3;
        this.switch4 = switch4;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
        this.label7 = label7;
        this.label8 = label8;
        this.label9 = label9;
        this.label10 = label10;
        this.label11 = label11;
    }
}
