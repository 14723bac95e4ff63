/*
 * Inflates activity_main with the app theme and checks that each numeric view id in VIEWS finds a
 * view of the listed class, and that the preview id finds a ZoomablePreviewView. It then formats
 * each numeric string id with arguments of the kinds the code passes and checks that every
 * argument shows up in the text. The ids are raw numbers rather than R fields, so if the packaged
 * resource numbering moves, the lookups fail here.
 */
package com.zallevex.brotherprint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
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
import com.zallevex.brotherprint.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * activity_main, packaged by aapt, holds every view MainActivity.onCreate looks up by number,
 * each of the class the code casts it to, and the numeric strings format with the code's
 * arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainLayoutTest {
    /**
     * This preview id is checked on its own because its class is the app's ZoomablePreviewView
     * rather than a platform or Material widget.
     */
    private static final int PREVIEW_ID = 2131231109;

    /** {numeric id, class MainActivity casts it to}; the preview is checked on its own. */
    private static final Object[][] VIEWS = {
        {2131230808, MaterialButton.class}, {2131230809, MaterialButton.class},
        {2131230810, MaterialButton.class}, {2131230811, MaterialButton.class},
        {2131230812, MaterialButton.class}, {2131230813, MaterialButton.class},
        {2131230814, MaterialButton.class}, {2131230815, MaterialButton.class},
        {2131230816, MaterialButton.class}, {2131230817, MaterialButton.class},
        {2131230818, MaterialButton.class}, {2131230819, MaterialButton.class},
        {2131230820, MaterialButton.class}, {2131230821, MaterialButton.class},
        {2131230822, MaterialButton.class}, {2131230823, MaterialButton.class},
        {2131230824, MaterialButton.class}, {2131230825, MaterialButton.class},
        {2131230826, MaterialButton.class}, {2131230827, MaterialButton.class},
        {2131230828, MaterialButton.class}, {2131230829, MaterialButton.class},
        {2131230830, MaterialButton.class}, {2131230831, MaterialButton.class},
        {2131230832, MaterialButton.class}, {2131230833, MaterialButton.class},
        {2131230834, MaterialButton.class}, {2131230835, MaterialButton.class},
        {2131230836, MaterialButton.class}, {2131230837, MaterialButton.class},
        {2131230838, MaterialButton.class}, {2131230839, MaterialButton.class},
        {2131230840, MaterialButton.class}, {2131230841, MaterialButton.class},
        {2131230842, MaterialButton.class}, {2131230843, MaterialButton.class},
        {2131230844, MaterialButton.class}, {2131230845, MaterialButton.class},
        {2131230846, MaterialButton.class}, {2131230847, MaterialButton.class},
        {2131230848, MaterialButton.class}, {2131230849, MaterialButton.class},
        {2131230850, MaterialButton.class}, {2131230851, MaterialButton.class},
        {2131230852, MaterialButton.class}, {2131230853, MaterialButton.class},
        {2131230854, MaterialButton.class}, {2131230855, MaterialButton.class},
        {2131230856, MaterialButton.class}, {2131230857, MaterialButton.class},
        {2131230858, MaterialButton.class}, {2131230859, MaterialButton.class},
        {2131230860, MaterialButton.class}, {2131230861, MaterialButton.class},
        {2131230862, MaterialButton.class}, {2131230863, MaterialButton.class},
        {2131230864, MaterialButton.class}, {2131230865, MaterialButton.class},
        {2131230868, CheckBox.class},
        {2131230936, EditText.class}, {2131230937, EditText.class},
        {2131230982, ImageView.class},
        {2131230987, LinearLayout.class}, {2131230988, LinearLayout.class},
        {2131230989, LinearLayout.class}, {2131230990, LinearLayout.class},
        {2131230991, LinearLayout.class}, {2131230992, LinearLayout.class},
        {2131230993, LinearLayout.class}, {2131231003, LinearLayout.class},
        {2131231110, ProgressBar.class},
        {2131231144, SeekBar.class},
        {2131231180, SwitchMaterial.class}, {2131231181, SwitchMaterial.class},
        {2131231182, SwitchMaterial.class}, {2131231183, SwitchMaterial.class},
        {2131231233, TextView.class}, {2131231234, TextView.class},
        {2131231235, TextView.class}, {2131231236, TextView.class},
        {2131231237, TextView.class}, {2131231238, TextView.class},
        {2131231239, TextView.class}, {2131231240, TextView.class},
        {2131231241, TextView.class}, {2131231242, TextView.class},
        {2131231243, TextView.class}, {2131231244, TextView.class},
    };

    @Test
    public void everyViewMainActivityLooksUpExistsWithItsClass() {
        // The layout is inflated through a context wrapped in the app theme, so the Material
        // widgets find the theme attributes they read when created.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ZalleVex);
        // The clone is bound to the themed context, so the views it inflates receive that context.
        LayoutInflater inflater = LayoutInflater.from(themed).cloneInContext(themed);
        // This ties the raw number passed to inflate to the activity_main entry in R.
        assertEquals(R.layout.activity_main, 2131427356);
        // No parent and no attach, so inflate returns the layout's own root view.
        View root = inflater.inflate(2131427356, null, false);
        assertTrue("root must be a ScrollView", root instanceof ScrollView);

        for (Object[] row : VIEWS) {
            int id = (Integer) row[0];
            Class<?> expected = (Class<?>) row[1];
            View view = root.findViewById(id);
            // getResourceEntryName throws Resources.NotFoundException for an id that does not
            // exist, so an unknown number fails here before the null check.
            String name = root.getResources().getResourceEntryName(id);
            assertNotNull("missing view " + id + " (" + name + ")", view);
            // isInstance also accepts subclasses, so a view only has to be castable to the listed
            // class.
            assertTrue(id + " (" + name + ") is " + view.getClass().getName() + ", not " + expected.getName(),
                    expected.isInstance(view));
        }
        // findViewById returns null when the id is absent, and that is reported as a missing
        // preview.
        View preview = root.findViewById(PREVIEW_ID);
        assertNotNull("missing preview view", preview);
        assertTrue(preview instanceof ZoomablePreviewView);
    }

    @Test
    public void numericStringsFormatWithTheCodesArguments() {
        // Formatting uses the application's resources as packaged.
        Context c = RuntimeEnvironment.getApplication();
        // {id, arguments as the code passes them}
        Object[][] calls = {
            {2131623975, new Object[] {"PDF", 3}},                 // format badge (LoadDocumentJob, M12)
            {2131624110, new Object[] {"Office Laser", 12, 6}},    // auto-duplex dialog (M12)
            {2131624123, new Object[] {5, "2, 4", 2}},             // manual-duplex dialog (M2)
            {2131624151, new Object[] {"Converting", 2, 1, 7}},    // StatusMessageRunnable
            {2131624164, new Object[] {"1, 3", "", "4, 2"}},       // flip dialog (DialogTask)
            {2131624372, new Object[] {"All 5 pages", 2}},         // summary with copies
            {2131624585, new Object[] {3, 90}},                    // rotation toast (M12)
            {2131624534, new Object[] {"scan.pdf"}},               // loading (M1)
        };
        for (Object[] call : calls) {
            int id = (Integer) call[0];
            Object[] args = (Object[]) call[1];
            // getString(id, args) formats through String.format. A conversion that does not fit
            // its argument, such as %d given a String, throws here.
            String text = c.getString(id, args);
            for (Object arg : args) {
                // Every argument is compared as String.valueOf: for {"PDF", 3} the text must
                // contain both "PDF" and "3".
                assertTrue(id + " -> \"" + text + "\" lacks " + arg, text.contains(String.valueOf(arg)));
            }
        }
        // Plain strings without arguments are read as well; this one must be exactly "Image".
        assertEquals("Image", c.getString(2131623974));
        // The duplex suffix keeps its leading space; setPrinter appends it to the printer name.
        assertTrue(c.getString(2131623977).startsWith(" "));
    }
}
