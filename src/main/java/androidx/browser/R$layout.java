/*
 * Integer constants naming the browser actions context menu's page and row layouts.
 */
package androidx.browser;

public final class R$layout
{
    public static final int browser_actions_context_menu_page = 2131558408;
    public static final int browser_actions_context_menu_row = 2131558409;

    private R$layout() {
    }
}
