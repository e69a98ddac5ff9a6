/*
 * Lists the reasons a paywall can be shown. Each constant carries the name of its title string
 * resource. fromString turns a stored name back into a constant and never returns null.
 */
package tw.valvaria.ims.views.paywall;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.Iterator;

public enum PaywallTrigger {
    SESSION_LIMIT("paywall_title_session_limit"),
    TIME_LIMIT("paywall_title_time_limit"),
    LOCKED_FEATURE("paywall_title_locked_feature"),
    POST_PRACTICE("paywall_title_post_practice");

    public static final String EXTRA_KEY = "paywall_trigger";
    /**
     * Built once from values(), so iteration follows declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion();
    private final String titleResName;

    private PaywallTrigger(String titleResName) {
        this.titleResName = titleResName;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getTitleResName() {
        return this.titleResName;
    }

    /** Companion.fromString for Kotlin callers. */
    public static PaywallTrigger fromString(String str) {
        return Companion.fromString(str);
    }

    public static final class Companion {
        private Companion() {
        }

        /** Returns the trigger with the given name, or LOCKED_FEATURE if none matches. */
        public final PaywallTrigger fromString(String str) {
            // Walks the entries in order and stops at the first one whose name() matches str
            // exactly, with case mattering. If the loop runs out, match is null.
            Object match;
            Iterator iterator = PaywallTrigger.getEntries().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    match = iterator.next();
                    if (((PaywallTrigger) match).name().equals(str)) {
                        break;
                    }
                } else {
                    match = null;
                    break;
                }
            }
            PaywallTrigger paywallTrigger = (PaywallTrigger) match;
            // A null, misspelled or unknown name falls back to LOCKED_FEATURE.
            return paywallTrigger == null ? PaywallTrigger.LOCKED_FEATURE : paywallTrigger;
        }
    }
}
