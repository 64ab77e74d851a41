/*
 * Integer constants naming dimension resources for the browser actions context menu.
 */
package androidx.browser;

public final class R$dimen
{
    public static final int browser_actions_context_menu_max_width = 2131558401;
    public static final int browser_actions_context_menu_min_padding = 2131558402;

    private R$dimen() {
    }
}
