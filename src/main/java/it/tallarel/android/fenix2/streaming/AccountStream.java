/*
 * Runs one account's live Twitter stream and fans its events out to three handlers: the general
 * timeline, mentions and direct messages. The constructor builds the stream client. start()
 * registers the handlers and opens the user stream. stop() shuts the handlers down, detaches them
 * and closes the stream. All handlers share the app-wide stores taken at construction.
 */
package it.tallarel.android.fenix2.streaming;

import it.tallarel.android.fenix2.FenixApp;
import it.tallarel.android.fenix2.data.model.Account;
import it.tallarel.android.fenix2.data.store.Activities;
import it.tallarel.android.fenix2.data.store.ColumnsStore;
import it.tallarel.android.fenix2.data.store.DirectMessages;
import it.tallarel.android.fenix2.data.store.Filters;
import it.tallarel.android.fenix2.data.store.Mentions;
import it.tallarel.android.fenix2.data.store.TweetsStore;
import it.tallarel.android.fenix2.data.store.UsersStore;
import it.tallarel.android.fenix2.notifications.Notifications;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import twitter4j.TwitterStream;

public class AccountStream {

    /**
     * Stores are fetched once per instance and passed into each handler, so all three write into
     * the same shared objects.
     */
    private TweetsStore tweetsStore = FenixApp.database.getTweetStore();
    private ColumnsStore columnsStore = FenixApp.database.getColumnStore();
    private UsersStore usersStore = FenixApp.database.getUserStore();
    private Activities activities = FenixApp.database.getActivities();
    private Mentions mentions = FenixApp.database.getMentions();
    private DirectMessages messages = FenixApp.database.getDirectMessages();
    private Filters filters = FenixApp.database.getFilters();
    private Notifications notifications = FenixApp.notifications;

    private final Account account;
    private final TwitterStream twitterStream;
    private List<Stream> streams = new ArrayList<>();

    public AccountStream(Account account) {
        this.account = account;
        this.twitterStream = FenixApp.api.twitterClient(account).stream();
    }

    public void start() {
        Timber.d("Starting stream for account @" + account.getScreenName());

        // Each handler listens to both events and connection changes, and is registered before the
        // stream opens so it is in place when events arrive.
        BaseStream baseStream = new BaseStream(account, usersStore, notifications, filters, columnsStore, tweetsStore, activities);
        twitterStream.addListener(baseStream);
        twitterStream.addConnectionLifeCycleListener(baseStream);

        MentionsStream mentionsStream = new MentionsStream(account, usersStore, notifications, mentions, filters);
        twitterStream.addListener(mentionsStream);
        twitterStream.addConnectionLifeCycleListener(mentionsStream);

        MessagesStream messagesStream = new MessagesStream(account, usersStore, notifications, messages);
        twitterStream.addListener(messagesStream);
        twitterStream.addConnectionLifeCycleListener(messagesStream);

        // Kept so stop() can shut each handler down; before start() the list is empty and that
        // loop does nothing.
        streams.add(baseStream);
        streams.add(mentionsStream);
        streams.add(messagesStream);

        // Opens the user stream; twitter4j delivers its events to the listeners added above.
        twitterStream.user();
    }

    public void stop() {
        Timber.d("Stop stream for account @" + account.getScreenName());
        for (Stream stream : streams) {
            stream.shutdown();
        }
        // Listeners are cleared before shutdown so handlers already shut down get no further
        // events.
        twitterStream.clearListeners();
        // The stream shutdown runs on its own thread, so stop() returns without waiting for the
        // connection to close.
        new Thread() {
            @Override
            public void run() {
                twitterStream.shutdown();
            }
        }.start();
    }

}
