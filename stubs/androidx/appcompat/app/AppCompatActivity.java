// Stand-in for androidx.appcompat.app.AppCompatActivity (appcompat, AAR-only, not on Maven
// Central), built on android.app.Activity through the stand-in ComponentActivity, with only the
// members the app calls (all of them inherited: lifecycle, result launchers, back dispatcher).
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {
    public AppCompatActivity() {
    }
}
