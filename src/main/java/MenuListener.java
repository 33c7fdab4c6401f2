/** Told by menu entries what happened to them. */
public interface MenuListener {
    /** The entry was chosen or its value changed. */
    void onItemSelected(MenuItem item);

    /** A submenu is done: the menu to show now, and whether to draw it again. */
    void onChildChanged(Menu menu, boolean refresh);

    /** The menu's values were set back to their first ones. */
    void onReset();
}
