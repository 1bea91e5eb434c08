/*
 * Shows one station's details: it looks the station up by the "station_id" extra, fills the title
 * and address, wires a route button that hands the station's coordinates to Google Maps
 * navigation, and lists the station's features grouped under section headers. The feature list
 * reuses Station.getFilterData, the same section data the filter menu is built from, and uses
 * reflection to ask the station which of those properties are true. The up button in the action
 * bar closes the activity.
 */
package com.quademex.azs.blocks.stations;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.quademex.azs.R;
import com.quademex.azs.blocks.stations.detail.StationDetailSectionedAdapter;
import com.quademex.azs.data.Station;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;
import com.quademex.azs.lib.ui.sectioned_list_view.ISectionedListItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListEntryItem;
import com.quademex.azs.lib.ui.sectioned_list_view.SectionedListSectionItem;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationDetailActivity extends BnActivity  {

    /**
     * Loaded once in onCreate and read again later by the route button's click handler.
     */
    private Station mStation = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.station_detail);

        // The extra is matched against the station's number property, and first() keeps a single
        // row from the query result.
        String stationId = this.getIntent().getExtras().getString("station_id");
        mStation = Select
                .from(Station.class)
                .where(Condition.prop("number")
                        .eq(stationId))
                .first();

        // titleTextView is not declared in this class, so it comes from BnActivity.
        titleTextView.setText(mStation.getNumber());


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true); // show up button

        TextView addressTextView = findViewById(R.id.addressTextView);
        addressTextView.setText("Адрес: " + mStation.getAddress());

        Button routeButton = findViewById(R.id.routeButton);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With getGeoX 55.7 and getGeoY 37.6 the URI becomes
                    // google.navigation:q=55.7,37.6; because the package is restricted,
                    // startActivity throws when Google Maps is missing, and the catch then shows
                    // the route error toast.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + mStation.getGeoX() + "," + mStation.getGeoY());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }catch (Exception ignore){
                    Toast.makeText(StationDetailActivity.this, R.string.bn_error_route,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

         ListView sectionedListView = findViewById(R.id.station_detail_list);
        ArrayList<ISectionedListItem> listItems = new ArrayList<>();

        List<HashMap<String, Object>> filterCollectionList = Station.getFilterData(this);
        for (HashMap<String, Object> section : filterCollectionList) {

            String[] propertyNamesList = (String[]) section.get("value");

            // A section header is added only before its first true property, so a section where
            // the station has nothing stays out of the list.
            boolean isAddSection = Boolean.FALSE;
            for (String propertyName : propertyNamesList) {
                try {
                    Class<?> _class = mStation.getClass();
                    // A property name such as shop becomes the getter isShop; it must be declared
                    // on Station itself, because getDeclaredMethod does not search superclasses.
                    Method method = _class.getDeclaredMethod("is" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1));

                    Boolean result = (Boolean) method.invoke(mStation);
                    if (result) {

                        if (!isAddSection) {
                            listItems.add(new SectionedListSectionItem((String) section.get("header")));
                            isAddSection = Boolean.TRUE;
                        }

                        listItems.add(new SectionedListEntryItem(Station.getNameFromProperty(this, propertyName), ""));
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException re) {
                    //no method with getter
                }
            }
        }

        StationDetailSectionedAdapter sectionedAdapter = new StationDetailSectionedAdapter(this, listItems);

        sectionedListView.setAdapter(sectionedAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu without adding any items to it.
        return true;
    }
}
