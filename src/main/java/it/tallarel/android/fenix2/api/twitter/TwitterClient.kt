/*
 * Wraps a twitter4j client bound to one account's OAuth tokens and exposes that account's
 * timelines, lists, users, searches, messages, media uploads and trends as plain calls, mostly
 * converting results into the app's model types. Reply views are built from several sources. Web
 * pages are fetched with OkHttp and parsed with Jsoup to yield tweet ids, which are then hydrated
 * in one lookup call through the REST client and grouped back in page order. getReplies combines a
 * scraped or timeline-based pass for the author's own thread with a reply search, while
 * getMoreReplies continues paging from the cursor an earlier conversation carried. Errors in the
 * scraping helpers are logged and turned into null, while REST calls elsewhere let twitter4j
 * exceptions propagate.
 */
package it.tallarel.android.fenix2.api.twitter

import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.detail.TweetConversation

import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jsoup.Jsoup

import timber.log.Timber

import twitter4j.GeoLocation
import twitter4j.JSONObject
import twitter4j.Query
import twitter4j.Relationship
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.User
import twitter4j.conf.ChunkedUploadConfiguration
import twitter4j.conf.Configuration
import twitter4j.conf.ConfigurationBuilder
import twitter4j.createMediaMetadata
import twitter4j.excludeReplyUserIds
import twitter4j.getLikers
import twitter4j.getUserTimeline
import twitter4j.isReply
import twitter4j.updateStatus
import twitter4j.uploadMediaChunked

/**
 * Holds one account's credentials for its whole life; every REST call made through client runs
 * with that account's access token and secret.
 */
