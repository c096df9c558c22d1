package com.ralderel.blelight.ui;

/**
 * Listener used to handle the creation of SwipeMenu.
 */

public interface SwipeMenuCreator {

    /**
     * Callback the method and set the menu to the list.
     *
     * @param menu which you can add multiple item.
     */
    void create(SwipeMenu menu);

}
