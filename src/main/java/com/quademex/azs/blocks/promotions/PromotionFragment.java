/*
 * Hosts the promotions block as two tabs, current and archive, and gives the right-side menu its
 * region filter list through getMenuAdapter. The tab host and filter adapter are created once with
 * the view and then kept. While the view exists, a filter change records the region and shows a
 * progress dialog during a promotions fetch. It also posts a right-menu toggle and calls
 * reloadFragment. The title becomes the cached region's name whenever that id resolves to a
 * region.
 */
package com.quademex.azs.blocks.promotions;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.R;
import com.quademex.azs.blocks.BlockFragment;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Region;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.FetchPromotionsAsyncTask;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.bn_progress_dialog.BnProgressDialog;
import com.quademex.azs.lib.bn_utils.BnUtils;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class PromotionFragment extends BlockFragment {
    private View mView;
    private FragmentTabHost mTabHost;
    private PromotionFilterAdapter mFilterAdapter;
    private BnProgressDialog mProgressDialog;
    private String regionId = "";
    private String regionName = "";

    //region << Оповещение от регионального меню >>
    private final Observer mFilterChangedObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // The posted object must be the Region sent by PromotionFilterAdapter; anything else
            // fails this cast.
            final Region region = (Region) o;
            regionId = region.getIdString();
            regionName = region.getTitle();
            //region << Получение списка акций >>
            mProgressDialog = BnProgressDialog.show(getActivity());
            User.getInstance().fetchPromotions(new IUserCallback() {
                @Override
                public void dataUpdated(int requestErrorCode, int responseStatusCode, String errorString) {
                    if(mProgressDialog != null) {
                        mProgressDialog.cancel();
                        mProgressDialog = null;
                    }
                    // On success, the acknowledged notification makes each promotion tab with a
                    // live view reread its list.
                    if (responseStatusCode == FetchPromotionsAsyncTask.FETCH_PROMOTIONS_SUCCESS) {
                        BnObservingService.getInstance().postNotification("promotionAknowledgedNotification", null);
                        Cache.markUpdated("promotion_updated");
                    }
                }
            });
            //endregion
            BnObservingService.getInstance().postNotification("kToggleRightMenuNotification", null);
            reloadFragment();
        }
    };
    //endregion


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        if (mView == null) {
            mView = inflater.inflate(R.layout.promotions, container, false);
            mTabHost = mView.findViewById(android.R.id.tabhost);
            mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

            // Only the current tab gets this fragment's arguments, so a pId argument expands and
            // opens a promotion there.
            mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.promotion_actual)).setIndicator(getString(R.string.promotion_actual)), PromotionCurrentFragment.class, getArguments());
            mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.promotion_archive)).setIndicator(getString(R.string.promotion_archive)), PromotionArchiveFragment.class, null);

            mFilterAdapter = new PromotionFilterAdapter(getActivity());
        }
        // Runs on every onCreateView, including when the cached view is reused.
        BnUtils.stylizeFragmentTabHost(getActivity(), mTabHost);
        // Paired with removeObserver in onDestroyView, so filter changes are handled only while
        // the view exists.
        BnObservingService.getInstance().addObserver(PromotionFilterAdapter.NOTIFICATION_PROMOTION_FILTERS_CHANGED, mFilterChangedObserver);
        return mView;
    }

    @Override
    public void onDestroyView() {
        BnObservingService.getInstance().removeObserver(PromotionFilterAdapter.NOTIFICATION_PROMOTION_FILTERS_CHANGED, mFilterChangedObserver);
        super.onDestroyView();
    }

    //region << Переопределения BlockFragment >>
    @Override
    public String getTitle() {
        String title = getString(R.string.promotion_action_bar_title);
        // Falls back to the default title when no region is cached, the value is empty, or
        // findById returns null. For example, a cached id with no matching region keeps the
        // default title.
        if (Cache.getCacheForKey("custom_region") != null) {
            String value = Objects.requireNonNull(Cache.getCacheForKey("custom_region")).getValue();
            Region region = null;
            if (!value.equals("")) {
                region = Region.findById(value);
            }
            if (region != null) {
                title = region.getTitle();
            }
        }
        return title;
    }

    @Override
    public boolean rightButtonEnabled() {
        return true;
    }

    @Override
    public Drawable getRightButtonIcon() {
        // Uses getActivity() directly, so it must be called while the fragment is attached.
        return ContextCompat.getDrawable(getActivity(), R.drawable.filter_icon);
    }

    @Override
    public ArrayAdapter<?> getMenuAdapter() {
        // Null until onCreateView has run once with a container.
        return mFilterAdapter;
    }
    //endregion
}
