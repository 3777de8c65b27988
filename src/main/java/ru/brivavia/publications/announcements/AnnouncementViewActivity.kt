/*
 * Shows announcements as story-style pages. toAnnouncementsList packs the list and index into a
 * JSON string extra, and onCreate parses it back and hands it to an AnnouncementViewPresenter,
 * which works on the screen through the View overrides. addTabs rebuilds one StoryTab per item,
 * and resetAnnouncement sets the tab states and fills the picture, text and counters for the
 * current announcement. Touches on the picture or the root layout pause and resume the current
 * tab, while the back, next and view-more controls forward to the presenter or open the
 * publication. finished returns the viewed ids as the result, and onDestroy tells the presenter it
 * is disposed.
 */
package ru.brivavia.publications.announcements

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_announcement_view.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.fromHtmlCompat
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.extensions.TextViewUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.views.StoryTab
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.publications.delegates.LargeLinkMovementMethod
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.utils.RandomGradient
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R
import timber.log.Timber

class AnnouncementViewActivity : BaseActivity(), AnnouncementViewPresenter.View {
    /**
     * Assigned in onCreate before the listeners are set, and read by pauseStory, continueStory,
     * openPost and the tab callbacks.
     */
    lateinit var presenter: AnnouncementViewPresenter
    private lateinit var defaultLikesColors: ColorStateList
    private lateinit var defaultLikesDrawables: Array<Drawable?>

    companion object {
        const val EXTRA_HANDLER = "EXTRA_HANDLER"
        const val EXTRA_STORIES_VIEWED = "EXTRA_STORIES_VIEWED"
        const val STORY_DURATION = 5L

        fun toAnnouncementsList(list: List<List<Announcement>>, index: Int, context: Context): Intent {
            val handler = AnnouncementHandler(list, index)
            val intent = Intent(context, AnnouncementViewActivity::class.java)
            intent.putExtra(EXTRA_HANDLER, handler.toString())
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_view)
        // The like counter's colours and drawables are captured before presenter.start(), because
        // resetAnnouncement's not-liked branch restores them and would fail on uninitialized
        // lateinit fields.
        defaultLikesColors = tvLikesCount.textColors
        defaultLikesDrawables = tvLikesCount.compoundDrawables
        // Throws a NullPointerException if the activity is started without EXTRA_HANDLER, for
        // example by an intent that toAnnouncementsList did not build.
        val announcementHandlerString = intent.getStringExtra(EXTRA_HANDLER)!!
        val handler = announcementHandlerString.toAnnouncementHandler()
        presenter = AnnouncementViewPresenter(
            this,
            Injection.provideReadAnnouncement(),
            handler.list,
            handler.index
        )
        presenter.start()
        setListeners()
    }


    /**
     * Finds the current tab by presenter.insideIndex among linearLayoutTabs' children, so a tab
     * must already exist at that index.
     */
    private fun pauseStory() {
        (linearLayoutTabs.getChildAt(presenter.insideIndex) as StoryTab).pause()
    }

    private fun continueStory() {
        (linearLayoutTabs.getChildAt(presenter.insideIndex) as StoryTab).resume()
    }

