package top.pribenix.lumacurve.refactor;

/** Advice that leads the user to a place in the settings. */
final class StatusAdvice {
    static final class Action {
        final String title;
        /** An index into SettingsSearchIndex.GROUP_NAMES. */
        final int group;
        /** The settings details key of the card to open, or "" for the group itself. */
        final String key;

        Action(String title, int group, String key) {
            this.title = title;
            this.group = group;
            this.key = key;
        }
    }
}
