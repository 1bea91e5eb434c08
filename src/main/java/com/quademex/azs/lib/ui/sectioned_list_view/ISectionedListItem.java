package com.quademex.azs.lib.ui.sectioned_list_view;

/**
 * Интерфейс элемента секционированого списка
 */

public interface ISectionedListItem {

    /**
     * True for section headers, false for entries such as SectionedListEntryItem.
     */
    boolean isSection();
}
