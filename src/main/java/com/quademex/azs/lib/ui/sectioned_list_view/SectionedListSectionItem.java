package com.quademex.azs.lib.ui.sectioned_list_view;

/**
 * Section header of a sectioned list
 */

public class SectionedListSectionItem implements ISectionedListItem {

    /**
     * Header text
     */
    private final String title;

    public SectionedListSectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean isSection() {
        // A header is always a section.
        return true;
    }
}
