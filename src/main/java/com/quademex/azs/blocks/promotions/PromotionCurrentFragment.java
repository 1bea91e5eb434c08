/*
 * Shows promotions as an expandable list where only one group is open at a time, each group
 * holding a single detail row. The view and adapter are built once and kept in mView, so a later
 * onCreateView only reloads the adapter. Whenever promotionAknowledgedNotification fires, the list
 * is reread through initData. That notification is posted after a successful promotions fetch,
 * started by pull-to-refresh or by every resume. An optional pId argument fetches that promotion,
 * opens its detail screen on success, and expands its group.
 */
package com.quademex.azs.blocks.promotions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quademex.azs.R;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.User;
import com.quademex.azs.data.requests.FetchOnePromotionAsyncTask;
import com.quademex.azs.data.requests.FetchPromotionsAsyncTask;
import com.quademex.azs.lib.bn_observer.BnObservingService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

public class PromotionCurrentFragment extends Fragment implements IPromotionFragment {
    protected List<Promotion> mData;

    /**
     * Creates an empty list on first use, so this never returns null, even after setData(null).
     */
    public List<Promotion> getData() {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        return mData;
    }

    /**
     * Only swaps the reference; the adapter keeps showing its old list until reloadData is given
     * the new one.
     */
    public void setData(List<Promotion> data) {
        mData = data;
    }

    /**
     * Kept across onDestroyView, so the next onCreateView returns the same tree with its adapter
     * and listeners instead of inflating again.
     */
    protected View mView;
    protected ExpandableListView mPromotionExpandableListView;

    /**
     * Position of the open group. It starts at 0, so the first promotion opens by default, and the
     * expand listener reads it to collapse the previous group.
     */
    private int mPreviousGroup = 0;
    private SwipeRefreshLayout mRefreshControl;
    private PromotionExpandableListAdapter mPromotionListAdapter;

    /**
     * Rereads through initData, so the archive subclass reloads archived promotions here. Does
     * nothing until onCreateView has built the adapter.
     */
    private final Observer mPromotionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (mPromotionListAdapter != null) {
                initData();
                mPromotionListAdapter.reloadData(getData());
            }
        }
    };

    @Override
    public void initData() {
        setData(Promotion.findAllActive());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container nothing is inflated, and mView stays null.
        if (container == null) {
            return null;
        }
        if (mView == null) {
            mView = inflater.inflate(R.layout.promotions_current, container, false);

            mPromotionExpandableListView = mView.findViewById(R.id.promotionExpandableListView);
            // Must run before the adapter is built, because the adapter wraps whatever list mData
            // holds at this point.
            initData();

            PromotionExpandableListAdapter adapter = new PromotionExpandableListAdapter(getActivity(), mData, isArchive());
            mPromotionListAdapter = adapter;
            mPromotionExpandableListView.setAdapter(adapter);

            //region << Обработка аргумента с id акции >>
            if (getArguments() != null) {
                // Only the current tab can see pId, since PromotionFragment passes its arguments
                // to this tab and null to the archive tab.
                String promotionKey = getArguments().getString("pId");
                if (promotionKey != null) {
                    // The intent is built now but filled only in the callback, from the
                    // promotion_image and promotion_text cache entries read after a successful
                    // fetch.
                    final Intent promotionDetail = new Intent(getContext(), PromotionDetailActivity.class);
                    User.getInstance().fetchOnePromotion(new IUserCallback() {
                        @Override
                        public void dataUpdated(int requestErrorCode, int responseStatusCode, String errorString) {
                            // Both codes must match: 200 for the request and 100 for the response
                            // status. Any other result, or a screen that is gone meanwhile, leaves
                            // the detail screen closed.
                            if (requestErrorCode == HttpURLConnection.HTTP_OK && responseStatusCode == FetchOnePromotionAsyncTask.FETCH_ONE_PROMOTION_SUCCESS && getActivity() != null) {
                                promotionDetail.putExtra("img_link", Cache.getCacheForKey("promotion_image").getValue());
                                promotionDetail.putExtra("long_text", Cache.getCacheForKey("promotion_text").getValue());
                                startActivity(promotionDetail);
                            }
                        }
                    }, promotionKey);
                    //region << Разворачиваем заданную promotionKey >>
                    int index = 0;
                    // index tracks the position in mData. If no id matches, mPreviousGroup keeps
                    // its value of 0 and the first group opens.
                    for (Promotion promo : mData) {
                        // Pattern.quote makes the key literal and (?is) ignores case, so matches()
                        // needs the whole id to equal the key. For example, key "ab1" matches id
                        // "AB1" but not "AB12".
                        String pattern = "(?is)" + Pattern.quote(promotionKey);
                        if (promo.getPromoId().matches(pattern)) {
                            mPreviousGroup = index;
                            break;
                        }
                        index++;
                    }
                    //endregion
                }
            }
            // Skips empty or short lists. With no promotions, size 0 is not above position 0, so
            // nothing is expanded or selected.
            if (mData.size() > mPreviousGroup) {
                mPromotionExpandableListView.expandGroup(mPreviousGroup, true);
                mPromotionExpandableListView.setSelection(mPreviousGroup);
            }
            //endregion

            mPromotionExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Collapsing the old group keeps only one group open. Expanding the group that
                    // is already recorded skips the collapse.
                    if (groupPosition != mPreviousGroup) {
                        mPromotionExpandableListView.collapseGroup(mPreviousGroup);
                    }
                    mPreviousGroup = groupPosition;
                    mPromotionExpandableListView.setSelection(mPreviousGroup);
                }
            });

            mRefreshControl = mView.findViewById(R.id.swipeView);
            mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    User.getInstance().fetchPromotions(new IUserCallback() {
                        @Override
                        public void dataUpdated(int requestErrorCode, int responseStatusCode, String errorString) {
                            // The spinner stops whatever the outcome. Only a success posts the
                            // notification that makes mPromotionObserver reload, and marks
                            // promotion_updated.
                            mRefreshControl.setRefreshing(false);
                            if (responseStatusCode == FetchPromotionsAsyncTask.FETCH_PROMOTIONS_SUCCESS) {
                                BnObservingService.getInstance().postNotification("promotionAknowledgedNotification", null);
                                Cache.markUpdated("promotion_updated");
                            }
                        }
                    });
                }
            });
        } else {
            // A reused view shows the current mData without rereading the store. Newer data
            // arrives through the observer once the onResume fetch succeeds.
            mPromotionListAdapter.reloadData(getData());
        }
        // Added on every onCreateView and removed in onDestroyView, so reloads happen only while
        // the view exists.
        BnObservingService.getInstance().addObserver("promotionAknowledgedNotification", mPromotionObserver);
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away, so the observer cannot reach a detached adapter.
        BnObservingService.getInstance().removeObserver("promotionAknowledgedNotification", mPromotionObserver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();


        //region << Получение данных для квитирования при возврате фокуса на блок >>
        User.getInstance().fetchPromotions(new IUserCallback() {
            @Override
            public void dataUpdated(int requestErrorCode, int responseStatusCode, String errorString) {
                if (responseStatusCode == FetchPromotionsAsyncTask.FETCH_PROMOTIONS_SUCCESS) {
                    BnObservingService.getInstance().postNotification("promotionAknowledgedNotification", null);
                    Cache.markUpdated("promotion_updated");
                }
            }
        });
        //endregion
    }

    @Override
    public boolean isArchive() {
        return false;
    }
}
