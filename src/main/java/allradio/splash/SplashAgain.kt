/*
 * Decides where the app goes at start-up and makes sure the category and station catalogue is
 * stored in the local database first. onCreate copies notification extras into string fields,
 * which handleFireBase turns into preferences, and then takes one of four paths. A playing stream
 * opens the home screen at once. A catalogue already marked downloaded, when the extras test
 * passes, gets a background refresh through DownloadTask with a 3 s fallback to the launcher.
 * Otherwise, when online, a coroutine downloads both feeds and falls back to the bundled XML
 * files; offline, the bundled files are stored and the launcher opens after 9 s. The 3 s timer and
 * onPostExecute share waitingForPermission, set by isPermissionGranted, so the timer stops
 * navigating once the task has taken over.
 */
package allradio.splash

import allradio.HomeActivityActivity
import allradio.Launcher
import allradio.NetworkChangeReceiver
import allradio.ParallelSyncExecutor
import allradio.streamer.streamer.StreamerService
import allradio.utility.CommonUtility
import allradio.utility.SettingPref
import allradio.utility.database.crud.CategoryCRUD
import allradio.utility.database.crud.StationCRUD
import allradio.utility.database.utils.AllRadioDatabaseManager
import allradio.utility.xml.BMLXmlParser

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.blumedialab.allradio.R

import allradio.utility.HTTP.NetworkUtility

import java.io.IOException
import java.util.Observable
import java.util.Observer
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParserException

