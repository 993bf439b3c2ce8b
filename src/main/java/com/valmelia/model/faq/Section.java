/*
 * One titled group of FAQ items. The item list starts empty, so a section read without items does
 * not give a null list.
 */
package com.valmelia.model.faq;

import java.util.ArrayList;
import java.util.List;

public class Section {
    private String title;
    private List<Item> items = new ArrayList<Item>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getItems() {
        return items;
    }
}