class TwitterClient(val account: Account,
                    twitterConsumerKey: TwitterConsumerKey) {

  companion object {
    /**
     * Twitter cursor value for the first page; the cursor loops below stop once a response's
     * nextCursor is no longer positive, which is how the API marks the last page (0).
     */
    const val INITIAL_CURSOR = -1L
  }

  /**
   * Extended tweet mode makes statuses carry full text instead of truncated text. The same
   * configuration object also feeds stream(), so both use identical OAuth credentials.
   */
  private val configuration: Configuration = ConfigurationBuilder()
      .setTweetModeExtended(true)
      .setOAuthConsumerKey(twitterConsumerKey.key)
      .setOAuthConsumerSecret(twitterConsumerKey.secret)
      .setOAuthAccessToken(account.accessToken)
      .setOAuthAccessTokenSecret(account.accessTokenSecret)
      .build()

  private val client: Twitter = TwitterFactory(configuration).instance

  /**
   * Fetches relationship data for all users in one lookupFriendships call and pairs each user with
   * the entry of the same id; a user with no matching entry is converted with a null friendship.
   */
  private fun determineFriendships(users: List<User>): List<it.tallarel.android.fenix2.data.model.User> {
    val ids: LongArray = users.map { it.id }.toLongArray()
    val friendships = client.lookupFriendships(*ids)
    return users.map { user -> it.tallarel.android.fenix2.data.model.User.from(user,friendships.firstOrNull { fs -> fs.id == user.id }) }
  }

  /**
   * Loads the web conversation page for a tweet, reads the HTML under the JSON key page, and turns
   * the tweet ids it lists into a TweetConversation. A retweet is resolved to its originalId, so
   * the page of the retweeted tweet is requested. Returns null on a failed request, an exception
   * or a response with no body.
   */
  private fun getThreadedConversation(tweet: Tweet, accountId: Long): TweetConversation? {
    val tweetId = if (tweet.originalId == null) tweet.id else tweet.originalId

    val request = Request.Builder()
        .url("https://twitter.com/${tweet.user.screenName}/status/$tweetId")
        .addHeader("user-agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36")
        .addHeader("x-requested-with", "XMLHttpRequest")
        .addHeader("accept", "application/json")
        .addHeader("x-overlay-request", "true").build()

    val repliesResponse = try {
      val repliesResponse = with(OkHttpClient().newCall(request).execute()) {
        // The return inside the inline with block leaves the whole method, so a non-2xx response
        // yields null without reaching the parser.
        if (!isSuccessful) return null
        // Only a deflate-encoded body is inflated by hand here; any other body is read as a string
        // as it is.
        if (networkResponse()?.header("content-encoding") != "deflate") {
          body()?.string()
        } else {
          body()?.byteStream()?.let {
            BufferedReader(InputStreamReader(java.util.zip.InflaterInputStream(it), "UTF-8")).use { it.readText() }
          }
        }
      }
      repliesResponse
    } catch (e: Exception) {
      Timber.e(e, "Cannot retrieve replies")
      return null
    }

    return try {
      repliesResponse?.let {
        val jsonElement = JSONObject(it)

        val html = jsonElement.getString("page")

        val document = Jsoup.parse(html)

        // data-min-position is the cursor for the next page; a missing or blank value is taken
        // below as the end of the replies.
        val cursor = document.select("div.stream-container").firstOrNull()?.attr("data-min-position")

        // Each lone-tweet block contributes only its first tweet id; ids that don't parse as Long
        // are dropped.
        val loneTweetsIds = document.select("#stream-items-id li.ThreadedConversation--loneTweet").mapNotNull {
          it.select("li[data-item-type='tweet']").firstOrNull()?.attr("data-item-id")?.toLongOrNull()
        }

        // Each threaded block keeps its own list, so the grouping and order of tweets on the page
        // carry over into threadedReplies.
        val allTweetsIds: List<List<Long>> = document.select("#stream-items-id li.ThreadedConversation").map {
          it.select("li[data-item-type='tweet']").mapNotNull { it.attr("data-item-id").toLongOrNull() }
        }
        // Ids from both groups are merged and deduplicated so every tweet is fetched once, in a
        // single lookup call.
        val allTweetsIds2 = (allTweetsIds.flatten() + loneTweetsIds).distinct()
        val hydratedTweet = client.lookup(*allTweetsIds2.toLongArray())

        // Looked-up statuses are mapped back by id in page order; an id the lookup did not return
        // is silently dropped from its group.
        val allTweets = allTweetsIds.map { ids ->
          ids.mapNotNull { id ->
            hydratedTweet.firstOrNull { it.id == id }
          }.map {
            Tweet.from(it, accountId)
          }
        }
        val loneTweets = loneTweetsIds.mapNotNull { id ->
          hydratedTweet.firstOrNull { it.id == id }
        }.map {
          Tweet.from(it, accountId)
        }

        TweetConversation(
            tweet = tweet,
            threadedReplies = allTweets,
            loneReplies = loneTweets,
            hasMore = !cursor.isNullOrBlank(),
            nextCursor = cursor
        )
      }
    } catch (e: Exception) {
      Timber.e(e, "Cannot retrieve replies")
      null
    }
  }

  /**
   * Fetches the mobile status page, reads reply tweet ids from its .replies section, then looks
   * them all up in one call. Returns null on a failed request, an exception or a page without a
   * .replies element; getReplies treats null as the cue to fall back to the author's timeline.
   */
  private fun scrapeReplies(tweet: Tweet, accountId: Long): List<Status>? {
    val tweetId = if (tweet.originalId == null) tweet.id else tweet.originalId

    val request = Request.Builder()
        .url("https://mobile.twitter.com/${tweet.user.screenName}/status/$tweetId")
        .build()

    val html = try {
      val repliesResponse = with(OkHttpClient().newCall(request).execute()) {
        if (!isSuccessful) return null
        if (networkResponse()?.header("content-encoding") != "deflate") {
          Jsoup.parse(body()?.string())
        } else {
          body()?.byteStream()?.let {
            BufferedReader(InputStreamReader(java.util.zip.InflaterInputStream(it), "UTF-8")).use {
              Jsoup.parse(it.readText())
            }
          }
        }
      }
      repliesResponse
    } catch (e: Exception) {
      Timber.e(e, "Cannot scrape replies")
      return null
    }

    return try {
      if (html == null) return null
      val replies = html.select(".replies")
      if (replies.isEmpty()) return null
      // Ids come from the data-id attribute of each tweet text node; unparsable values are
      // skipped.
      val ids = replies.select(".tweet .tweet-text").mapNotNull {
        it.attr("data-id").toLongOrNull()
      }
      client.lookup(*ids.toLongArray())
    } catch (e: Exception) {
      Timber.e(e, "Cannot scrape replies")
      null
    }
  }

  fun accountInfo(): User = client.showUser(account.id)

  fun addUserToList(user: it.tallarel.android.fenix2.data.model.User, list: TwitterList) {
    client.createUserListMember(list.id, user.id)
  }

  fun createList(name: String, description: String, isPublic: Boolean): TwitterList =
      TwitterList(client.createUserList(name, isPublic, description))

  fun deleteList(listId: Long) {
    client.destroyUserList(listId)
  }

  fun deleteMessage(messageId: Long) {
    client.destroyDirectMessage(messageId)
  }

  fun deleteSearch(searchId: Long) {
    client.destroySavedSearch(searchId)
  }

  fun deleteTweet(tweetId: Long): Status = client.destroyStatus(tweetId)

  fun getAccountStatuses(count: Int = 200, sinceId: Long = -1, maxId: Long = -1): List<Status> =
      client.getUserTimeline(paging(count, sinceId, maxId))

  /**
   * Follows block-list cursors from INITIAL_CURSOR until nextCursor is not positive, collecting
   * every page with one request per page.
   */
  fun getBlockedUsers(): List<it.tallarel.android.fenix2.data.model.User> {
    val users = mutableListOf<it.tallarel.android.fenix2.data.model.User>()
    var cursor = INITIAL_CURSOR
    do {
      val response = client.getBlocksList(cursor)
      users.addAll(response.map { user -> it.tallarel.android.fenix2.data.model.User.from(user) })
      cursor = response.nextCursor
    } while (cursor > 0)
    return users
  }

  fun getDMImageAsStream(url: String) = client.getDMImageAsStream(url)

  /**
   * Requests up to 100 messages in a single call.
   */
  fun getDirectMessages() = client.getDirectMessages(100)

  fun getFollowersIds(cursor: Long = INITIAL_CURSOR) = client.getFollowersIDs(cursor)

  fun getFriendsIds(cursor: Long = INITIAL_CURSOR) = client.getFriendsIDs(cursor)

  /**
   * The relationship is reported between this account, identified by screen name, and the given
   * user.
   */
  fun getFriendship(userScreenName: String): Relationship =
      client.showFriendship(account.screenName, userScreenName)

  fun getHomeTimeline(count: Int = 200, sinceId: Long? = -1, maxId: Long? = -1): List<Status> =
      client.getHomeTimeline(paging(count, sinceId, maxId))

  /**
   * Walks up the reply chain with one showStatus request per ancestor, stopping at a tweet whose
   * inReplyToStatusId is null or not positive. If C replies to B and B replies to A, starting at C
   * collects [B, A] and returns [A, B], oldest first. A failing lookup throws out of the whole
   * walk.
   */
  fun getInReplyTo(tweet: Tweet, accountId: Long): List<Tweet> {
    var inReplyTo = tweet
    val inReplyTos = mutableListOf<Tweet>()
    do {
      if (inReplyTo.inReplyToStatusId == null || inReplyTo.inReplyToStatusId!! <= 0) break
      val temp = getTweet(inReplyTo.inReplyToStatusId!!, accountId)
      inReplyTos.add(temp)
      inReplyTo = temp
    } while (true)

    //the order matter
    return inReplyTos.reversed()
  }

  fun getLikers(tweetId: Long) = client.getLikers(tweetId).map { user -> it.tallarel.android.fenix2.data.model.User.from(user) }

  fun getLikes(count: Int = 200, sinceId: Long? = -1, maxId: Long? = -1): List<Status> =
      client.getFavorites(paging(count, sinceId, maxId))

  fun getListMembers(listId: Long): List<it.tallarel.android.fenix2.data.model.User> =
      client.getUserListMembers(listId, 100, -1).map { user -> it.tallarel.android.fenix2.data.model.User.from(user) }

  fun getListStatuses(listId: Long, count: Int = 100, sinceId: Long? = -1,
                      maxId: Long? = -1): List<Status> =
      client.getUserListStatuses(listId, paging(count, sinceId, maxId))

  fun getLists(): List<TwitterList> = client.getUserLists(account.id).map { TwitterList(it) }

  fun getMentions(count: Int = 200, sinceId: Long? = -1, maxId: Long? = -1): List<Status> =
      client.getMentionsTimeline(paging(count, sinceId, maxId))

  /**
   * Continues a conversation from the cursor of an earlier TweetConversation; a null or blank
   * cursor means there is nothing more, so it returns null at once. The JSON response carries
   * has_more_items, min_position as the next cursor, and items_html, whose tweet ids are hydrated
   * and grouped the same way as in getThreadedConversation.
   */
  fun getMoreReplies(tweet: Tweet, accountId: Long, cursor: String?): TweetConversation? {
    if (cursor.isNullOrBlank()) return null
    val tweetId = if (tweet.originalId == null) tweet.id else tweet.originalId
    val url = "https://twitter.com/i/${tweet.user.screenName}/conversation/$tweetId?include_available_features=1&include_entities=1&max_position=$cursor&reset_error_state=false"

    val request = Request.Builder()
        .url(url)
        .addHeader("user-agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36")
        .addHeader("x-requested-with", "XMLHttpRequest")
        .addHeader("accept", "application/json")
        .addHeader("x-overlay-request", "true").build()

    val repliesResponse = try {
      val repliesResponse = with(OkHttpClient().newCall(request).execute()) {
        if (!isSuccessful) return null
        // Here the encoding is read from the response's own header; a deflate body is inflated
        // before being parsed as JSON.
        if (header("content-encoding") != "deflate") {
          JSONObject(body()?.string())
        } else {
          body()?.byteStream()?.let {
            BufferedReader(InputStreamReader(java.util.zip.InflaterInputStream(it), "UTF-8")).use {
              JSONObject(it.readText())
            }
          }
        }
      }

      repliesResponse
    } catch (e: Exception) {
      Timber.e(e, "Cannot retrieve replies")
      return null
    }

    return try {
      repliesResponse?.let {
        // getBoolean and getString throw when a key is absent; the catch below turns that into
        // null.
        val hasMoreItems = it.getBoolean("has_more_items")
        val cursor = it.getString("min_position")
        val document = Jsoup.parse(it.getString("items_html"))

        val loneTweetsIds = document.select("li.ThreadedConversation--loneTweet").mapNotNull {
          it.select("li[data-item-type='tweet']").firstOrNull()?.attr("data-item-id")?.toLongOrNull()
        }

        val allTweetsIds: List<List<Long>> = document.select("li.ThreadedConversation").map {
          it.select("li[data-item-type='tweet']").mapNotNull { it.attr("data-item-id").toLongOrNull() }
        }
        val allTweetsIds2 = (allTweetsIds.flatten() + loneTweetsIds).distinct()
        val hydratedTweet = client.lookup(*allTweetsIds2.toLongArray())

        val allTweets = allTweetsIds.map { ids ->
          ids.mapNotNull { id ->
            hydratedTweet.firstOrNull { it.id == id }
          }.map {
            Tweet.from(it, accountId)
          }
        }
        val loneTweets = loneTweetsIds.mapNotNull { id ->
          hydratedTweet.firstOrNull { it.id == id }
        }.map {
          Tweet.from(it, accountId)
        }

        TweetConversation(
            tweet = tweet,
            threadedReplies = allTweets,
            loneReplies = loneTweets,
            hasMore = hasMoreItems,
            nextCursor = cursor
        )
      }
    } catch (e: Exception) {
      Timber.e(e, "Cannot retrieve replies")
      null
    }
  }

  /**
   * Returns the ids of friends whose retweets this account has turned off.
   */
  fun getNoRetweetsUsers(): List<Long> {
    val ids = client.noRetweetsFriendships.iDs

    return ids.toList()
  }

  fun getOAuthSignature(): twitter4j.auth.Authorization = client.authorization

  /**
   * Builds the reply view for a tweet in two passes and returns it with hasMore false and no
   * cursor, so it cannot be continued with getMoreReplies. The first pass collects the author's
   * own replies and orders them into a thread; the second searches for replies addressed to the
   * author. Unlike the scraping helpers, errors from the search and timeline calls propagate.
   */
  fun getReplies(tweet: Tweet, accountId: Long): TweetConversation {
    val tweetId = if (tweet.originalId == null) tweet.id else tweet.originalId
    val username = tweet.user.screenName

    var temp = mutableListOf<Status>()
    // self replies of the author not yet placed in the thread
    var selfReplies = mutableListOf<Status>()
    //first pass to get the quickest thread
    var thread = mutableListOf<Status>()

    // Scraped replies feed both passes: the author's own replies go to selfReplies, and all of
    // them go to temp for the final filter.
    val scraped = scrapeReplies(tweet, accountId)
    if (scraped == null) {
      // Without scraped data, the author's timeline since the tweet is read instead. This is one
      // first page plus at most 6 more, each continuing from the last id of the previous page and
      // ending early on an empty page.
      var replies = getUserStatuses(username, sinceId = tweetId)
      selfReplies.addAll(replies.filter { it.inReplyToUserId == tweet.user.id && it.user.id == tweet.user.id })
      var maxId = replies.lastOrNull()?.id
      var requestCount = 0
      while (maxId != null && requestCount < 6) {
        replies = getUserStatuses(username, sinceId = tweetId, maxId = maxId)
        selfReplies.addAll(replies.filter {
          it.inReplyToUserId == tweet.user.id
        })
        maxId = replies.lastOrNull()?.id
        requestCount++
      }
    } else {
      selfReplies.addAll(scraped.filter { it.inReplyToUserId == tweet.user.id && it.user.id == tweet.user.id })
      temp.addAll(scraped)
    }

    //try to look for higher leveled threads
    var index = -1
    // Builds the thread breadth-first. At index -1 it takes self replies to the tweet itself, then
    // for each thread entry in turn it takes the replies to that entry. For tweet 10, with A
    // replying to 10 and B replying to A, the first pass adds A and the second adds B, which
    // empties selfReplies. A reply whose parent never enters the thread stays behind, and the loop
    // ends once index reaches thread.size.
    while (selfReplies.isNotEmpty() && index < thread.size) {
      val parentId = if (index == -1) tweetId else thread[index].id
      val (filteredReplies, rest) = selfReplies.partition { it.inReplyToStatusId == parentId }
      thread.addAll(filteredReplies)
      selfReplies.clear()
      selfReplies.addAll(rest)
      index++
    }

    //second pass to get replies
    val query = Query()
    query.count = 200
    query.sinceId = tweetId
    query.query = "to:${tweet.user.screenName} AND filter:replies -filter:retweets"
    query.resultType = Query.ResultType.recent

    client.search(query).let {
      temp.addAll(it.tweets)
      it.nextQuery()?.let {
        val query2 = Query()
        query2.count = 200
        query2.sinceId = tweetId
        query2.maxId = it.maxId
        query2.query = "to:${tweet.user.screenName} AND filter:replies -filter:retweets"
        query2.resultType = Query.ResultType.recent

        val res2 = client.search(query2)
        temp.addAll(res2.tweets)
      }
    }

    // All thread tweets go into one group, in breadth-first order.
    val threadTree = thread.map { Tweet.from(it, accountId) }
    // Keeps direct replies to the tweet and non-reply quotes of it. Duplicates by id and retweets
    // are dropped, and the rest are sorted by ascending id.
    val others = temp.asSequence()
        .distinctBy { it.id }
        .filter { it.inReplyToStatusId == tweetId || !it.isReply && it.quotedStatusId == tweetId }
        .filterNot { it.isRetweet }
        .map { Tweet.from(it, accountId) }
        .sortedBy { it.id }
        .toList()

    return TweetConversation(tweet, listOf(threadTree), others, false, null)
  }

  /**
   * Only the first page of retweeter ids is read (cursor -1); the users are then fetched in one
   * lookup.
   */
  fun getRetweeters(tweetId: Long): List<it.tallarel.android.fenix2.data.model.User> {
    val retweeters = client.getRetweeterIds(tweetId, -1).iDs
    return lookupUsers(retweeters).map { user -> it.tallarel.android.fenix2.data.model.User.from(user) }
  }

  fun getSavedSearches() =
      client.savedSearches.map { SavedSearch(it.id, account.id, it.query) }

  fun getTweet(id: Long, accountId: Long): Tweet = Tweet.from(client.showStatus(id), accountId)

  fun getUser(userId: Long): User = client.showUser(userId)

  fun getUser(userScreenName: String): User = client.showUser(userScreenName)

  /**
   * Returns one page together with its nextCursor, so the caller can request the following page by
   * passing that cursor back.
   */
  fun getUserFollowers(user: it.tallarel.android.fenix2.data.model.User,
                       cursor: Long = INITIAL_CURSOR): PagedList<it.tallarel.android.fenix2.data.model.User> {
    val list = client.getFollowersList(user.id, cursor)
    return PagedList(list.map { follower -> it.tallarel.android.fenix2.data.model.User.from(follower) }, list.nextCursor)
  }

  fun getUserFollowing(user: it.tallarel.android.fenix2.data.model.User,
                       cursor: Long = INITIAL_CURSOR): PagedList<it.tallarel.android.fenix2.data.model.User> {
    val list = client.getFriendsList(user.id, cursor)
    return PagedList(list.map { friend -> it.tallarel.android.fenix2.data.model.User.from(friend) }, list.nextCursor)
  }

  fun getUserLikes(user: it.tallarel.android.fenix2.data.model.User, count: Int = 200,
                   maxId: Long = -1): List<Tweet> =
      client.getFavorites(user.id, paging(count, maxId = maxId)).map { Tweet.from(it) }

  /**
   * Pages through every list the user belongs to; the third argument asks twitter4j to keep only
   * lists owned by this account.
   */
  fun getUserListsMembership(user: it.tallarel.android.fenix2.data.model.User): List<TwitterList> {
    var listsList = mutableListOf<TwitterList>()
    var cursor = INITIAL_CURSOR
    do {
      val response = client.getUserListMemberships(user.id, cursor, true)
      cursor = response.nextCursor
      response.forEach {
        listsList.add(TwitterList(it))
      }
    } while (cursor > 0)
    return listsList
  }

  fun getUserStatuses(user: it.tallarel.android.fenix2.data.model.User, excludeReplies: Boolean,
                      count: Int = 200, sinceId: Long = -1, maxId: Long = -1): List<Status> =
      client.getUserTimeline(user.id, paging(count, sinceId, maxId), excludeReplies)

  fun getUserStatuses(userScreenName: String, count: Int = 200, sinceId: Long? = -1,
                      maxId: Long? = -1): List<Status> =
      client.getUserTimeline(userScreenName, paging(count, sinceId, maxId))

  fun getUserTweets(user: it.tallarel.android.fenix2.data.model.User, count: Int = 200,
                    maxId: Long = -1): List<Tweet> =
      client.getUserTimeline(user.id, paging(count, maxId = maxId)).map { Tweet.from(it) }

  fun getUsers(users: Array<String>): List<it.tallarel.android.fenix2.data.model.User> =
      client.lookupUsers(*users).map { user -> it.tallarel.android.fenix2.data.model.User.from(user) }

  fun globalTrends() = client.getPlaceTrends(1).trends

  fun like(tweetId: Long) = Tweet.from(client.createFavorite(tweetId))

  /**
   * Makes one request for the closest locations, then one getPlaceTrends request per location, and
   * flattens all trends into one list.
   */
  fun localTrends(geo: GeoLocation) =
      client.getClosestTrends(geo).flatMap { client.getPlaceTrends(it.woeid).trends.toList() }

  fun localTrends(woid: Int) = client.getPlaceTrends(woid).trends

  fun lookupUsers(usersIds: LongArray): List<User> = client.lookupUsers(*usersIds)

  fun removeUserFromList(user: it.tallarel.android.fenix2.data.model.User, list: TwitterList) {
    client.destroyUserListMember(list.id, user.id)
  }

  fun reportSpam(user: it.tallarel.android.fenix2.data.model.User) {
    client.reportSpam(user.id)
  }

  fun retweet(tweetId: Long): Tweet = Tweet.from(client.retweetStatus(tweetId))

  /**
   * Makes one request for this account's retweeted tweets, then one getRetweets request per tweet,
   * so the number of calls grows with the number of tweets.
   */
  fun retweetsOfMe(): List<Status> =
      client.retweetsOfMe.flatMap { client.getRetweets(it.id) }

  fun saveSearch(query: String) = client.createSavedSearch(query).let {
    SavedSearch(it.id, account.id, it.query)
  }

  fun searchAllTweets(query: String, count: Int = 100, sinceId: Long? = -1,
                      maxId: Long? = -1): List<Tweet> =
      searchStatuses(query, count, sinceId, maxId, resultType = Query.RECENT).map { Tweet.from(it) }

  fun searchPopularTweets(query: String, count: Int = 100, sinceId: Long? = -1,
                          maxId: Long? = -1): List<Tweet> =
      searchStatuses(query, count, sinceId, maxId, resultType = Query.POPULAR).map { Tweet.from(it) }

  /**
   * sinceId and maxId are applied only when positive, so null or -1 leaves that side of the search
   * open. maxId is lowered by one because the search max id is inclusive: passing 500 searches up
   * to 499, so the tweet already shown is not returned again. Retweets are removed after the
   * request, so fewer than count results may come back.
   */
  fun searchStatuses(query: String, count: Int = 200, sinceId: Long? = -1, maxId: Long? = -1,
                     resultType: Query.ResultType = Query.RECENT): List<Status> =
      Query(query).apply {
        this.count = count
        this.resultType = resultType
        if (sinceId != null && sinceId > 0) {
          this.sinceId = sinceId
        }
        if (maxId != null && maxId > 0) {
          this.maxId = maxId - 1
        }
      }.let { client.search(it).tweets }.filterNot { it.isRetweet }

  /**
   * With includeFriendship, one extra lookupFriendships request adds this account's relationship
   * to every result.
   */
  fun searchUsers(query: String, page: Int = 0, includeFriendship: Boolean = true): List<it.tallarel.android.fenix2.data.model.User> {
    val users = client.searchUsers(query, page)
    return if (includeFriendship) {
      determineFriendships(users)
    } else {
      users.map { user -> it.tallarel.android.fenix2.data.model.User.from(user) }
    }
  }

  /**
   * Picks the media overload only when a media id is given.
   */
  fun sendMessage(userId: Long, text: String, mediaId: Long? = null) =
      if (mediaId != null) client.sendDirectMessage(userId, text, mediaId) else client.sendDirectMessage(userId, text)

  fun toggleBlock(userId: Long, block: Boolean) {
    if (block) {
      client.createBlock(userId)
    } else {
      client.destroyBlock(userId)
    }
  }

  /**
   * twitter4j's updateFriendship takes the device-notification flag before the retweets flag, so
   * this call also turns device notifications off each time it sets the retweet flag.
   */
  fun toggleUserRetweets(userId: Long, retweetsEnabled: Boolean) {
    client.updateFriendship(userId, false, retweetsEnabled)
  }

  fun trendsLocations() = client.availableTrends

  fun undoLike(tweetId: Long) = Tweet.from(client.destroyFavorite(tweetId))

  fun undoRetweet(tweetId: Long): Tweet = Tweet.from(client.unRetweetStatus(tweetId))

  /**
   * Follow or unfollow returns the affected user, converted to the app model.
   */
  fun updateFriendship(userId: Long, follow: Boolean) =
      it.tallarel.android.fenix2.data.model.User.from(if (follow) client.createFriendship(userId) else client.destroyFriendship(userId))

  /**
   * The arguments are reordered because twitter4j's updateProfile takes name, url, location,
   * description.
   */
  fun updateProfile(name: String, description: String, location: String, website: String) =
      client.updateProfile(name, website, location, description)

  fun updateProfileBanner(image: InputStream): Unit = client.updateProfileBanner(image)

  fun updateProfileImage(image: InputStream) = client.updateProfileImage(image)

  /**
   * The !! makes a null result throw instead of being returned; the reply user ids to exclude are
   * taken from the status update itself.
   */
  fun updateStatus(statusUpdate: StatusUpdate) =
      client.updateStatus(statusUpdate, statusUpdate.excludeReplyUserIds)!!

  /**
   * createMediaMetadata yields an HTTP status code; any value other than 200 becomes a
   * TwitterException carrying that code.
   */
  fun uploadAltText(id: Long, altText: String) {
    val res = client.createMediaMetadata(id, altText)
    if (res != 200) {
      throw TwitterException("Cannot upload alt text", res)
    }
  }

  /**
   * Single-request upload; a null media id throws through !!.
   */
  fun uploadMedia(media: File) = client.uploadMedia(media).mediaId!!

  /**
   * Videos go through chunked upload, configured for either the direct-message or the tweet video
   * category; the returned media id is what a message or status then attaches.
   */
  fun uploadVideo(video: File, forPrivateMessage: Boolean = false): Long {
    val configuration = if (forPrivateMessage) {
      ChunkedUploadConfiguration.Builder().from(video).dmVideo().build()
    } else {
      ChunkedUploadConfiguration.Builder().from(video).tweetVideo().build()
    }

    return client.uploadMediaChunked(configuration).mediaId!!
  }

  /**
   * Mentions are found by a recent-tweet text search for the @ handle, so maxId follows the
   * minus-one rule in searchStatuses and retweets are excluded.
   */
  fun userMentions(
      user: it.tallarel.android.fenix2.data.model.User, count: Int = 200,
      maxId: Long = -1): List<Tweet> = searchAllTweets("@${user.screenName}", count, maxId = maxId)

  /**
   * A user stream with the same OAuth configuration as the REST client.
   */
  fun stream(): twitter4j.TwitterStream = twitter4j.TwitterStreamFactory(configuration).instance

  /**
   * Reading-position client for this account; built on first use.
   */
  val tweetMarker: TweetMarker by lazy { TweetMarker(account, this) }
}
