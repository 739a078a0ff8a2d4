package androidx.lifecycle.runtime;

/** Automatically generated resource pointers. Do not edit. */
public final class R {
    public static final class id {
        public static final int view_tree_lifecycle_owner = 0x7f0b02a4;

        private id() {}
    }

    private R() {}
}
