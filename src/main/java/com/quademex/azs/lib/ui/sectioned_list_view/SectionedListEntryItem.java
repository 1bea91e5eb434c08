/*
 * Immutable non-section row of a sectioned list, holding a title, an image path and an optional
 * value; isSection always returns false, which tells it apart from section rows.
 */
package com.quademex.azs.lib.ui.sectioned_list_view;

/**
 * Элемент (не секция) секционированого списка
 */

public class SectionedListEntryItem implements ISectionedListItem {

    /**
     * Картинка
     */
    public final String imagePath;
    /**
     * Заголовок
     */
    public final String title;
    /**
     * Значение
     */
    public final String value;

    /**
     * Without a value argument, value becomes an empty string, so getValue never returns null for
     * rows built this way.
     */
    public SectionedListEntryItem(String title, String imagePath) {
        this.title = title;
        this.imagePath = imagePath;
        this.value = "";
    }

    public SectionedListEntryItem(String title, String imagePath, String value) {
        this.title = title;
        this.imagePath = imagePath;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
