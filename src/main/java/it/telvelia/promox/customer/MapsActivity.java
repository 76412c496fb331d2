/*
 * Lets the user choose their position either from the device's GPSTracker or by typing a place
 * name that the platform Geocoder resolves. The choice is saved in the "userdetails" preferences
 * under ".userManualPosition", ".userLat", ".userLng" and ".userLocation". onCreate restores the
 * saved mode, wires the switch, text field and search button, then calls enableForm to set which
 * controls are usable. onResume draws a marker at the coordinates read in onCreate. The switch,
 * attemptSearch and enableSearch all overwrite the shared location field from the text box.
 */
package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.telvelia.promox.customer.service.GPSTracker;

import java.io.IOException;
import java.util.List;

public class MapsActivity extends GenericActivity {
	private GoogleMap googleMap;
	
	/**
	 * Mirrors the switch and ".userManualPosition": true means the typed place is used instead of
	 * GPS.
	 */
	private boolean manualPosition;
	
	/**
	 * Holds the last text read from the field, or the saved ".userLocation" at start-up. It is
	 * trimmed in attemptSearch and enableSearch but not in the switch listener.
	 */
	private String location;
	
	private ImageButton searchButton;
	
	private EditText locationText;
	
	private SharedPreferences userDetails;
	
	/**
	 * userLat and userLng are read once in onCreate and used only by initMap. Later GPS or search
	 * results are written to preferences without updating these fields.
	 */
	private Double userLat;
	
	private Double userLng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		
		// set up the action bar
        final ActionBar actionBar = getActionBar();
        if(actionBar!=null){
        final View customActionBarView = getLayoutInflater().inflate(
                R.layout.custom_action_bar, new LinearLayout(this), false);
        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			actionBar.setHomeButtonEnabled(true);
        }
		
		userDetails = this.getSharedPreferences("userdetails", MODE_PRIVATE);
		manualPosition = userDetails.getBoolean(".userManualPosition", false);
		// Coordinates are stored as strings. A missing key falls back to "0", so with nothing
		// saved the map opens at latitude 0, longitude 0.
		String userLatStr = userDetails.getString(".userLat", "0");
		String userLngStr = userDetails.getString(".userLng", "0");
		userLat = Double.valueOf(userLatStr); 
		userLng = Double.valueOf(userLngStr);
		
		Switch manualPositionSwitch = (Switch) findViewById(R.id.manualPositionSwitch);
		// The state is restored before the listener is attached, so it does not fire here. That
		// matters because locationText is still unassigned at this point.
		manualPositionSwitch.setChecked(manualPosition);
		manualPositionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        // Enabling or disabling the form comes first; the saved flag is then updated so it
		        // matches the switch.
		        enableForm(isChecked);
		        manualPosition = isChecked;
		        userDetails.edit().putBoolean(".userManualPosition", isChecked).apply();
            	
