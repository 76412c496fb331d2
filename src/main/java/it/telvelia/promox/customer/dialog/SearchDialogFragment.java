/*
 * Lets the user pick a search keyword, category, distance range and deadline in a dialog,
 * restoring and saving each choice in the "userdetails" shared preferences. onCreateView fills the
 * widgets from stored values, and its listeners write keyword, range and deadline changes back as
 * they happen. attemptSearch is reached from the keyboard action or the search button. It updates
 * the keyword history, stores the final values with an ".isSearchResult" flag, notifies a hosting
 * PromoxMainActivity and closes the dialog. The fields are assigned only in onCreateView, so
 * attemptSearch and every listener depend on the view having been created first.
 */
package it.telvelia.promox.customer.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.preference.CategoryPrefList;
import it.telvelia.promox.customer.custom.view.MultiSelectionSpinner;
import it.telvelia.promox.customer.custom.wrapper.CategorySpinnerWrapper;
import it.telvelia.promox.customer.custom.wrapper.ExpiringSpinnerWrapper;
import it.telvelia.promox.customer.custom.wrapper.RangeSpinnerWrapper;
import it.telvelia.promox.customer.entity.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDialogFragment extends DialogFragment {

    private Spinner rangeSpinner;
    private Spinner deadlineSpinner;
    private AutoCompleteTextView keywordEditText;
    private MultiSelectionSpinner categorySpinner;

    protected String TAG = getClass().getName();
    /**
     * Assigned in onCreateView; every listener and attemptSearch read and write preferences
     * through it.
     */
    private SharedPreferences userDetails = null;

    /**
     * Passes no arguments bundle; all initial state comes from shared preferences.
     */
    public static final SearchDialogFragment newInstance() {
        return new SearchDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialog_search, container);

        userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);

        // Both default to 0 when unset; searchRange may be replaced below depending on login
        // state.
        int deadline = userDetails.getInt(".deadline",0);
        int searchRange = userDetails.getInt(".searchRange",0);

        keywordEditText = view.findViewById(R.id.keyword);
        String keywordHistory = userDetails.getString(".keywordHistory",null);
        if(keywordHistory!=null) {
            // History is one string joined by "|", newest first, in the form attemptSearch writes
            // it.
            String [] history = keywordHistory.split("\\|");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getDialog().getContext(), R.layout.simple_list_item, history);
            keywordEditText.setAdapter(adapter);
        }
        keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the custom search action id and IME_NULL, sent for a hardware Enter key,
                // run the same path as the search button.
                if (id == R.id.search || id == EditorInfo.IME_NULL) {
                    attemptSearch();
                    return true;
                }
                return false;
            }
        });

        keywordEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Saves the raw, untrimmed text on every keystroke, so the draft keyword is kept even
            // if the dialog is closed without searching; attemptSearch later overwrites it with
            // the trimmed value.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences.Editor edit = userDetails.edit();
                String keyword = keywordEditText.getText().toString();
                edit.putString(".keyword", keyword).apply();
            }
        });

        keywordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                keywordEditText.showDropDown();
                keywordEditText.requestFocus();
                // Returning false leaves the touch to normal handling, so cursor placement still
                // works and the history dropdown opens in addition.
                return false;
            }
        });

        ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(getActivity(), "userdetails", Context.MODE_PRIVATE);
        List<Category> categoryList = new ArrayList<>();

        // A parse failure is only logged; categories parsed before the failing entry stay in the
        // list, so the spinner may offer fewer categories.
        try {
            JSONArray jsonArray = new JSONArray(complexPreferences.get(".categoryList"));

            Log.i(this.getClass().getName(), "Number of entries " + jsonArray.length());

            for (int index = 0; index < jsonArray.length(); index++) {

                JSONObject jsonObject = jsonArray.getJSONObject(index);

                Category category = new Category();
                category.fromJSON(jsonObject);
                categoryList.add(category);
            }
        }
        catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
        }

        List<CategorySpinnerWrapper> categoryWrapperList = new ArrayList<>();

        CategoryPrefList userCategoryPrefList = new CategoryPrefList();
        String prefCategoryListJSONArrayString = userDetails.getString(".userPrefCategory", "");
        // With a stored preference array, only categories listed there and marked preferred are
        // offered, and an empty array offers none; with nothing stored, every category is offered.
        if (!prefCategoryListJSONArrayString.isEmpty()) {
            try{
                JSONArray prefCategoryListJSONArray = new JSONArray(prefCategoryListJSONArrayString);
                if(prefCategoryListJSONArray.length() > 0) {
                    userCategoryPrefList.fromJSONArray(prefCategoryListJSONArray);

                    for(int i = 0; i < categoryList.size(); i++){
                        Category category = categoryList.get(i);
                        if(userCategoryPrefList.containsKey(category.getId())){
                            if(userCategoryPrefList.get(category.getId()).isPreferred()){
                                CategorySpinnerWrapper catWrapp = new CategorySpinnerWrapper(category.getCategory(), category.getId());
                                categoryWrapperList.add(catWrapp);
                            }
                        }
                    }
                }
            }
            catch (JSONException je){
                Log.e(TAG, je.getMessage(), je);
            }
        }
        else{
            for (Category category : categoryList) {
                CategorySpinnerWrapper catWrapp = new CategorySpinnerWrapper(category.getCategory(), category.getId());
                categoryWrapperList.add(catWrapp);
            }
        }

        ArrayAdapter<CategorySpinnerWrapper> categoryArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, categoryWrapperList);
        categoryArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        categorySpinner =  view.findViewById(R.id.categorySearchSpinner);
        categorySpinner.setContext(getActivity());
        categorySpinner.setHint(getResources().getString(R.string.search_by_categories_all));
        categorySpinner.setItemsWrapperList(categoryWrapperList);
        // A previously searched category id is restored as the spinner's selection.
        String categoryId = userDetails.getString(".searchCategory", "");
        if(!categoryId.isEmpty()){
            categorySpinner.setCurrentSelection(categoryId);
        }

        rangeSpinner = view.findViewById(R.id.rangeSearchSpinner);
        List<RangeSpinnerWrapper> rangeWrapperList = new ArrayList<>();
        String[] stringArray = getResources().getStringArray(R.array.spinner_range_choices);
        // By default the last range choice is left out; only a logged-in user with ".noRangeLimit"
        // set sees it.
        int i, rangeChoicesLength = stringArray.length-1;
        // Fallback selection used when no listed choice matches the stored range.
        int selectedRange = Constants.DEFAULT_RANGE_ARRAY_INDEX;

        if(((GenericActivity)getActivity()).isLogged()) {
            if(!userDetails.getBoolean(".noRangeLimit",false)) {
                // A stored range of 0, or none at all, becomes DEFAULT_RANGE_VALUE. In the
                // ".noRangeLimit" branch searchRange keeps the value read earlier, which defaults
                // to 0.
                searchRange = (userDetails.getInt(".searchRange", Constants.DEFAULT_RANGE_VALUE) == 0) ? Constants.DEFAULT_RANGE_VALUE : userDetails.getInt(".searchRange",Constants.DEFAULT_RANGE_VALUE);
            }
            else{
                rangeChoicesLength = stringArray.length;
            }
        } else {
            searchRange = Constants.DEFAULT_RANGE_VALUE;
        }

        if(((GenericActivity)getActivity()).isLogged()) {
            // Example: with five range choices and no ".noRangeLimit", only indexes 0 to 3 are
            // built and compared. If several choices share the stored value, the last one wins
            // because the loop never stops early.
            for (i = 0; i < rangeChoicesLength; i++) {
                RangeSpinnerWrapper rWrapp = new RangeSpinnerWrapper(getString(R.string.search_by_range_all), stringArray[i]);
                rangeWrapperList.add(rWrapp);

                if (searchRange == rWrapp.getValue()) {
                    selectedRange = i;
                }
            }
        } else {
            // Guests get a single fixed choice built from the literal "50 Km", selected at index
            // 0.
            RangeSpinnerWrapper rWrapp = new RangeSpinnerWrapper(getString(R.string.search_by_range_all), "50 Km");
            rangeWrapperList.add(rWrapp);
            selectedRange = 0;
        }

        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored value is the selected wrapper's numeric value. This also fires for
                // the initial setSelection, so ".searchRange" is overwritten with whatever the
                // spinner shows, including the guest's fixed choice.
                RangeSpinnerWrapper rangeWrapper= (RangeSpinnerWrapper) parent.getSelectedItem();
                SharedPreferences.Editor edit = userDetails.edit();
                edit.putInt(".searchRange", rangeWrapper.getValue()).apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<RangeSpinnerWrapper> rangeArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, rangeWrapperList);
        rangeArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        rangeSpinner.setAdapter(rangeArrayAdapter);
        rangeSpinner.setSelection(selectedRange);

        deadlineSpinner = view.findViewById(R.id.deadlineSearchSpinner);
        List<ExpiringSpinnerWrapper> deadlineWrapperList = new ArrayList<>();
        stringArray = getResources().getStringArray(R.array.spinner_expiring_choices);
        int selectedDeadline = 0;
        for (i = 0; i < stringArray.length; i++) {
            // Each choice string is parsed with Integer.valueOf, so every entry of
            // spinner_expiring_choices must be a plain integer or building the view throws
            // NumberFormatException.
            ExpiringSpinnerWrapper dWrapp = new ExpiringSpinnerWrapper(getActivity(), getString(R.string.search_by_expiring_all), stringArray[i],Integer.valueOf(stringArray[i]));
            deadlineWrapperList.add(dWrapp);

            // An unmatched stored deadline leaves the first choice selected; a later match
            // overrides an earlier one.
            if (deadline == dWrapp.getValue()) {
                selectedDeadline = i;
            }
        }

        deadlineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Like the range listener, this also runs for the initial selection and keeps
                // ".deadline" in step with the spinner.
                ExpiringSpinnerWrapper dWrapper= (ExpiringSpinnerWrapper) parent.getSelectedItem();
                SharedPreferences.Editor edit = userDetails.edit();
                edit.putInt(".deadline", dWrapper.getValue()).apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<ExpiringSpinnerWrapper> deadlineArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, deadlineWrapperList);
        deadlineArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        deadlineSpinner.setAdapter(deadlineArrayAdapter);
        deadlineSpinner.setSelection(selectedDeadline);

        Button okBtn = view.findViewById(R.id.searchButton);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSearch();
            }
        });

        return view;
    }

    private void attemptSearch() {
        // Trimmed here, unlike the per-keystroke save, so surrounding spaces are neither stored as
        // the search keyword nor added to the history.
        String keyword = keywordEditText.getText().toString().trim();
        SharedPreferences.Editor edit = userDetails.edit();
        if(!keyword.isEmpty()) {
            String currHistoryPref = userDetails.getString(".keywordHistory", "");
            List<String> newHistoryList = new ArrayList<>(Arrays.asList(currHistoryPref.split("\\|")));
            // Newest keyword first, followed by the previous distinct entries
            currHistoryPref = keyword+"|";
            // At most the first ten old entries are copied, and any equal to the new keyword
            // ignoring case are dropped, so the history holds at most eleven entries. Example:
            // "pizza|Sushi|kebab" with keyword "sushi" builds "sushi|pizza|kebab|".
            for(int i = 0; i < newHistoryList.size() && i < 10; i++){
                if(!newHistoryList.get(i).equalsIgnoreCase(keyword)) {
                    currHistoryPref += newHistoryList.get(i) + "|";
                }
            }
            // Drops the trailing separator left by the loop, e.g. "sushi|pizza|kebab|" becomes
            // "sushi|pizza|kebab".
            edit.putString(".keywordHistory", currHistoryPref.substring(0, currHistoryPref.length() - 1));
        }

        String categoryId = categorySpinner.getSelectedWrapperIdAsString();
        // The casts rely on both spinners holding the wrapper types set up in onCreateView.
        int range = ((RangeSpinnerWrapper) rangeSpinner.getSelectedItem()).getValue();
        int deadlineValue = ((ExpiringSpinnerWrapper) deadlineSpinner.getSelectedItem()).getValue();

        edit.putString(".keyword", keyword).apply();
        // This put and the history put have no apply of their own. They are committed by the later
        // apply calls on the same editor, so an apply must stay after them.
        edit.putString(".searchCategory", categoryId);
        edit.putInt(".deadline", deadlineValue).apply();
        edit.putInt(".searchRange", range).apply();
        edit.putBoolean(".isSearchResult", true).apply();

        // Calls onActivityResult directly, with SEARCH_RESULT as both request and result code and
        // no intent, so the host reacts before the dialog is dismissed; other hosts get only the
        // updated preferences.
        if(getActivity() instanceof PromoxMainActivity) {
            ((PromoxMainActivity)getActivity()).onActivityResult(Constants.SEARCH_RESULT, Constants.SEARCH_RESULT, null);
        }

        dismiss();
    }
}
