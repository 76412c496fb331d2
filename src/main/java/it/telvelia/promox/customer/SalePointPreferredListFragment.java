package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncFetchSalePoint;
import it.telvelia.promox.customer.asynctask.AsyncFetchSalePointList;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshBase;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.dialog.SalePointMenuOptionsDialog;
import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.List;

/**
 * Classe per la gestione del fragment che mostra l'elenco dei punti vendita preferiti
 * 
 */
@SuppressLint("ValidFragment")
public class SalePointPreferredListFragment extends Fragment {
	
	// TAG
	public static final String FRAGMENT_TAG = SalePointPreferredListFragment.class.getSimpleName();
	
	// Lista di punti vendita
	private List<SalePoint> salePointList;
	
	/**
	 * This is an index into salePointList. List positions are one higher, so the long-press
	 * handler subtracts 1. It is used later by refreshAfterDeletePromo.
	 */
	private int salePointPosToRemove;
	
	private TextView noResult;
	
	// ListView per la visualizzazione del contenuto con opzione per il refreshing
	private PullToRefreshListView pulltorefresh;
	// ListView interna contenuta in pulltorefresh (necessaria per impostare l'adapter)
	private ListView listView;
	// Pulsante nel footer per caricare altri elementi
	private Button addMoreBtn;
	
	private ImageFetcher mImageFetcher;
	
	private View footer = null;
	private SalePointListFragmentAdapter adapter = null;
	private SharedPreferences userDetails = null;

	private long userId;
	// Progress bar
	private ProgressBar progressBar;
	// Numero della pagina di contenuto
	private int page = 1;
	// Numero di elementi per pagina
	private int pageItems;
	