    fun setListeners() {
        // Debounced click: after one click, further clicks are ignored until DEFAULT_DELAY_MS has
        // passed and the posted runnable resets notClicked. With a 500 ms delay, a double tap 100
        // ms apart opens the post only once.
        btnViewMore.setOnClickListener(object : View.OnClickListener {
            val delay = ViewCompatUtils.DEFAULT_DELAY_MS
            var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    openPost()
                    v.postDelayed({
                        notClicked = true
                    }, delay)
                }
            }
        })
        relativeLayoutBack.setOnClickListener(object : View.OnClickListener {
            val delay = ViewCompatUtils.DEFAULT_DELAY_MS
            var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.onPrevious()
                    v.postDelayed({
                        notClicked = true
                    }, delay)
                }
            }
        })
        relativeLayoutNext.setOnClickListener(object : View.OnClickListener {
            val delay = ViewCompatUtils.DEFAULT_DELAY_MS
            var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.onNext()
                    v.postDelayed({
                        notClicked = true
                    }, delay)
                }
            }
        })
        // Returning true for every event consumes the whole gesture. ACTION_DOWN holds the current
        // story and ACTION_UP lets it run again, so pressing and holding freezes the tab's
        // progress.
        imageViewPicture.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    pauseStory()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    continueStory()
                    true
                }
                else -> {
                    true
                }
            }
        }
        relativeLayout.setOnTouchListener { _, event ->
            Timber.i("Action: $event")
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    pauseStory()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    continueStory()
                    true
                }
                else -> {
                    true
                }
            }
        }
    }


    /**
     * Throws if the presenter has no current announcement.
     */
    fun openPost() {
        val announcement = presenter.announcement!!
        startActivity(PublicationActivity.createIntent(this, announcement.id))
    }

    /**
     * Makes tabs before index activated and tabs from index on inactivated, then restarts the
     * current one. With 4 tabs and index 2, tabs 0 and 1 are activated, tabs 2 and 3 are
     * inactivated, and tab 2 is reset. index must name an existing tab, or the cast at the
     * getChildAt call fails.
     */
    override fun resetAnnouncement(announcement: Announcement, index: Int) {
        if (index > 0) {
            (0 until index).forEach {
                (linearLayoutTabs.getChildAt(it) as StoryTab).setActivated()
            }
        }
        if (index < linearLayoutTabs.childCount) {
            (index until linearLayoutTabs.childCount).forEach {
                (linearLayoutTabs.getChildAt(it) as StoryTab).setInactivated()
            }
        }
        Timber.i("Children length: ${linearLayoutTabs.childCount}")
        val tab = linearLayoutTabs.getChildAt(index) as StoryTab
        tab.setInactivated()
        tab.reset()
        val randomGradient = RandomGradient.get()
        // Any exception from the image load is only printed, so the title, text and counters below
        // are still filled.
        try {
            ImageLoader.loadDrawable(
                imageViewPicture,
                announcement.largeUrl,
                randomGradient,
                null,
                imageViewPictureBack
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        textViewTitle.setText(announcement.title)
        textViewDescription.text = announcement.text.fromHtmlCompat()
        textViewDescription.isClickable = true
        textViewDescription.movementMethod = LargeLinkMovementMethod.getInstance()
        tvLikesCount.text = announcement.likesCount.toString()
        tvCommentsCount.text = announcement.commentsCount.toString()
        tvCount.text = announcement.viewsCount.toString()

        // The views are reused for each announcement, so the not-liked branch must restore the
        // saved colour and drawables. Otherwise the accent colour and liked icon from an earlier
        // liked announcement would remain.
        if (announcement.alreadyLiked) {
            tvLikesCount.setTextColor(ContextCompat.getColor(this, ThemeManager.getAccentColor()))
            val context = tvLikesCount.getContext()
            val drawable = DrawableUtils.loadVector(R.drawable.ic_liked_active, context)
            TextViewUtils.setDrawableLeft(tvLikesCount, drawable)
        } else {
            tvLikesCount.setTextColor(defaultLikesColors)
            val d = defaultLikesDrawables
            tvLikesCount.setCompoundDrawables(d[0], d[1], d[2], d[3])
        }
        Timber.i("Announcement: $announcement")
        // Runs on every reset, setting the toolbar as the action bar again and keeping the home/up
        // button off.
        setupActionBar()
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(false)
            it.setHomeButtonEnabled(false)

        }
    }

    /**
     * Clears and recreates every tab. Each tab gets an equal weight of 1/length, tabs before start
     * begin activated, and when there is more than one tab, every tab but the last gets an 8 px
     * right margin. With length 3 and start 1, tab 0 is activated, the weights are 1/3 each, and
     * the right margins are 8, 8 and 0. Each tab's callback moves the presenter to the next item.
     */
    override fun addTabs(length: Int, start: Int) {
        Timber.i("Add tabs: ${length}, start: $start")
        linearLayoutTabs.removeAllViews()
        if (length > 0) {
            (0..length - 1).forEach {
                Timber.i("Adding tab: $it")
                val tab = StoryTab(this) { presenter.onNext() }
                if (it < start) {
                    tab.setActivated()
                }
                val params = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f / length
                )
                if (length > 1) {
                    if (it == length - 1) {
                        params.setMargins(0, 0, 0, 0);
                    } else {
                        params.setMargins(0, 0, 8, 0);
                    }
                }
                tab.layoutParams = params
                linearLayoutTabs.addView(tab)
            }
        }
    }


    /**
     * Sets RESULT_OK with the viewed ids and then closes, so the caller gets them in its activity
     * result.
     */
    override fun finished(stories: ArrayList<Long>) {
        val intent = Intent()
        // The viewed ids go back to the caller as a long array under EXTRA_STORIES_VIEWED.
        intent.putExtra(EXTRA_STORIES_VIEWED, stories.toLongArray())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Lets the presenter release its work when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDisposed()
    }


}
