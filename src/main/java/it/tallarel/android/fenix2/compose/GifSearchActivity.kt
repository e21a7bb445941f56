/*
 * Lets the user pick a GIF from the Giphy API and returns its original URL to the caller as the
 * result intent's data. On create it shows a two-column grid and loads trending GIFs off the main
 * thread. Submitting a query repeats the same path with search results. Both paths go through
 * getGifs, and any network or JSON failure becomes an empty list rather than an error.
 */
package it.tallarel.android.fenix2.compose

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.widget.MediaGridDecorator
import kotlinx.android.synthetic.main.activity_gif_search.*
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.io.IOException
import java.net.URLEncoder

class GifSearchActivity : AppCompatActivity() {

  companion object {
    private val API_KEY = "YOUR_GIPHY_API_KEY"
  }

  /**
   * Runs a blocking HTTP GET, so it must be called off the main thread. It turns each item of the
   * data array into a GifResult made from its still thumbnail, original and downsampled URLs.
   */
  private fun getGifs(url: String): List<GifResult> {
    val client = OkHttpClient()
    val request = Request.Builder().url(url).build()
    client.newCall(request).execute().let {
      val json = it.body()?.string()
      val gifsResponse = json?.let { JSONObject(it) }
      val gifs = mutableListOf<GifResult>()
      // getJSONArray throws JSONException if data is absent, and so does any missing image key
      // below. The ?. only skips a null body, which gives an empty list.
      gifsResponse?.getJSONArray("data")?.let {
        val dataCount = it.length()
        for (i in 0..dataCount - 1) {
          val gifObject = it.getJSONObject(i)
          val images = gifObject.getJSONObject("images")
          val thumb = images.getJSONObject("fixed_height_still")
              .getString("url")
          val original = images.getJSONObject("original")
              .getString("url")
          val downsized = images.getJSONObject("fixed_height_downsampled")
              .getString("url")
          val gifResult = GifResult(thumb, original, downsized)
          gifs.add(gifResult)
        }
      }
      return gifs
    }
  }

  internal fun search(query:String): List<GifResult> {
    // The query is URL-encoded as UTF-8, so spaces and symbols survive. Search asks for up to 70
    // results, trending for 30.
    return getGifs("http://api.giphy.com/v1/gifs/search?api_key=$API_KEY&limit=70&q="+ URLEncoder.encode(query, "UTF-8"))
  }

  private fun trending(): List<GifResult> = getGifs("http://api.giphy.com/v1/gifs/trending?api_key=$API_KEY&limit=30")

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before super.onCreate so that the views inflated afterwards use it.
    applyCurrentTheme()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gif_search)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    val layoutManager = GridLayoutManager(this, 2)
    list.layoutManager = layoutManager
    list.addItemDecoration(MediaGridDecorator(this))
    // Clears Glide's pending load on recycled rows so an old request cannot fill a reused image
    // view.
    list.setRecyclerListener {
      Glide.clear(it.itemView)
    }
    val adapter = GifAdapter()
    list.adapter = adapter
    adapter.setOnItemClick { t, view ->
      val result = Intent()
      // The caller receives the original GIF URL, not the downsized one used for display.
      result.data = Uri.parse(t.url)
      setResult(RESULT_OK, result)
      finish()
    }

    // defer delays the blocking fetch until subscription, which subscribeOn moves to the IO
    // scheduler. observeOn brings the list back to the main thread before the adapter and views
    // are touched.
    Observable.defer {
      val gifs = try {
        trending()
      }
      catch (e: IOException) {
        Timber.e(e, "Cannot get trending gifs")
        listOf<GifResult>()
      }
      catch (e: JSONException) {
        Timber.e(e, "Cannot get trending gifs")
        listOf<GifResult>()
      }
      Observable.just(gifs)
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          adapter.set(it)
          contentAnimator.displayedChild = 1
        })

    searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
      override fun onQueryTextSubmit(query: String?): Boolean {
        // A null query is consumed without searching.
        query?:return true
        // Child 0 shows while loading, and child 1 shows the grid once results arrive.
        contentAnimator.displayedChild = 0
        Observable.defer {
          val gifs = try {
            search(query)
          }
          catch (e: IOException) {
            Timber.e(e, "Cannot get trending gifs")
            listOf<GifResult>()
          }
          catch (e: JSONException) {
            Timber.e(e, "Cannot get trending gifs")
            listOf<GifResult>()
          }
          Observable.just(gifs)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              adapter.set(it)
              contentAnimator.displayedChild = 1
            })
        return true
      }

      override fun onQueryTextChange(newText: String?): Boolean {
        // Returning false leaves typing to the default behaviour, so searches run only on submit.
        return false
      }
    })
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId) {
    android.R.id.home -> {
      finish()
      true
    }
    else -> super.onOptionsItemSelected(item)
  }
}