	// Indica se ho richiesto una nuova pagina di contenuto
	private boolean newPage = false;
	
	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tracking del fragment
		Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.SALE_POINT_PREFERRED_LIST.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null){
			View customActionBarView = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
			
			actionBar.setCustomView(customActionBarView);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			
			// Abilito manualmente il tasto home solo per SDK successivi al 14
			if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				actionBar.setHomeButtonEnabled(true);
		}
		
		pageItems = Constants.PAGE_ITEMS;
		
		userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		
		boolean isSearchResult = userDetails.getBoolean(".isSearchResult", false);
		
		userId = userDetails.getLong(".tUserId", -1);
		
		View rootView = inflater.inflate(R.layout.fragment_sale_point_list, container, false);
		
		pulltorefresh = (PullToRefreshListView) rootView.findViewById(R.id.salePointListView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		
		noResult = (TextView) rootView.findViewById(R.id.noPromotionsFound);

		TextView titleBarLbl = (TextView) rootView.findViewById(R.id.lblTitleBar);
		titleBarLbl.setText(isSearchResult ? getActivity().getString(R.string.search_result_title) : getActivity().getString(R.string.menu_sale_point_preferred_title));

		listView = pulltorefresh.getRefreshableView();
		
		// Ottengo la view associata al footer dell'elenco
		footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, null);
		
		// Ottengo la view del pulsante "visualizza altro" contenuto nel footer
		addMoreBtn = (Button) footer.findViewById(R.id.addMoreButton);
		
		// Listener click sul pulsante "more results"
		addMoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while another load runs (pull-to-refresh disabled), as its result would
				// then be appended.
				if (!pulltorefresh.isEnabled())
					return;
				// Elimino possibilita' di cliccare
				addMoreBtn.setClickable(false);
				// Nascondo il pulsante
				addMoreBtn.setVisibility(View.GONE);
				// Rendo visibile il progress del footer
				footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);
				
				// Imposto nuova pagina
				newPage = true;
				
				// The page is incremented before the request. setSalePointList decrements it if
				// the page comes back empty, result ERROR_SERVER_CONNECTION if the request fails.
				page++;
				
				// Richiedo il download della nuova pagina
				fetchSalePoint(page, pageItems);
			}
		});
		
		pulltorefresh.setDisableScrollingWhileRefreshing(true);
		
		// Listener del pull-to-refresh
		pulltorefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh abilitato
				if (pulltorefresh.isEnabled()){
					// Imposto che non e' stata richiesta una nuova pagina
					newPage = false;
					
					// Richiedo il download degli elementi a partire dalla prima pagina
					fetchSalePoint(1, page * pageItems);
				}
				else
					pulltorefresh.onRefreshComplete();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// Header and footer rows of a ListView report id -1, so this skips clicks on them.
				if(id >= 0) {
					HttpParams httpParams = new HttpParams();	
					// The one-row offset between list positions and salePointList indexes also
					// applies here.
					httpParams.put("id",salePointList.get(position-1).getId());
					httpParams.put("accountId", userId);
					
					AsyncFetchSalePoint task = new AsyncFetchSalePoint(SalePointPreferredListFragment.this,httpParams);
					String promoxServerAddress = PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS");
					String promoxServerVersion = PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION");
					String promoxServerDest = "/salepoints/getDetails";
					String urlApi = promoxServerAddress+promoxServerVersion+promoxServerDest;
					task.execute(urlApi);
				}
			}
		});

		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Header and footer rows (id -1) have no sale point.
				if (l < 0)
					return false;
				// Menu opzioni del punto vendita
				salePointPosToRemove = position - 1;
				SalePointMenuOptionsDialog salePointMenuOptionDialog = SalePointMenuOptionsDialog.newInstance();
				salePointMenuOptionDialog.setArguments(SalePointPreferredListFragment.this, salePointList.get(position - 1));
				salePointMenuOptionDialog.show(getActivity().getFragmentManager(),"dialod_sale_point_menu_option");
				return true;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Image loading pauses only during a fling before Honeycomb. Any other scroll
				// state resumes it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Before Honeycomb pause image loading while flinging
					if (!PromoxUtils.hasHoneycomb()) {
						mImageFetcher.setPauseWork(true);
					}
				} else {
					mImageFetcher.setPauseWork(false);
				}

			}

			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		
		// A newly created view always starts from the first page, whatever page was reached
		// before.
		page = 1;
		newPage = false;
		// Richiedo il download della prima pagina
		fetchSalePoint(page, pageItems);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Initializza Image fetcher
		mImageFetcher = ((GenericActivity)getActivity()).getImageFetcher();

		// Inizializza l'adapter
		adapter = new SalePointListFragmentAdapter(getActivity(), salePointList, mImageFetcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SALE_POINT_LIKE reloads all loaded items the same way pull-to-refresh does. ERROR_SERVER_CONNECTION brings no data and
		// only restores the loading controls, and steps back the page of a failed "more".
		if( resultCode == Constants.SALE_POINT_LIKE) {
			newPage = false;
			fetchSalePoint(1, page * pageItems);
		} else if (resultCode == Constants.ERROR_SERVER_CONNECTION) {
			// Se ho richiesto una nuova pagina
			if (newPage){
				// Only a failed page request (list load still running) steps the page back, not a
				// failed tap on a sale point.
				if (!pulltorefresh.isEnabled())
					page--;
				// Nascondo la progress bar
				footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
				// Visualizzo il pulsante "prendi altro"
				addMoreBtn.setVisibility(View.VISIBLE);
				addMoreBtn.setText(R.string.promo_more_results);
				// Ristabilisco possibilita' di cliccare
				addMoreBtn.setClickable(true);
			}
			// Richiesta prima pagina (oppure pull to refresh)
			else{
				// Progress della listview
				progressBar.setVisibility(View.INVISIBLE);
				// Pull to refresh completato
				pulltorefresh.onRefreshComplete();
			}
			
			// Riabilito il pull-to-refresh
			pulltorefresh.setEnabled(true);
		}
	}
	
	/**
	 * Metodo che setta all'interno dell'elemento listview il nuovo
	 * elenco di punti vendita
	 * 
	 * @param salePointList
	 *            elenco di punti vendita
	 * @param resultTitle
	 *            testo da mostrare quando non ci sono risultati (se non null)
	 */
	public void setSalePointList(List<SalePoint> salePointList, String resultTitle) {
		userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		
		// Ottengo la posizione corrente della lista
		int index = listView.getFirstVisiblePosition();
		// The first visible row and its pixel offset are saved before the data changes and
		// restored by setSelectionFromTop below.
		View v = listView.getChildAt(0);
		int top = 0;
		
		// Se la lista non e' vuota (primo elemento != null) leggo la distanza dal top
		if (v != null)
			top = v.getTop();
		
		// Caricamento di una nuova apgina
		if (newPage){
			// The first request, a refresh or a reload replaces the list. Only the "more" button
			// appends to it.
			if (salePointList.size() == 0){
				// An empty extra page undoes the increment made by the "more" button, so the next
				// tap asks for the same page again.
				page--;
			}
			else
				this.salePointList.addAll(salePointList);
		}
		else
			this.salePointList = salePointList;
		
		// Se ho altri elementi possibile caricare
		if (this.salePointList.size() >= page * pageItems && salePointList.size() != 0){
			// Visualizzo il footer
			listView.removeFooterView(footer);
			listView.addFooterView(footer);
		}
		// Nascondo il footer
		else
			listView.removeFooterView(footer);
		
		// Testo da mostrare in assenza di risultati
		if (resultTitle != null)
			noResult.setText(resultTitle);
		
		// Se la lista e' vuota visualizzo la scritta che indica che non ci sono
		// punti vendita preferiti
		noResult.setVisibility((this.salePointList.size() > 0) ? View.GONE : View.VISIBLE);

		// Assegno la lista all'adapter
		adapter.setSalePointList(this.salePointList);
		// The adapter is notified before it is attached, so the first attach already sees the new
		// list.
		adapter.notifyDataSetChanged();
		// Imposto l'adapter della lista
		if (listView.getAdapter() == null)
			listView.setAdapter(adapter);
		listView.setSelectionFromTop(index, top);
		
		progressBar.setVisibility(View.INVISIBLE);
		pulltorefresh.onRefreshComplete();
		
		// Riabilito il pull-to-refresh
		pulltorefresh.setEnabled(true);
		
		// Ripristino il pulsante per prendere altri punti vendita
		addMoreBtn.setText(R.string.sale_point_more_results);
		addMoreBtn.setClickable(true);
		// Mostro nuovamente il pulsante
		addMoreBtn.setVisibility(View.VISIBLE);
		// Rendo nuovamente invisibile il progress
		footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
	}

	/**
	 * Metodo che effettua la richiesta dei punti vendita preferiti
	 * @param pageNumber
	 * 			numero di pagina
	 * @param pageNumberItems
	 * 			numero di elementi per pagina
	 */
	private void fetchSalePoint(int pageNumber, int pageNumberItems){
		// Disabilito temporaneamente il pull-to-refresh
		pulltorefresh.setEnabled(false);
		
		// This is read again on every request. It is -1 when no user id is stored.
		long userId = userDetails.getLong(".tUserId",-1);
		
		HttpParams httpParams = new HttpParams();		

		// Impostazione parametri
		httpParams.put("accountId", userId);
		// Numero pagina ed elementi per pagina
		httpParams.put("page", pageNumber+","+pageNumberItems);
		
		// Imposto i parametri della richiesta
		AsyncFetchSalePointList task = new AsyncFetchSalePointList(SalePointPreferredListFragment.this,httpParams);
		
		// Imposto l'url della risorsa
		String promoxServerAddress = PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS");
		String promoxServerVersion = PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION");
		String promoxServerDest = "/salepoints/preferred/getAll";
		String urlApi = promoxServerAddress+promoxServerVersion+promoxServerDest;
		task.execute(urlApi);
	}

	public void refreshAfterDeletePromo() {

		// This removes the entry chosen by the last long press.
		salePointList.remove(salePointPosToRemove);
		adapter.setSalePointList(salePointList);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		noResult.setVisibility((this.salePointList.size() > 0) ? View.GONE : View.VISIBLE);
	}
}
