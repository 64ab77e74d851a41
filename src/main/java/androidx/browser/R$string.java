/*
 * Integer constants naming string resources: a copy toast message and fallback menu item strings
 * for copying, opening in browser and sharing links.
 */
package androidx.browser;

public final class R$string
{
    public static final int copy_toast_msg = 2131558410;
    public static final int fallback_menu_item_copy_link = 2131558411;
    public static final int fallback_menu_item_open_in_browser = 2131558412;
    public static final int fallback_menu_item_share_link = 2131558413;

    private R$string() {
    }
}
