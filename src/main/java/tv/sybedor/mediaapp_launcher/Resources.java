package tv.sybedor.mediaapp_launcher;

import kz.telecom.tv_launcher.R;

/**
 * The attribute arrays the custom views read, as R declares them (res/values/attrs.xml).
 */
public final class Resources {
    public static final class styleable {
        public static final int[] DiagnosticItemView = R.styleable.DiagnosticItemView;
        public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
        public static final int[] CustomVersionTextView = R.styleable.CustomVersionTextView;
    }
}
