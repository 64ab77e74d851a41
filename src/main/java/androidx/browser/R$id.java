/*
 * Integer constants identifying views of the browser actions menu: header text, item icon, item
 * text, the item list and the menu view.
 */
package androidx.browser;

public final class R$id
{
    public static final int browser_actions_header_text = 2131558403;
    public static final int browser_actions_menu_item_icon = 2131558404;
    public static final int browser_actions_menu_item_text = 2131558405;
    public static final int browser_actions_menu_items = 2131558406;
    public static final int browser_actions_menu_view = 2131558407;

    private R$id() {
    }
}
