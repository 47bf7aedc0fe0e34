/*
 * Shows one of two dialogs for a contact looked up by id in the current session. showForPerson
 * puts the contact id in a bundle, and showWithArgs adds the dialog id and shows the fragment.
 * onCreateDialog reads both back, resolves the contact, and builds a rename dialog for id 5 or a
 * chat dialog for id 8. Any other id, a missing contact, or missing arguments turns off dialog
 * display and returns null.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import app.device.HtmlUtils;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.SametimeMain;

public class PersonDialogFragment extends DialogFragment {

  /**
   * Builds a single-line edit box holding the current name. On OK, empty input shows a toast and
   * puts the old name back in the box, an unchanged name does nothing, and any other name is sent
   * as a rename through the session's chat service.
   */
  public final Dialog createRenameDialog(final Person person) {
    final String name = person.getName();
    final EditText editText = new EditText(getActivity());

    editText.setText(name);
    editText.setSingleLine(true);
    // The LengthFilter caps input at 80 characters, including pasted text.
    editText.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(80)
    });

    SametimeApplication.getBidiTextHelper().applyCurrentDirection(editText, true);

    DialogInterface.OnClickListener okayHandler = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String newName = editText.getText().toString();
        if (newName.length() <= 0) {
          Activity activity = getActivity();

          if (activity != null) {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.MSG_INVALID_DISPLAY_NAME), Toast.LENGTH_SHORT).show();
            editText.setText(name);
          }
        } else if (! newName.equals(name)) {
          AppLogger.fine("renaming %s to %s", name, newName);

          SametimeSession session = SametimeSession.getCurrent();

          // With no current session the rename is silently dropped.
          if (session != null) {
            session.getChatService().renameBuddy(person.getId(), newName);
          }
        }
      }
    };

    // The negative button has no listener, so it only dismisses the dialog.
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.MENU_CONTACT_RENAME)
        .setView(editText)
        .setPositiveButton(com.pelrara.android.R.string.yes, okayHandler)
        .setNegativeButton(com.pelrara.android.R.string.no, null)
        .create();
  }

  /**
   * Picks one of three button sets from state captured when the dialog is built. An online contact
   * gets yes and no to start a chat, an offline contact with an email address gets an email
   * button, and anyone else gets only OK. A status change while the dialog is open is not seen.
   */
  public final Dialog createChatDialog(Person person) {
    boolean reachable = person.isOnline();
    final String email = person.getMailAddress();
    final boolean hasEmail = HtmlUtils.hasNonWhitespace(email);

    DialogInterface.OnClickListener okayHandler = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String id = person.getId();

        if (reachable) {
          AppLogger.fine("%s is reachable, starting chat", id);

          person.createStatusEvent();
          // The view switch runs only when the host activity is of the type checked here;
          // otherwise only the status event is created.
          if (getActivity() instanceof SametimeMain) {
            Bundle args = new Bundle();

            // 54 is the TARGET value that ContactPagerFragment treats as the chat page, so the
            // chat opens on its chat tab.
            args.putInt("com.ibm.android.sametime.TARGET", 54);
            args.putString("com.ibm.android.sametime.PERSON_ID", id);
            ((SametimeMain)getActivity()).handleViewSwitch(args);
          }
        } else if (hasEmail) {
          AppLogger.fine("opening email app with %s", email);

          // ACTION_SENDTO with a mailto URI limits the choice of handler to apps that send
          // messages to an address.
          Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
          startActivity(mailIntent);
        } else {
          AppLogger.fine("%s is not reachable and has no email", id);
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setMessage(getString(person.getStatusStringRes(),
            SametimeApplication.getBidiTextHelper().formatCurrent(person.getName())));

    if (reachable) {
      builder.setPositiveButton(com.pelrara.android.R.string.yes, okayHandler)
             .setNegativeButton(com.pelrara.android.R.string.no, null);
    } else if (hasEmail) {
      builder.setPositiveButton(R.string.LABEL_BIZCARD_ACTIONS_EMAIL, okayHandler)
             .setNegativeButton(com.pelrara.android.R.string.cancel_button, null);
    } else {
      builder.setPositiveButton(com.pelrara.android.R.string.ok_button, null);
    }

    return builder.create();
  }

  /**
   * The contact is resolved again by id from the arguments each time the dialog is created, and
   * not kept in a field.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Person person = null;
    Bundle args = getArguments();

    if (args != null) {
      String personId;

      personId = args.getString("personId");

      SametimeSession session = SametimeSession.getCurrent();

      if (session != null) {
        person = session.getConversations().getContact(personId);
      }

      if (person != null) {
        int id = args.getInt("id");

        if (id == 5) {
          return createRenameDialog(person);
        }

        if (id == 8) {
          return createChatDialog(person);
        }

        AppLogger.fine("Unknown dialog id: " + id + "  Calling super.setShowsDialog(false)");
      } else {
        AppLogger.fine("Person for " + personId + " not found.  Calling super.setShowsDialog(false)");
      }
    }

    // Turning off showsDialog keeps DialogFragment from trying to show the null dialog returned
    // here.
    super.setShowsDialog(false);
    return null;
  }

  /**
   * Adds the dialog id to the given bundle, or to a new bundle if null, and shows the fragment
   * under the tag "dialog" in the parent's fragment manager.
   */
  public static void showWithArgs(int id, Fragment parent, Bundle bundle) {
    PersonDialogFragment frag;

    frag = new PersonDialogFragment();

    if (bundle == null) {
      bundle = new Bundle();
    }

    bundle.putInt("id", id);

    frag.setArguments(bundle);
    frag.show(parent.getFragmentManager(), "dialog");

    return;
  }

  public static void showForPerson(int id, Fragment parent, Person contact) {
    Bundle bundle;

    bundle = new Bundle();
    // Only the contact id travels in the arguments; onCreateDialog uses it to find the contact
    // again.
    bundle.putString("personId", contact.getId());

    PersonDialogFragment.showWithArgs(id, parent, bundle);
  }

}
