package ru.brivavia.user

import android.app.DatePickerDialog
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.brivavia.group.Ui
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainTabs
import ru.brivavia.publications.FeedScreens
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.brivavia.user.more.MoreInfoActivity
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.user.resume.education.ResumeUniversityActivity
import ru.brivavia.user.resume.work.ResumeWorkActivity
import ru.brivavia.user.reward.RewardInfoActivity
import ru.brivavia.user.settings.about_me.education.UniversitySettingsActivity
import ru.brivavia.user.settings.about_me.work.WorkSettingsActivity
import ru.brivavia.user.settings.contacts.ContactsSettingsActivity
import ru.brivavia.user.settings.contacts.work_phone.WorkPhoneActivity
import ru.brivavia.users.Period
import ru.brivavia.users.University
import ru.brivavia.users.Work
import ru.kingdom.R
import ru.kingdom.standin.Badge

/** The profile's info screens and the settings' editors, whose state views go beside their scroll views. */
@RunWith(BackendTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough that the lists show their rows below the headers
class InfoScreensTest {
    @Test
    fun anAwardAndTheResumesEducationAndWorkOpenFromMyProfile() {
        val me = newUser("Rita", "Resume")
        // The badge is put into store.badges under its new id before the transfer to me that names
        // it. The awards list then has exactly one row to wait for below.
        val badge = Badge(server.store.newId(), "Звезда", "За помощь", "", "", 1, 0).also { server.store.badges[it.id] = it }
        server.store.transfer(me, null, 0, null, badge)
        FeedScreens.published(me, "Привет") // the profile's list, with its info row, shows once it has a post
        // The store lives for the whole JVM, so the group names carry me.id to keep them apart
        // from other tests' groups. One group is made by another user with me added to its
        // members, and one is made by me; both count toward the "2" read below.
        server.store.addGroup("Chess ${me.id}", "", "Public", newUser("Oleg")).members += me.id
        server.store.addGroup("Choir ${me.id}", "", "Public", me)
        val main = MainTabs.start(me)
        // The universities and workplaces are saved through the app's own data source after the
        // app has started as me. blockingAwait makes each save finish before the profile is
        // opened.
        Injection.provideUsersDataSource().apply {
            updateUniversities(listOf(University("KFU", "Maths", Date(0)))).blockingAwait()
            updateWorkplaces(listOf(Work("Shop", Period(Date(0), null), "sold", "Clerk"))).blockingAwait()
        }
        // Launched directly, so the profile is created, started and resumed at once. The !! after
        // Screens.next fails the test if the tap starts no activity within ten seconds.
        val profile = Screens.launch(UserProfileActivity.createIntent(main, me.id))
        Ui.tap(profile, profile.getString(R.string.profile_button_view_more))
        val more = Screens.next()!!
        val awards = more.findViewById<RecyclerView>(R.id.rvAwards)
        // The awards arrive in the background, so waitFor keeps running the main looper until the
        // single badge row is in the adapter.
        Screens.waitFor { awards.adapter!!.itemCount == 1 }
        FeedScreens.row(awards, 0).performClick()
        Ui.shown(Screens.next()!!.also { assertTrue(it is RewardInfoActivity) }, "Звезда")

        // A second user with no awards gets a more-info screen of their own, launched on its own;
        // the earlier screen is left as it was.
        Ui.shown(Screens.launch(MoreInfoActivity.createIntent(main, newUser("Nina", "Noawards").id)), main.getString(R.string.profile_label_no_awards))

        Ui.shown(more, more.getString(R.string.user_profile_group_tab))
        assertEquals("2", more.findViewById<TextView>(R.id.tvGroups).text.toString())
        Ui.shown(more, more.getString(R.string.user_followers_title))
        Ui.touch(more, more.getString(R.string.profile_label_resume))
        val resume = Screens.next()!!
        // Each resume entry opens its own detail activity. The test checks the type and the
        // subject or position saved above.
        Ui.touch(resume, "KFU")
        Ui.shown(Screens.next()!!.also { assertTrue(it is ResumeUniversityActivity) }, "Maths")
        Ui.touch(resume, "Shop")
        Ui.shown(Screens.next()!!.also { assertTrue(it is ResumeWorkActivity) }, "Clerk")
    }

    /**
     * Overrides the class's taller qualifiers for this test only.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp") // a small phone: About me scrolls, its lists show whole
    fun theEducationWorkContactsAndWorkPhoneEditorsOpenFromTheSettings() {
        val settings = Ui.fromMenu(newUser("Sergey", "Settings").apply { phoneHidden = true }, R.id.vgSettings)
        Ui.tap(settings, "О себе")
        val aboutMe = Screens.next()!!
        assertTrue(Ui.fieldsHinted(aboutMe.window.decorView))
        Ui.touch(aboutMe, aboutMe.getString(R.string.resume_add_button_uni))
        assertTrue(Screens.next()!!.let { it is UniversitySettingsActivity && Ui.fieldsHinted(it.window.decorView) })
        Ui.touch(aboutMe, aboutMe.getString(R.string.resume_add_button_work))
        val work = Screens.next()!!
        assertTrue(work is WorkSettingsActivity && Ui.fieldsHinted(work.window.decorView))
        // On this small screen neither list can scroll further down, which means each shows all
        // its rows.
        assertTrue(listOf(R.id.rvWorkExperience, R.id.rvEducation).none { aboutMe.findViewById<View>(it).canScrollVertically(1) })
        Ui.touch(work, work.getString(R.string.about_me_beginning))
        // ShadowDialog.getLatestDialog gives the most recently shown dialog, here the one opened
        // by touching the beginning field.
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)

        // The settings activity stays among the launched ones and is not destroyed, so it can be
        // used again after the About me screens.
        Ui.tap(settings, "Контакты")
        val contacts = Screens.next()!!
        assertTrue(contacts is ContactsSettingsActivity && Ui.fieldsHinted(contacts.window.decorView))
        // The contacts load in the background. The test waits until the work phone row has a click
        // listener before it uses the screen.
        Screens.waitFor { contacts.findViewById<View>(R.id.rlWorkPhone).hasOnClickListeners() }
        val hide = contacts.findViewById<CompoundButton>(R.id.switchEnableEditing)
        assertTrue(hide.isChecked && hide.text == "Скрывать мобильный телефон") // checked while the phone is hidden
        // The "^" breaks the rule in the comment, so saving shows the verification error toast
        // instead of saving.
        contacts.findViewById<EditText>(R.id.etTelegram).setText("ivan^") // letters, digits and _ only
        contacts.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(contacts.getString(R.string.profile_fields_verification_error), ShadowToast.getTextOfLatestToast())
        Ui.touch(contacts, contacts.getString(R.string.contacts_settings_work_phone))
        assertTrue(Screens.next()!!.let { it is WorkPhoneActivity && Ui.fieldsHinted(it.window.decorView) })
    }
}
