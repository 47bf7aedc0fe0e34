package app.audiochat.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.common.AppDialogFragment;
import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.listeners.Person;
import app.listeners.SearchCache;
import app.log.AppLogger;
import app.prefs.ContactListAdapter;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AddContactView;

import java.util.List;
import java.util.Locale;
import androidx.fragment.app.DialogFragment;

public class ContactSearchFragment extends ContactViewFragment implements
        View.OnClickListener, View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener,
        SearchCache.SearchCallback {

    public EditText searchField;
    public TextView statusView;
    public boolean searchInProgress;
    public String searchString;
    public boolean resultsShown;
    public String lastSearchString;
    public ContentValues searchResult;
    public SearchDialog searchDialog;
    public boolean searchCancelled;

    public static ContactSearchFragment newInstance(Bundle args, boolean highlightSelection) {
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("com.ibm.android.sametime.HIGHLIGHT_SELECTION", highlightSelection);
        ContactSearchFragment fragment = new ContactSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initCurrentGroup() {
        m_CurrentGroup = new Group("\u0001quickFindList");
    }

    @Override
    public void createAdapter() {
        m_Adapter = new ContactListAdapter(getActivity(), m_CurrentGroup, true, false);
        setListAdapter(m_Adapter);
    }

    public void startSearch() {
        BuddyListManager contactList = getContactList();
        if (contactList == null) {
            return;
        }
        searchString = getSearchText();
        String lowerCaseSearch = TextUtils.isEmpty(searchString) ? null : searchString.toLowerCase(Locale.getDefault());
        if (lastSearchString != null && (lowerCaseSearch == null ||
                (!lastSearchString.startsWith(lowerCaseSearch) && !lowerCaseSearch.startsWith(lastSearchString)))) {
            contactList.flushPendingWatches();
        }
        if (lowerCaseSearch != null) {
            hideKeyboard();
            searchInProgress = true;
            lastSearchString = lowerCaseSearch;
            searchResult = null;
            searchCancelled = false;
            if (searchDialog == null) {
                searchDialog = new SearchDialog();
                searchDialog.setTargetFragment(this, 0);
                searchDialog.show(getFragmentManager(), "dialog");
            }
            SearchCache.getInstance().search(searchString, true, this);
        }
    }

    public void filterResults() {
        BuddyListManager contactList = getContactList();
        if (contactList == null || m_CurrentGroup == null) {
            return;
        }
        m_CurrentGroup.clear();
        searchString = getSearchText();
        if (!TextUtils.isEmpty(searchString)) {
            Locale locale = Locale.getDefault();
            String lowerCaseSearch = searchString.toLowerCase(locale);
            for (Person person : (List<Person>) contactList.getContacts()) {
                if (!(person.hasGroups() || person.isWatched())) {
                    continue;
                }
                String name = person.getName();
                String mailAddress = person.getMailAddress();
                if ((!TextUtils.isEmpty(name) && name.toLowerCase(locale).contains(lowerCaseSearch)) ||
                        (!TextUtils.isEmpty(mailAddress) && mailAddress.toLowerCase(locale).contains(lowerCaseSearch))) {
                    m_CurrentGroup.addPerson(person);
                }
            }
        }
        m_Adapter.notifyDataSetChanged();
        resultsShown = true;
        searchResult = null;
    }

    public String getSearchText() {
        return searchField != null ? searchField.getText().toString() : "";
    }

    public final void hideKeyboard() {
        Context context = getActivity();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    public final void updateStatusView() {
        String searchText = getSearchText();
        if (TextUtils.isEmpty(searchText)) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setText(getString(R.string.LABEL_QUICK_FIND_DIRECTORY, new Object[] {
                    SametimeApplication.getBidiTextHelper().formatCurrent(searchText)
            }));
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        String searchText = getSearchText();
        if (!searchText.equals(searchString)) {
            updateStatusView();
            filterResults();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BuddyListManager contactList = getContactList();
        if (contactList != null) {
            contactList.flushPendingWatches();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        initCurrentGroup();
        createAdapter();
        updateStatusView();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            searchInProgress = savedState.getBoolean("searchInProgress");
            searchString = savedState.getString("com.ibm.android.sametime.SEARCH_STRING");
            searchResult = savedState.getParcelable("com.ibm.android.sametime.SEARCH_RESULT");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                searchString = args.getString("com.ibm.android.sametime.SEARCH_STRING");
                searchResult = args.getParcelable("com.ibm.android.sametime.SEARCH_RESULT");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (searchInProgress) {
            startSearch();
        } else if (!resultsShown) {
            if (searchResult != null) {
                m_CurrentGroup.clear();
                BuddyListManager contactList = getContactList();
                if (contactList != null) {
                    Person[] persons = contactList.createContacts(searchResult);
                    contactList.updateWatchList(persons, 30);
                    m_CurrentGroup.addPersons(persons);
                }
                sendMessage(13);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("searchInProgress", searchInProgress);
        outState.putString("com.ibm.android.sametime.SEARCH_STRING", searchString);
        outState.putParcelable("com.ibm.android.sametime.SEARCH_RESULT", searchResult);
    }

    @Override
    public void onClick(View view) {
        startSearch();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (resultsShown) {
            super.onCreateContextMenu(menu, view, menuInfo);
        } else {
            Object item = m_Adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
            if (item != null) {
                m_SelectedPerson = (Person)item;
                populateContextHeader(menu, m_SelectedPerson);
                BuddyListManager contactList = getContactList();
                if (contactList != null && contactList.hasGroups()) {
                    menu.add(0, R.id.menu_contact_options_add, 1, R.string.MENU_CONTACT_ADD);
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        if (EditorInfo.IME_ACTION_SEARCH == action) {
            startSearch();
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        Editable data = searchField.getText();
        if (focused) {
            Selection.selectAll(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_search, container, false);
        searchField = (EditText)view.findViewById(R.id.contact_search_field);
        if (searchString != null) {
            searchField.setText(searchString);
        }
        searchField.setOnFocusChangeListener(this);
        searchField.addTextChangedListener(this);
        searchField.setOnEditorActionListener(this);
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(searchField, true);

        statusView = (TextView)view.findViewById(R.id.contact_search_status);
        statusView.setOnClickListener(this);
        return view;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Object object = m_Adapter.getItem(menuInfo.position);
        if (object == null) {
            return false;
        }
        m_SelectedPerson = (Person)object;
        if (item.getItemId() == R.id.menu_contact_options_add) {
            AddContactView.start(getActivity(),
                    m_SelectedPerson.getId(),
                    m_SelectedPerson.getName(),
                    m_CurrentGroup != null? m_CurrentGroup.getId() : null);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 9) {
            DialogFragment dialog = searchDialog;
            searchDialog = null;
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppLogger.fine("%s occurred while dismissing %s", e, dialog);
                }
            }
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public boolean onSearchResult(String searchString, boolean asMail, ContentValues values) {
        AppLogger.fine("search result received for %s, isUser=%b, searchInProgress=%b, results=%s",
                searchString, asMail, searchInProgress, values);
        if (searchInProgress && this.searchString.equals(searchString)) {
            sendMessage(9);
            if (!searchCancelled) {
                searchInProgress = false;
                resultsShown = false;
                m_CurrentGroup.clear();
                searchResult = values;
                BuddyListManager contactList = getContactList();
                if (contactList != null && values != null) {
                    Person[] persons = contactList.createContacts(values);
                    contactList.updateWatchList(persons, 30);
                    m_CurrentGroup.addPersons(persons);
                }
                sendMessage(13);
            }
            return true;
        }
        return false;
    }

    public static class SearchDialog extends AppDialogFragment {

        public ContactSearchFragment owner;

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner.searchDialog = null;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            owner.searchDialog = null;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (owner.searchDialog == null) {
                dismiss();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            owner.searchCancelled = true;
            owner.searchInProgress = false;
        }

        @Override
        public Dialog onCreateDialog(Bundle instance) {
            owner = (ContactSearchFragment)getTargetFragment();
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(R.string.LABEL_CONTACT_OPTIONS_SEARCHING);
            dialog.setMessage(owner.getSearchText());
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            return dialog;
        }
    }
}
