/*
 * Lets promotion tabs reload their list and report archive mode.
 */
package com.quademex.azs.blocks.promotions;

public interface IPromotionFragment {
    void initData();
    boolean isArchive();
}