		        // Turning manual mode off takes a fresh GPS fix. It drops the saved place name so
		        // the stored coordinates are no longer tied to a typed place.
		        if(!manualPosition){
            		GPSTracker gps = new GPSTracker(MapsActivity.this);
            	    if(gps.canGetLocation()){
            	        // Get latitude of the current location
            	        Double lat = gps.getLatitude();
            	        // Get longitude of the current location
            	        Double lng = gps.getLongitude();
            	        userDetails.edit().remove(".userLocation").apply();
            	        userDetails.edit().putString(".userLat", lat.toString()).apply();
            	        userDetails.edit().putString(".userLng", lng.toString()).apply();
            	        LatLng point = new LatLng(lat, lng);
            	        MarkerOptions markerPoint = new MarkerOptions().position(point).draggable(true);
            	        // Zoom level 13 is used here, in attemptSearch and in initMap.
            	        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13));
            			googleMap.addMarker(markerPoint);
            	    }else{
            	        // Can't get location.
            	        // GPS or network is not enabled.
            	        // Ask user to enable GPS/network in settings.
            	        gps.showSettingsAlert();
            	    }
            	}else{
				location = locationText.getText().toString();
				// An empty field only clears the saved place name; the previously saved
				// coordinates are kept.
				if(!location.isEmpty()){
					attemptSearch();
				}else{
					userDetails.edit().remove(".userLocation").apply();
				}				
            	}		    
		    }
		});
		
		locationText = (EditText) findViewById(R.id.location);
		location = userDetails.getString(".userLocation", null);
		// The saved text is shown only in manual mode, so GPS mode starts with an empty field and
		// a disabled search button.
		if(manualPosition&&location!=null){
			locationText.setText(location);
		}
		
		locationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning true consumes the editor action, so the keyboard does not handle it
                // further.
                if (id == R.id.searchBtn || id == EditorInfo.IME_NULL) {
                	attemptSearch();
                    return true;
                }
                return false;
            }
        });
		
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
    	    public void onTextChanged(CharSequence s, int start, int before, int count){
    	    }
    	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	    }
    	      public void afterTextChanged(Editable s) {
    	    	  // Every edit re-checks the button; text that is only whitespace counts as empty.
    	    	  enableSearch(!locationText.getText().toString().trim().isEmpty());
    	      }
    	};
    	
    	locationText.addTextChangedListener(fieldValidatorTextWatcher);
		
		searchButton = (ImageButton)findViewById(R.id.searchBtn);
		searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	attemptSearch();
            }
        });
		
		googleMap = ((MapFragment) getFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		
		// This must run after both locationText and searchButton are assigned, since enableForm
		// and enableSearch use both.
		enableForm(manualPosition);
	}
	
	/**
	 * Hides the keyboard, then geocodes the trimmed text and asks for at most one match. Only a
	 * match that has both latitude and longitude is saved and shown with a draggable marker. If
	 * there is no Geocoder backend, no match, or no coordinates, nothing changes.
	 */
	private void attemptSearch(){
		hideSoftKeyboard();
		
		if (Geocoder.isPresent()) {
			location = locationText.getText().toString().trim();
			LatLng point = null;
			try {
				Geocoder gc = new Geocoder(this);
				List<Address> addresses = gc.getFromLocationName(location, 1); // get the found Address Objects
				if(addresses!=null&&addresses.size()>0){
	                Address address = addresses.get(0); // A Address object have a lot of attributes.

	                if(address.hasLatitude()&&address.hasLongitude()){
	                	Double lat = address.getLatitude();
	    		        Double lng = address.getLongitude();
	    		        userDetails.edit().putString(".userLocation", location).apply();
	    		        userDetails.edit().putString(".userLat", lat.toString()).apply();
	    		        userDetails.edit().putString(".userLng", lng.toString()).apply();
	                	
						point = new LatLng(address.getLatitude(), address.getLongitude());
						MarkerOptions markerPoint = new MarkerOptions().position(point).draggable(true);
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13));
						googleMap.addMarker(markerPoint);						
	                }
				}
			} catch (IOException e) {
				// A lookup that throws IOException is only logged; the saved position stays as it
				// was.
				Log.e(TAG, e.getMessage(), e);				
			}
		}
	}
	
	/**
	 * Places a non-draggable marker at the coordinates loaded in onCreate.
	 */
	private void initMap() {
		LatLng point = new LatLng(userLat, userLng);
		MarkerOptions markerPoint = new MarkerOptions().position(point);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13));
		googleMap.addMarker(markerPoint);
	}

	@Override
	public void onResume() {
	super.onResume();
	    // onResume always follows onCreate, so googleMap is already assigned here. A marker is
	    // added on every resume.
	    initMap();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@SuppressLint("NewApi")
	private void enableForm(boolean enable){
		locationText.setEnabled(enable);		
		enableSearch(enable);	
	}
	
	private void enableSearch(boolean enable){
		// This step also overwrites the location field, so every toggle or edit refreshes it.
		location = locationText.getText().toString().trim();
		if(enable&&!location.isEmpty()){
			searchButton.setEnabled(true);
			searchButton.setImageResource(R.drawable.ic_action_search);
		}else{
			searchButton.setEnabled(false);
			searchButton.setImageResource(R.drawable.ic_action_search_disabled);
		}
	}
}