class SplashAgain : AppCompatActivity(), Observer {
    /**
     * Set to true by isPermissionGranted, which onPostExecute calls just before it may open the
     * home screen. Once it is set, the 3 s timer in onCreate no longer opens the launcher, so the
     * two paths do not both navigate. Nothing in this class sets it back to false.
     */
    private var waitingForPermission = false
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so connectivity
     * updates arrive only while the activity is in the foreground.
     */
    var networkReceiver: NetworkChangeReceiver? = null
    override fun onResume() {
        super.onResume()
        networkReceiver = NetworkChangeReceiver()
        registerReceiver(
            networkReceiver, IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION
            )
        )
        // Pairs with deleteObserver in onPause, so update is only called while the activity is
        // resumed.
        NetworkChangeReceiver.getObservable().addObserver(this)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(networkReceiver)
        NetworkChangeReceiver.getObservable().deleteObserver(this)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity_splash_again)
        // A key missing from the extras leaves its field null. With no extras at all, every field
        // stays null, which sends a device whose catalogue is already downloaded into the second
        // branch below.
        val extras = intent.extras

        if (extras != null) {
            this.genre = extras.getString("genre")
            this.podcasts = extras.getString("podcasts")
            this.stream = extras.getString("stream")
            this.other = extras.getString("other")
            this.version = extras.getString("version")
            this.removeads = extras.getString("removeads")
            this.latest = extras.getString("latest")
        }
        // Called before any branch so that the notification preferences are written even on the
        // path that jumps straight to the home screen.
        handleFireBase()
        var mContext = applicationContext
        SettingPref.setPackageName(mContext.packageName, applicationContext)
        AllRadioDatabaseManager.manager(applicationContext)
        // A running stream skips all catalogue work. CLEAR_TOP with SINGLE_TOP reuses an existing
        // home instance in the task instead of stacking a new one.
        if (StreamerService.isStreamerPlaying()) {
            val intent = Intent(this@SplashAgain, HomeActivityActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
        } else if (SettingPref.getXmlDownlaoded(applicationContext)
            && (this.genre == null && this.stream == null
            || this.other == null || this.version == null || this.removeads == null)
        ) {
            // This branch needs the catalogue marked downloaded. Because && binds tighter than ||,
            // it also needs either genre and stream both null, or any of other, version or
            // removeads null. For example, genre set with other, version and removeads all set
            // fails the test and falls through to a fresh download.
            if (CommonUtility.isNetworkAvailable(applicationContext)) {
                // Refreshes the catalogue in the background; its onPostExecute may open the home
                // screen before the timer fires.
                DownloadTask().execute()
            }
            // After 3000 ms the launcher opens unless onPostExecute has already called
            // isPermissionGranted. Offline, this timer is the only way out of this branch.
            Handler().postDelayed(Runnable {
                if (!waitingForPermission) {
                    lIntent = Intent(this@SplashAgain, Launcher::class.java)
                    lIntent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(lIntent)
                    finish()
                }
            }, 3000)
        } else if (CommonUtility.isNetworkAvailable(applicationContext)) {

            // Download categories and stations in the background, then open the launcher on the main thread
            CoroutineScope(Dispatchers.IO).launch {

                val downloadTask: Deferred<Boolean> = async {
                    // A feed that cannot be loaded or read gives false here, caught inside async
                    // so that the failure does not cancel the launch around it.
                    try {

                        // Index 0 is passed on as the category feed and index 1 as the station
                        // feed, the same order DownloadTask hands to preSync.
                        val urlsBasedOnPackageName: Array<String?> =

                            CommonUtility.getUrlsBasedOnPackageName(
                                SettingPref.getPackageName(mContext)
                            );

                        val categoryUrl = urlsBasedOnPackageName[0];
                        val stationUrl = urlsBasedOnPackageName[1];

                        val categoryFilesList = NetworkUtility.loadXmlFromNetworkForCategory(
                            mContext, categoryUrl
                        );

                        // Categories are stored before stations are fetched. A failure in the
                        // station download therefore leaves the new categories stored and still
                        // yields false, after which the bundled lists are stored over them through
                        // the same insert-or-update calls.
                        CategoryCRUD.insertElseUpdateRadio(
                            mContext, categoryFilesList
                        );


                        val stationFileslist =
                            NetworkUtility.loadXmlFromNetworkForFullStationListing(
                                mContext, stationUrl
                            );

                        StationCRUD.insertElseUpdate(
                            mContext,
                            stationFileslist
                        );

                        // True once every step above completes without throwing.
                        return@async true
                    } catch (e: IOException) {
                        false
                    } catch (e: XmlPullParserException) {
                        false
                    }
                }

                // await suspends only this IO coroutine, not the main thread, so the splash layout
                // stays on screen while both feeds load.
                val downloaded = downloadTask.await();

                if (!downloaded) {
                    // As on a start with no connection, the bundled catalogue is stored instead.
                    val parser = BMLXmlParser()
                    CategoryCRUD.insertElseUpdateRadio(
                        mContext,
                        parser.parseCategory(resources.openRawResource(R.raw.catagory_xml))
                    )
                    StationCRUD.insertElseUpdate(
                        mContext,
                        parser.parseStations(resources.openRawResource(R.raw.station_xml))
                    )
                }
                // The launcher is opened from the main thread, so the work switches off the IO
                // dispatcher here.
                withContext(Dispatchers.Main) {

                    // The fields read by handleFireBase were set once in onCreate, so this call
                    // writes the same preferences again.
                    handleFireBase()
                    lIntent = Intent(this@SplashAgain, Launcher::class.java)
                    lIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(lIntent)
                    finish()
                    // The downloaded flag is set only after a real network download. After the
                    // bundled fallback it stays false, so the next online start takes this branch
                    // again and retries the feeds.
                    if (downloaded) SettingPref.setXmlDownlaoded(true, applicationContext)
                }
            }

        } else {
            // With no network, the bundled catalogue is parsed and stored on the main thread
            // before the timer is posted.
            val parser = BMLXmlParser()
            // A parse or read failure is only printed; the launcher still opens after the delay,
            // with whatever the database already held.
            try {
                CategoryCRUD.insertElseUpdateRadio(
                    applicationContext,
                    parser.parseCategory(resources.openRawResource(R.raw.catagory_xml))
                )
                StationCRUD.insertElseUpdate(
                    applicationContext,
                    parser.parseStations(resources.openRawResource(R.raw.station_xml))
                )
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The launcher opens 9000 ms later regardless of waitingForPermission.
            Handler().postDelayed(Runnable {
                handleFireBase()
                lIntent = Intent(this@SplashAgain, Launcher::class.java)
                lIntent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(lIntent)
                finish()
            }, 9000)
        }
    }

    /**
     * Written by update from the connectivity observable.
     */
    private var isOnline = false;
    /**
     * Filled from intent extras in onCreate and only read afterwards, by handleFireBase and by the
     * branch test in onCreate.
     */
    var podcasts: String? = null
    var genre: String? = null
    var stream: String? = null
    var other: String? = null
    var version: String? = null
    var latest: String? = null
    var removeads: String? = null

    /**
     * Applies only the first field that is neither null nor empty, in the order genre, stream,
     * other, version, removeads, latest, podcasts. For example, extras with both stream and
     * podcasts set store only the stream id.
     */
    fun handleFireBase() {
        Log.i("METHOD_CALLED", SettingPref.getStartFromNotifRemoveAdsId(applicationContext))
        val arg = intent
        if (arg != null) {
            if (this.genre != null && !genre.equals("", ignoreCase = true)) {
                SettingPref.setPrefStation(genre, applicationContext)
                // The genre value is written both as the preferred station and as the selected
                // logo URL.
                SettingPref.setSelectedStationLogoUrl(genre, applicationContext)
                SettingPref.setFromNotif(true, applicationContext)
                SettingPref.setHasRadioTabSelection(true, applicationContext)
            } else if (this.stream != null && !this.stream!!.equals("", ignoreCase = true)) {
                SettingPref.setStartFromNotifStationId(stream, applicationContext)
                SettingPref.setHasRadioTabSelection(true, applicationContext)
            } else if (this.other != null && !this.other!!.equals("", ignoreCase = true)) {
                SettingPref.setStartFromNotifIncomingPackage(other, applicationContext)
                SettingPref.setHasRadioTabSelection(true, applicationContext)
            } else if (this.version != null && !this.version!!.equals("", ignoreCase = true)) {
                SettingPref.setStartFromNotifUpdatedVersion(version, applicationContext)
                SettingPref.setHasRadioTabSelection(true, applicationContext)
            } else if (this.removeads != null && !this.removeads!!.equals("", ignoreCase = true)) {
                Log.i("TEST", SettingPref.getStartFromNotifRemoveAdsId(applicationContext))
                SettingPref.setStartFromNotifRemoveAdsId(this.removeads, applicationContext)
                SettingPref.setHasRadioTabSelection(true, applicationContext)
            } else if (this.latest != null && !this.latest!!.equals("", ignoreCase = true)) {
                SettingPref.shouldPlayLastStation(true, applicationContext)
                SettingPref.setHasRadioTabSelection(true, applicationContext)
            } else if (this.podcasts != null && !this.podcasts!!.equals("", ignoreCase = true)) {
                SettingPref.shouldShowPodcastList(true, applicationContext)
                // Podcasts are the only case that sets the radio-tab selection to false; every
                // other case sets it to true.
                SettingPref.setHasRadioTabSelection(false, applicationContext)
            }
        }
    }

    /**
     * Holds the most recent launcher intent; each navigation path assigns a fresh one right before
     * startActivity.
     */
    private var lIntent: Intent? = null

    /**
     * data is cast to Boolean, so the observable must notify with a Boolean value.
     */
    override fun update(observable: Observable, data: Any) {
        isOnline = data as Boolean
    }

    /**
     * Returns true at once when coarse location is already granted. Otherwise it starts the system
     * request and returns false, and onRequestPermissionsResult then navigates.
     * waitingForPermission is set in both cases.
     */
    fun isPermissionGranted(): Boolean {
        waitingForPermission = true
        return if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                MY_PERMISSIONS_REQUEST_READ_GPS
            )
            false
        } else true
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {

            // Only the request code sent by isPermissionGranted is handled; any other code does
            // nothing.
            MY_PERMISSIONS_REQUEST_READ_GPS -> {

                // When request is cancelled, the results array are empty
                if ((grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_DENIED)) {

                    // Denial and grant both open the home screen with the same flags. A cancelled
                    // request arrives with empty grantResults and is treated as a denial.
                    val homeIntent = Intent(
                        this,
                        HomeActivityActivity::class.java
                    )
                    homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(homeIntent)
                    finish()

                } else {
                    //Access Granted
                    val homeIntent = Intent(
                        this,
                        HomeActivityActivity::class.java
                    )
                    homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(homeIntent)
                    finish()
                }

                return
            }
        }

    }

    /**
     * Within this class it is started only from the branch of onCreate that requires the catalogue
     * to be marked downloaded, so onPostExecute normally takes its home-screen path.
     */
    inner class DownloadTask :
        AsyncTask<Void?, Void?, String?>() {

        override fun doInBackground(vararg voids: Void?): String {
            // Stays "FAILED" when sync is interrupted or throws an ExecutionException.
            var status = "FAILED"
            val urlsBasedOnPackageName= CommonUtility.getUrlsBasedOnPackageName(
                SettingPref.getPackageName(
                    applicationContext
                )
            )

            // Both feeds are queued with preSync before sync runs; the boolean passed is true for
            // the category URL and false for the station URL.
            ParallelSyncExecutor.getInstance()
                .preSync(applicationContext, urlsBasedOnPackageName[0], true)
            ParallelSyncExecutor.getInstance()
                .preSync(applicationContext, urlsBasedOnPackageName[1],false)

            try {
                status = ParallelSyncExecutor.getInstance().sync()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }


            return status
        }

        /**
         * result is null-tolerant: Kotlin's String?.equals returns false for null, so a null
         * result takes the else branch. On "FAILED" nothing navigates here and the 3 s timer in
         * onCreate opens the launcher. Once that timer has opened it, the splash is finishing and
         * nothing navigates here either.
         */
        override fun onPostExecute(result: String?) {
            // Runs on the main thread after doInBackground and writes the notification preferences
            // once more before any navigation.
            handleFireBase()
            if (result.equals("FAILED", ignoreCase = true)) {
                SettingPref.getXmlDownlaoded(applicationContext)
            } else {
                if (SettingPref.getXmlDownlaoded(applicationContext)) {

                    // isFinishing is checked first, so when the 3 s timer has already opened the
                    // launcher, isPermissionGranted is not called and no permission dialog
                    // appears.
                    if (!isFinishing && isPermissionGranted()) {
                        val homeIntent = Intent(
                            this@SplashAgain,
                            HomeActivityActivity::class.java
                        )
                        homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(homeIntent)
                        finish()
                    }

                } else {
                    // Marks the catalogue downloaded and opens the launcher instead of the home
                    // screen.
                    SettingPref.setXmlDownlaoded(true, applicationContext)
                    lIntent = Intent(this@SplashAgain, Launcher::class.java)
                    lIntent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(lIntent)
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Request code that isPermissionGranted sends and onRequestPermissionsResult matches, so
         * the answer is tied to its request.
         */
        private const val MY_PERMISSIONS_REQUEST_READ_GPS = 1235
    }
}
