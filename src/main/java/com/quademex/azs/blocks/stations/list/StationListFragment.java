/*
 * Shows the filtered stations in a pull-to-refresh list. They are sorted by distance from the user
 * when a location is known, and otherwise by the digits in the station number. A refresh runs a
 * station fetch. On success, that fetch posts the filter-changed notification with a newly
 * filtered list, which this fragment's own observer receives. Between onCreateView and
 * onDestroyView, a location update re-sorts the current data and a filter change replaces it. Both
 * paths go through reloadData, which feeds the single StationListAdapter.
 */
package com.quademex.azs.blocks.stations.list;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quademex.azs.R;
import com.quademex.azs.data.Cache;
import com.quademex.azs.data.IUserCallback;
import com.quademex.azs.data.Station;
import com.quademex.azs.data.UserLocation;
import com.quademex.azs.data.requests.FetchPetrolStationsAsyncTask;
import com.quademex.azs.lib.bn_observer.BnObservingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StationListFragment extends Fragment {
    public StationListFragment(){}

    /*
    PROPERTIES
     */

    private ListView mListView;
    private SwipeRefreshLayout mRefreshControl;
    /**
     * The stations currently shown, unsorted. They come from Station.getFiltered or from a filter
     * notification, and reloadData reads them again on every call.
     */
    private List<Station> mData;

    /*
    OVERRIDE
    */

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // With no container, no view is built and no observers are registered, so onDestroyView
        // only removes observers that were never added.
        if (container == null) {
            return null;
        }

        mData = Station.getFiltered();

        View result = inflater.inflate(R.layout.station_list_subview, container, false);

        this.mListView = (ListView) result.findViewById(R.id.listView);
        this.mRefreshControl = (SwipeRefreshLayout) result.findViewById(R.id.swipeViewStation);

        this.mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FetchPetrolStationsAsyncTask fetchPetrolStationsAsyncTask = new FetchPetrolStationsAsyncTask(new IUserCallback() {
                    @Override
                    public void dataUpdated(int sender, int result, String error) {
                        // The spinner stops whatever the result; on failure the list keeps its
                        // current data.
                        mRefreshControl.setRefreshing(false);
                        if (result == FetchPetrolStationsAsyncTask.FETCH_PETROL_STATION_SUCCESS) {
                            // The list is not reloaded here directly. The notification reaches
                            // mFilterChangedObserver, which replaces mData and calls reloadData.
                            BnObservingService.getInstance().postNotification("kStationFiltersChangedNotification", Station.getFiltered());
                            Cache.markUpdated("petrol_stations_updated");
                        }
                    }
                }, Station.getLastUpdatedAt());
                fetchPetrolStationsAsyncTask.execute();
            }
        });

        // Registered only after mListView is set, because the observers call reloadData, which
        // uses it. onDestroyView removes them so that no updates reach a destroyed view.
        BnObservingService.getInstance().addObserver("kUserLocationUpdatedNotification", this.mUserLocationUpdateObserver);
        BnObservingService.getInstance().addObserver("kStationFiltersChangedNotification", this.mFilterChangedObserver);
        // First fill of the list, with the data read just above.
        reloadData();

        return result;
    }

    @Override
    public void onDestroyView() {
        BnObservingService.getInstance().removeObserver("kUserLocationUpdatedNotification", this.mUserLocationUpdateObserver);
        BnObservingService.getInstance().removeObserver("kStationFiltersChangedNotification", this.mFilterChangedObserver);
        super.onDestroyView();
    }

    /*
    PUBLIC
    */

    private final Observer mUserLocationUpdateObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            reloadData();
        }
    };

    private final Observer mFilterChangedObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The notification argument must be a List of Station. Any other type fails once
            // reloadData iterates it.
            mData = (List<Station>) arg;
            reloadData();
        }
    };

    public void reloadData(){
        // While mData is null the list is left as it is.
        if (this.mData != null) {
            // Копируем массив obj
            List<Station> validData = new ArrayList<>();
            for (Station f : this.mData) {
                validData.add(f);
            }

            // Если определена геолокация
            final Location finalUserLocation = UserLocation.getInstance().getLocation();

            if (finalUserLocation != null) {
                Collections.sort(validData, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Station f1 = (Station) o1;
                        Station f2 = (Station) o2;

                        // Получаем расстояние
                        float distance1 = f1.getLocation().distanceTo(finalUserLocation);
                        float distance2 = f2.getLocation().distanceTo(finalUserLocation);

                        // Сравниваем
                        if (distance1 > distance2) {
                            return 1;
                        } else if(distance1 == distance2) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            } else {
                // Иначе сортируется по номеру станции
                Collections.sort(validData, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Station f1 = (Station) o1;
                        Station f2 = (Station) o2;

                        // Получаем номера
                        int number1 = numberStation(f1.getNumber());
                        int number2 = numberStation(f2.getNumber());

                        // Сравниваем
                        if (number1 > number2) {
                            return 1;
                        } else if (number1 == number2) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            }

            // Устанавливаем в адаптер
            Station[] data = new Station[validData.size()];
            validData.toArray(data);

            // The first call creates the adapter. Later calls swap its array and notify, so the
            // ListView rebinds its rows without a new adapter.
            if (this.mListView.getAdapter() == null) {
                StationListAdapter stationListAdapter = new StationListAdapter(getActivity(), R.layout.station_list_item, data);
                this.mListView.setAdapter(stationListAdapter);
            } else {
                StationListAdapter stationListAdapter = (StationListAdapter) this.mListView.getAdapter();
                stationListAdapter.setData(data);
                stationListAdapter.notifyDataSetChanged();
            }
        }
    }

    /*
    PRIVATE
    */

    private static boolean isNumeric(String str)
    {
        // Parts coming from numberStation never contain a dot, so there this only rejects empty
        // parts.
        return str != null && str.matches("[0-9.]+");
    }

    private static int numberStation(String number)
    {
        // Every run of digits is concatenated in order. For example, "№12-3" splits into "", "12"
        // and "3", which gives "123" and so 123. The empty parts produced by leading non-digits
        // are skipped.
        String result = "";
        StringBuilder filtered = new StringBuilder();
        String[] parts = number.split("\\D");
        for (String s : parts) {
            if (isNumeric(s)) {
                filtered.append(s);
                result = filtered.toString();
            }
        }
        // A number with no digits leaves result empty, so parseInt throws NumberFormatException,
        // as it does for a digit run beyond int range. A null number fails at split.
        return Integer.parseInt(result);
    }


}
