package it.telvelia.promox.customer.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import it.telvelia.promox.customer.R;

public class SearchCategoryListDialog extends DialogFragment {

	protected String TAG = getClass().getName();
	
	private ListView listView;
	private String[] items;
	private boolean[] selection;
	private OnItemClickListener onItemClickListener;
	private View.OnClickListener chkAllClickListener;
	private View.OnClickListener okClickListener;

	private boolean allChecked = false;
	
	public static SearchCategoryListDialog newInstance(){
		return new SearchCategoryListDialog();
	}
	
	public void setArguments(String[] items, boolean[] selection, boolean allChecked, OnItemClickListener onItemClickListener, View.OnClickListener chkAllClickListener) {
		this.items = items;
		this.selection = selection;
		this.allChecked = allChecked;
		this.onItemClickListener = onItemClickListener;
		this.chkAllClickListener = chkAllClickListener;
	}
	
	public void setArguments(String[] items, boolean[] selection, boolean allChecked, OnItemClickListener onItemClickListener, View.OnClickListener chkAllClickListener, View.OnClickListener okClickListener) {
		this.items = items;
		this.selection = selection;
		this.allChecked = allChecked;
		this.onItemClickListener = onItemClickListener;
		this.chkAllClickListener = chkAllClickListener;
		this.okClickListener = okClickListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system: the caller's listeners cannot be kept, so the dialog closes
		// before its view is made.
		if(items == null)
			dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		View view = inflater.inflate(R.layout.dialog_search_category_list, container);
		
		//list view
		listView = (ListView) view.findViewById(R.id.categorySearchList);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_multiple_choice, items); 
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		//set checked values
		for (int i = 0; i < listView.getCount(); i++) {
			listView.setItemChecked(i, selection[i]);
		}
		listView.setOnItemClickListener(onItemClickListener);
		
		
		//select all categories
		Button chkAll = (Button) view.findViewById(R.id.chkAll);
		if (chkAllClickListener != null)  {
			chkAll.setOnClickListener(chkAllClickListener);
		}
		chkAll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					allChecked = allChecked ? false : true;
					for(int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, allChecked);
						selection[i] = allChecked;
					}
				}				
				return false;
			}
		});
		
		//close list dialog
		OnClickListener defaultOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		
		OnClickListener listener = okClickListener != null ? okClickListener : defaultOnClickListener;
		view.findViewById(R.id.okBtn).setOnClickListener(listener);
		
		return view;
	}
}
