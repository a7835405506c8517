package android.provider;

import android.net.Uri;

/**
 * Stand-in for the phone maker's extension of the contacts contract (android.provider.HtcContactsContract
 * on its phones): only Suggestion, the contacts suggested for linking with a contact, whose id is
 * appended to CONTENT_URI. It is built on Android's own contacts authority and its aggregation
 * suggestions directory; the maker's contacts provider serves that path, Android's serves the same
 * list at contacts/<id>/suggestions (ContactsContract.Contacts.AggregationSuggestions).
 */
public final class HtcContactsContract {
    private HtcContactsContract() {
    }

    public static final class Suggestion {
        private Suggestion() {
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                ContactsContract.Contacts.AggregationSuggestions.CONTENT_DIRECTORY);
    }
}
