/*
 * Current-promotions tab reused for archived promotions; initData swaps the source and isArchive
 * switches the adapter.
 */
package com.quademex.azs.blocks.promotions;

import com.quademex.azs.data.Promotion;

public class PromotionArchiveFragment extends PromotionCurrentFragment implements IPromotionFragment {
    @Override
    public void initData() {
        setData(Promotion.findAllArchived());
    }

    @Override
    public boolean isArchive() {
        return true;
    }
}
