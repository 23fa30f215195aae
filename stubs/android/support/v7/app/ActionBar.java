// Replaces the support library's ActionBar (obfuscated member names kept): wraps the framework action bar
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    // Shows the bar
    public void a() {
        mBar.show();
    }

    // Shows the title
    public void b() {
        mBar.setDisplayShowTitleEnabled(true);
    }

    // Shows the Up arrow (home as up)
    public void a(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    // Makes the home button clickable
    public void b(boolean enabled) {
        mBar.setHomeButtonEnabled(enabled);
    }

    // Shows or hides a custom view
    public void c(boolean showCustom) {
        mBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void a(int titleResId) {
        mBar.setTitle(titleResId);
    }
}
