package com.mirabex.tunekast3.auto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One node of the car's media menu as kept in storage under "AUTO_MENU_STORAGE": its media id,
 * texts, icon and child nodes.
 */
public class MediaMenuItem implements Serializable {

    /**
     * Fixed so menus already in storage can still be read as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String subTitle;
    public String iconUrl;
    /**
     * Starts as an empty list; toString calls size on it, so a field set to null would make
     * toString throw.
     */
    public ArrayList<MediaMenuItem> children = new ArrayList<MediaMenuItem>();

    @Override
    public String toString() {
        return "MediaMenuItem{id='" + id + "', title='" + title + "', children=" + children.size() + "}";
    }
}
