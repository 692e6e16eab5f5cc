/*
 * Shows an agenda of events for the category passed in the launching intent's extras. Events load
 * page by page through the inner CBQuery task, which calls the remote API when the network is up
 * and reads the local SQLite database when it is not. Picking a calendar day, choosing a city and
 * scrolling to the list footer each reset or continue paging and start a new CBQuery, but only
 * when no earlier query is still running. The activity and the task share the paging state:
 * actualPage, totalItems and loadingMore. paintContent advances the page and uses the reported
 * total to decide whether more events can load.
 */
package com.peltara.costabravacentre;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltara.costabravacentre.adapter.AdapterCity;
import com.peltara.costabravacentre.adapter.AdapterEvent;
import com.peltara.costabravacentre.common.Common;
import com.peltara.costabravacentre.object.CBCity;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBEvent;
import com.peltara.costabravacentre.object.CBType;
import com.peltara.costabravacentre.sqlite.MySQLiteHelper;
import com.squareup.timessquare.CalendarPickerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item click listener for both the event list and the city list, and onItemClick tells
 * them apart by view id.
 */
public class CBAgenda extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Static reference set in onCreate and used as the context for every CBQuery and for parsing
	 * events, so it points at the most recently created instance.
	 */
	static Activity myActivity;

	private LinearLayout actionBarBackBtn;
	private TextView actionBarText;
	private RelativeLayout actionBarColor;

	private FrameLayout listShadow;
	private LinearLayout listCityBottom;

	/**
	 * Built from the intent extras, it supplies the toolbar colour and title and is passed to the
	 * city adapter.
	 */
	private CBType selectedType;

	ListView listViewCity;
	View loadMoreView;
	ProgressBar loadMoreSpinner;
	FrameLayout loadMoreHeader;
	TextView loadMoreText;
	ArrayList<CBEvent> myEvents;
	AdapterEvent adapterEvents;
	
	AdapterCity adapterCities;

	/**
	 * The last query started, which is the only handle used to refuse a second concurrent query
	 * and to cancel it in onDestroy.
	 */
	CBQuery tascaActual;

	private CalendarPickerView agendaCalendar;

	Calendar selectedDayCalendar;
	boolean firstTime;

	/**
	 * The day picked in the calendar, as year-month-day. It stays empty until a day is picked, and
	 * while it is empty the local fallback loads events from the current moment on.
	 */
	String selectedDayString = "";

	private LinearLayout btnCalendar;
	private LinearLayout btnCity;
	
	ArrayList<CBCity> myCities = null;

	/**
	 * -1 stands for all cities and matches the id of the first entry that paintSpinnerCities(List)
	 * prepends.
	 */
	int idCity=-1;
	
	TextView offLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cbagenda);
		myActivity = this;

		tascaActual = null;
		
		offLine = (TextView) findViewById(R.id.text_offline);
		
		listViewCity = (ListView) findViewById(R.id.CBList_list_city);
		listShadow = (FrameLayout) findViewById(R.id.CBList_filter_shadow);
		listCityBottom = (LinearLayout) findViewById(R.id.CBList_list_city_layout);

		listViewCity.setOnItemClickListener(this);

		// The selectable range runs from today to one year from now.
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);

		selectedDayCalendar = null;

		agendaCalendar = (CalendarPickerView) findViewById(R.id.calendar_view);

		final Date today = new Date();

		agendaCalendar.init(today, nextYear.getTime())
				.withSelectedDate(today);

		agendaCalendar.init(today, nextYear.getTime());

		agendaCalendar
				.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

					@Override
					public void onDateUnselected(Date date) {
					}

					@Override
					public void onDateSelected(Date date) {
						// Taps made while a query is running are ignored, so only one page request
						// is in flight and no page is appended twice.
						if (tascaActual==null || (tascaActual!=null && tascaActual.getStatus()!= AsyncTask.Status.RUNNING)){
							loadMoreText.setText(R.string.load_more_yep);
							loadMoreSpinner.setVisibility(View.VISIBLE);

							selectedDayCalendar = Calendar.getInstance();
							selectedDayCalendar.setTime(date);

							// Calendar months are zero based, so month index 2 and day 5 become
							// "-03-05", with both padded to two digits.
							selectedDayString = selectedDayCalendar
									.get(Calendar.YEAR)
									+ "-"
									+ String.format("%02d", selectedDayCalendar.get(Calendar.MONTH) + 1)
									+ "-"
									+ String.format("%02d",selectedDayCalendar.get(Calendar.DAY_OF_MONTH));

							// A new day restarts paging at page 0 and empties the list before that
							// day's first page arrives.
							actualPage = 0;
							totalItems = 0;
							adapterEvents.clear();
							adapterEvents.notifyDataSetChanged();

							// Picking a day also switches from the calendar back to the event
							// list.
							if (listViewEvents.getVisibility() == View.GONE) {
								agendaCalendar.setVisibility(View.GONE);
								listViewEvents.setVisibility(View.VISIBLE);
								btnCalendar.setSelected(false);
							}

							tascaActual = (CBQuery) new CBQuery(myActivity,
									actualPage, loadMoreSpinner,
									selectedDayString, idCity).execute();
						}
					}
				});

		Bundle bundle = this.getIntent().getExtras();
		selectedType = new CBType(bundle);
		
		listCityBottom.setBackgroundColor(getResources().getColor(selectedType.getColor()));

		actionBarColor = (RelativeLayout) findViewById(R.id.actionbar_cbagenda);
		actionBarText = (TextView) findViewById(R.id.actionbar_title);
		actionBarColor.setBackgroundColor(getResources().getColor(
				selectedType.getColor()));

		actionBarText.setText(selectedType.getName());

		Typeface faceBody = Typeface.createFromAsset(getAssets(),
				CBConstant.fontCostaBrava);
		actionBarText.setTypeface(faceBody);

		// The footer is inflated without a parent and serves as both the loading spinner and the
		// "no more events" message.
		loadMoreView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.loadmore_events, null, false);
		loadMoreSpinner = (ProgressBar) loadMoreView
				.findViewById(R.id.load_more_spinner);
		loadMoreHeader = (FrameLayout) loadMoreView
				.findViewById(R.id.load_more_header);
		loadMoreText = (TextView) loadMoreView
				.findViewById(R.id.load_more_text);
		loadMoreView.setClickable(false);

		listViewEvents = (ListView) findViewById(R.id.CBAgenda_list);

		myEvents = new ArrayList<CBEvent>();
		adapterEvents = new AdapterEvent(this, R.layout.row_event,
				myEvents);

		// The footer is added before the adapter is set, and it counts in the list's item count,
		// which the scroll check below relies on.
		listViewEvents.addFooterView(loadMoreView);
		listViewEvents.setOnItemClickListener(this);
		listViewEvents.setAdapter(adapterEvents);
		listViewEvents.setDividerHeight(0);

		actionBarBackBtn = (LinearLayout) findViewById(R.id.btn_back);
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the calendar is open, back returns to the list; only otherwise does it
				// close the activity.
				if (btnCalendar.isSelected()) {

					if (listViewEvents.getVisibility() == View.GONE) {
						agendaCalendar.setVisibility(View.GONE);
						listViewEvents.setVisibility(View.VISIBLE);
					}
					btnCalendar.setSelected(false);
				} else {
					finish();
				}

			}
		});

		listViewEvents
				.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						
						// The footer is the last item, so it is in view when first plus visible
						// equals the total. For example, with first 8, visible 5 and total 13, a
						// next page is requested.
						int elementsVisibles = firstVisibleItem
								+ visibleItemCount;
						
						if (elementsVisibles == totalItemCount && loadingMore) {
							
							if (tascaActual==null || (tascaActual!=null && tascaActual.getStatus()!= AsyncTask.Status.RUNNING)){
								loadMoreText.setText(R.string.load_more_yep);
								loadMoreSpinner.setVisibility(View.VISIBLE);
								
								tascaActual = (CBQuery) new CBQuery(myActivity,
										actualPage, loadMoreSpinner,
										selectedDayString, idCity).execute();
							}
						}
					}
				});

		// Both toolbar buttons start hidden. The calendar button appears once a query finishes,
		// and the city button appears once cities are painted.
		btnCalendar = (LinearLayout) findViewById(R.id.btn_calendar);
		btnCalendar.setVisibility(View.GONE);
		btnCalendar.setSelected(false);

		btnCalendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnCalendar.isSelected()) {

					if (listViewEvents.getVisibility() == View.GONE) {
						agendaCalendar.setVisibility(View.GONE);
						listViewEvents.setVisibility(View.VISIBLE);
					}
					btnCalendar.setSelected(false);
				} else {
					if (agendaCalendar.getVisibility() == View.GONE) {
						listViewEvents.setVisibility(View.GONE);
						agendaCalendar.setVisibility(View.VISIBLE);
					}
					btnCalendar.setSelected(true);
				}

			}
		});
		
		btnCity = (LinearLayout) findViewById(R.id.btn_city);
		btnCity.setVisibility(View.GONE);
		btnCity.setSelected(false);

		btnCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnCity.isSelected()) {
					listShadow.setVisibility(View.GONE);
					listCityBottom.setVisibility(View.GONE);

					btnCity.setSelected(false);
				} else {
					listShadow.setVisibility(View.VISIBLE);
					listCityBottom.setVisibility(View.VISIBLE);
					
					btnCity.setSelected(true);
				}
			}
		});

	}

	/**
	 * Online variant: it builds the cities from the reply's "data" array as given, adds no entry
	 * and marks no selection here, and leaves the city panel closed.
	 */
	private void paintSpinnerCities(JSONObject jsonCities) throws JSONException {
		myCities  = CBCity.getCities(jsonCities.getJSONArray("data"), getBaseContext());
		
		adapterCities = new AdapterCity(CBAgenda.this, R.layout.row_category,myCities, selectedType);
		
		listViewCity.setAdapter(adapterCities);
		listViewCity.setDividerHeight(0);
		
		btnCity.setVisibility(View.VISIBLE);
		
		listCityBottom.setVisibility(View.GONE);
		listShadow.setVisibility(View.GONE);
	}
	
	/**
	 * Offline variant: it prepends an "all cities" entry with id -1, then marks only the entry
	 * whose id equals idCity. On the first fill idCity is -1, so the first entry ends up selected.
	 */
	private void paintSpinnerCities(List<CBCity> arrayCities) {
		
		myCities  = new ArrayList<CBCity>();
		
		CBCity firstCity = new CBCity(-1, getBaseContext().getResources().getString(R.string.cb_all_cities), true);
		myCities.add(firstCity);
		
		myCities.addAll(arrayCities);
		
		adapterCities = new AdapterCity(CBAgenda.this, R.layout.row_category,myCities, selectedType);
		
		listViewCity.setAdapter(adapterCities);
		listViewCity.setDividerHeight(0);
		
		btnCity.setVisibility(View.VISIBLE);
		
		listCityBottom.setVisibility(View.GONE);
		listShadow.setVisibility(View.GONE);
		
		for (int cc = 0; cc < myCities.size(); cc++) {
			if (idCity == myCities.get(cc).getId()) {
				myCities.get(cc).setSelected(true);
				idCity = myCities.get(cc).getId();
			} else {
				myCities.get(cc).setSelected(false);
			}
		}
	
		adapterCities.notifyDataSetChanged();
	}

	
	/**
	 * actualPage is the next page index to request, totalItems is the total the server reports,
	 * and loadingMore decides whether reaching the footer requests another page.
	 */
	ListView listViewEvents;
	private int actualPage = 0;
	int totalItems = 0;
	boolean loadingMore = true;

	/**
	 * It takes either an online page in jsonResult or a local result set in arrayEvents, and reads
	 * arrayEvents only when jsonResult is null.
	 */
	private void paintContent(JSONObject jsonResult, List<CBEvent> arrayEvents)
			throws JSONException {
		ArrayList<CBEvent> newList = null;
		
		if (jsonResult != null) {
			if (jsonResult.has("data")) {
				newList = CBEvent.getEvents(jsonResult.getJSONArray("data"),
						myActivity);
				
				// The page advances only when the reply has "data". A reply without it leaves
				// actualPage as it was, so the next request asks for the same page.
				actualPage++;
			} else {
				newList = new ArrayList<CBEvent>();
			}

			myEvents.addAll(newList);
		} else {
			myEvents.addAll(arrayEvents);
		}

		adapterEvents.notifyDataSetChanged();

		if (jsonResult != null) {
			if (jsonResult.has("pagination")) {
				try {
					totalItems = Integer.valueOf(jsonResult.getJSONObject(
							"pagination").getString("total_records"));
					
					
					// If the server reports 45 records and 20 are loaded, paging continues. Once
					// 45 are loaded, the equal case stops it and shows the no-events text.
					if (totalItems > myEvents.size()) {
						loadingMore = true;
						loadMoreText.setText(R.string.load_more_yep);
					} else if (totalItems >= myEvents.size()) {
						loadingMore = false;
						loadMoreSpinner.setVisibility(View.GONE);
						loadMoreHeader.setVisibility(View.VISIBLE);
						loadMoreText.setText(R.string.load_more_no_events);
					}

				} catch (NumberFormatException e) {
					e.printStackTrace();
					loadingMore = false;
					loadMoreSpinner.setVisibility(View.GONE);
					loadMoreHeader.setVisibility(View.VISIBLE);
					loadMoreText.setText(R.string.load_more_no_events);
				} catch (JSONException e) {
					e.printStackTrace();
					loadingMore = false;
					loadMoreSpinner.setVisibility(View.GONE);
					loadMoreHeader.setVisibility(View.VISIBLE);
					loadMoreText.setText(R.string.load_more_no_events);
				}
			}

		} else {
			// Local results arrive all at once, so the total is whatever was loaded and paging
			// stops.
			totalItems = myEvents.size();
			loadingMore = false;
			loadMoreSpinner.setVisibility(View.GONE);
			loadMoreHeader.setVisibility(View.VISIBLE);
			loadMoreText.setText(R.string.load_more_no_events);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A query still pending or running is cancelled, so its result is not painted after the
		// activity is destroyed.
		if (tascaActual != null
				&& !tascaActual.getStatus().equals(AsyncTask.Status.FINISHED)){
				tascaActual.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The two lists share this listener and are told apart by their view ids.
		switch (l.getId()) {
		case R.id.CBAgenda_list:
			// The load-more footer sits at the position after the last event and opens nothing.
			if (position >= adapterEvents.getCount())
				break;
			Intent intentEvents = new Intent(this, CBPoiEvent.class);
			intentEvents
					.putExtras(adapterEvents.getItem(position).getBundle());

			startActivity(intentEvents);
			break;
		case R.id.CBList_list_city:
			if (btnCity.isSelected()) {
				listShadow.setVisibility(View.GONE);
				listCityBottom.setVisibility(View.GONE);
				
				btnCity.setSelected(false);
				
				
				// Entries are compared with equals against the tapped entry. The tapped entry
				// becomes selected and its id is stored in idCity, and every other entry is
				// cleared.
				for (int cc = 0; cc < myCities.size(); cc++) {
					if (myCities.get(position).equals(myCities.get(cc))) {
						myCities.get(cc).setSelected(true);
						idCity = myCities.get(cc).getId();
					} else {
						myCities.get(cc).setSelected(false);
					}
				}
		
				adapterCities.notifyDataSetChanged();
				
				// If a query is still running, the new idCity is kept for the next query but no
				// reload starts now. Otherwise the list and paging state are reset and page 0 is
				// requested for the chosen city.
				if (tascaActual==null || (tascaActual!=null && tascaActual.getStatus()!= AsyncTask.Status.RUNNING)){
					loadMoreText.setText(R.string.load_more_yep);
					loadMoreSpinner.setVisibility(View.VISIBLE);
					
					adapterEvents.clear();
					totalItems = 0;
					loadingMore = true;
					actualPage = 0;
					
					tascaActual = (CBQuery) new CBQuery(myActivity,
							actualPage, loadMoreSpinner,
							selectedDayString, idCity).execute();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The constructor copies the page, day and city, so each request keeps the values it was
	 * started with even if the activity's fields change before it runs.
	 */
	public class CBQuery extends AsyncTask<String, Void, String> {

		private Context context;
		private ProgressBar loadMoreSpinner;
		private JSONObject jsonResult;
		private JSONObject jsonResultCities;

		private int actualPage;
		private String date;
		private int idCity;

		public CBQuery(Context context, int actualPage,
				ProgressBar loadMoreSpinner, String selectedDate, int idCity) {
			this.context = context;
			this.actualPage = actualPage;
			this.loadMoreSpinner = loadMoreSpinner;
			jsonResult = null;
			jsonResultCities = null;
			this.idCity = idCity;
			this.date = selectedDate;
		}

		@Override
		protected void onPreExecute() {
			// The footer header is hidden for the first page and shown for later pages, under the
			// events already listed.
			loadMoreSpinner.setVisibility(View.VISIBLE);
			if (actualPage > 0)
				loadMoreHeader.setVisibility(View.VISIBLE);
			else
				loadMoreHeader.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			// With no network both replies stay null, which sends onPostExecute to the database
			// path.
			if (Common.isNetworkAvailable(context)) {
				
				jsonResult = CBApi.cbEVENTS(context, actualPage, date, idCity);
				
				// Cities are requested only while none have been loaded, which in practice means
				// on the first online query.
				if (myCities ==null)
					jsonResultCities = CBApi.cbCITIES(context, -1, -1, false);
			}

			return "end";
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				if (!Common.isNetworkAvailable(context))
					offLine.setVisibility(View.VISIBLE);
				
				// createDataBase runs before any read, so the database exists before openDataBase
				// is called below.
				MySQLiteHelper myDbHelper = new MySQLiteHelper(context);

				try {
					myDbHelper.createDataBase();
				} catch (IOException e) {
					throw new Error("Unable to create database");
				}
				
				if (jsonResultCities!= null){
					// A reply counts as successful only when request.error ends in "00". Any other
					// cities reply hides the city button.
					if (jsonResultCities.has("request")
							&& jsonResultCities
									.getJSONObject("request")
									.getString("error")
									.endsWith("00")) {
						paintSpinnerCities(jsonResultCities);
					}else{
						btnCity.setVisibility(View.GONE);
					}
				}else if (myCities == null){
					// Offline, the cities come from the local database; later pages keep them.
					try {
						myDbHelper.openDataBase();
						
						List<CBCity> allCities = myDbHelper.getAllCity(-1, -1, false);
	
						paintSpinnerCities(allCities);
						
					} catch (SQLException sqle) {
						throw sqle;
					}
				}
	
				// A successful reply is appended as the next page. A null reply means no network
				// call was made, and events are read locally instead.
				if (jsonResult != null) {
					if (jsonResult.has("request")
							&& jsonResult.getJSONObject("request")
									.getString("error").endsWith("00")) {
						paintContent(jsonResult, null);
					} else {
						// Any other reply ends the paging, and a failed call shows its message.
						totalItems = 0;
						loadingMore = false;
						loadMoreText.setText(R.string.load_more_no_events);
						loadMoreHeader.setVisibility(View.VISIBLE);
						loadMoreSpinner.setVisibility(View.GONE);
						if (jsonResult.has("exception"))
							Toast.makeText(context.getApplicationContext(),
									jsonResult.get("exception").toString(),
									Toast.LENGTH_LONG).show();
					}
				} else {
	
					try {
						myDbHelper.openDataBase();
						List<CBEvent> allEvents;
	
						// When a day is chosen, that day is used as both the start and the end
						// bound of the local query.
						if (date != null && !date.equals("")) {
							// aqui vendra el PARAMETRO DEL CALENDAR
							allEvents = myDbHelper.getAllEvent(idCity,
									date, date,
									Common.getMyLanguageCode(context),
									context);
						} else {
	
							// With no day chosen, the local query starts at the current moment and
							// gets an empty end bound.
							Calendar actual_date_calendar = Calendar
									.getInstance();
							String actual_date = Common.getCalendarString(
									actual_date_calendar,
									Common.dateFormatComplet);
	
							allEvents = myDbHelper.getAllEvent(idCity,
									actual_date, "",
									Common.getMyLanguageCode(context),
									context);
						}
	
						// jsonResult is null here, so paintContent appends the whole local set and
						// stops paging.
						paintContent(jsonResult, allEvents);
	
					} catch (SQLException sqle) {
						totalItems = 0;
						loadingMore = false;
						loadMoreSpinner.setVisibility(View.GONE);
						loadMoreHeader.setVisibility(View.VISIBLE);
						loadMoreText.setText(R.string.load_more_no_events);
						throw sqle;
					}
				}
	
				// The helper is closed only on this normal path. A thrown SQLException leaves this
				// method before reaching it.
				if (myDbHelper != null) {
					myDbHelper.close();
				}
			}catch(JSONException e){
				// A malformed reply ends paging and shows the no-events footer.
				totalItems = 0;
				loadingMore = false;
				loadMoreHeader.setVisibility(View.VISIBLE);
				loadMoreText.setText(R.string.load_more_no_events);
				loadMoreSpinner.setVisibility(View.GONE);
				jsonResult = null;
				e.printStackTrace();
			}

			// The calendar button becomes visible after any query whose post-processing returns
			// without throwing.
			btnCalendar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled() {
			cancel(true);
		}
	}
	
}
