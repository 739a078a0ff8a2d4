/*
 * Inflates layout activity_main with no parent and keeps its root view, which must be a
 * RelativeLayout.
 */
package tv.fenlebex.inetcomtv.databinding;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import tv.fenlebex.inetcomtv.R;

/**
 * The view binding of layout activity_main, as the build would generate it.
 */
public final class ActivityMainBinding {
    private final RelativeLayout rootView;

    private ActivityMainBinding(RelativeLayout rootView) {
        this.rootView = rootView;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's own layout attributes are not applied, and any other root
        // type fails the cast here with ClassCastException.
        return new ActivityMainBinding((RelativeLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
