/*
 * Runs a screen for creating a group: the user enters a title and description, picks a group type
 * and an avatar, and builds a participant list before saving. The activity is the presenter's
 * view. It validates input and asks the presenter to create the group. When onGroupCreated
 * arrives, it either has the presenter add the chosen participants or finishes at once, and
 * onParticipantsAdded finishes too. Participants come back from a separate picker activity as
 * added and removed lists, which are merged into the adapter before the participants area is
 * redrawn.
 */
package ru.brivavia.group.modify

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_create_group.*
import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.keyboard.KeyboardAppearListener
import ru.brivavia.base.keyboard.KeyboardPaddingListener
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.Group
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class ModifyGroupActivity : BaseActivity(), ModifyGroupPresenter.View,
	GroupTypeAdapter.Callback,
	ParticipantDelegate.Callback,
	AddParticipantDelegate.Callback
{
	private val participantsAdapter = ParticipantsAdapter()
	// Holds the dialog opened by showProgress so hideProgress can dismiss it, and is reset to null
	// so a second hideProgress does nothing.
	private var progressDialog: ProgressDialog? = null
	// Assigned in onCreate before setListeners runs, because the click handlers and the save path
	// read it; touching it earlier throws UninitializedPropertyAccessException.
	@Suppress("LateinitUsage")
	private lateinit var groupTypeAdapter: GroupTypeAdapter
	@Suppress("LateinitUsage")
	lateinit var presenter: ModifyGroupPresenter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_create_group)

		Amplitude.getInstance().logEvent("Opened ModifyGroup")

		// The presenter receives this activity as its view, so its callbacks (onGroupCreated,
		// onAvatarPicked, showError and the others) come back to the overrides below.
		presenter = ModifyGroupPresenter(
				view = this,
				makePhoto = Injection.provideMakePhotoByCamera(this),
				pickPhotos = Injection.providePickPhotosFromGallery(this),
				createGroupUseCase = Injection.provideCreateGroupUseCase(this),
				addParticipantsUseCase = Injection.provideAddParticipantsUseCase(this),
				scheduler = Injection.uiScheduler
		)

		// The error is cleared only once the text is non-empty, so an error set by onSaveClick
		// stays visible until the user types something.
		etTitle.textChangedListener {
			afterTextChanged {
				if (!it.isNullOrEmpty()) {
					tilTitle.error = null
				}
			}
		}

		etDescription.textChangedListener {
			afterTextChanged {
				if (!it.isNullOrEmpty()) {
					tilDescription.error = null
				}
			}
		}

		groupTypeAdapter = GroupTypeAdapter(this, this)
		// Called once by hand so tvGroupType shows the adapter's initial type before the user
		// picks one.
		onGroupTypeSelected(groupTypeAdapter.curSelectedGroupType)
		setListeners()
		initParticipantsRecyclerView()
	}

	private fun setKeyboardListener() {
		KeyboardAppearListener.trackFor(this, object : KeyboardAppearListener.KeyboardListener {
			override fun onKeyboardShown(keyboardHeight: Int) {}
			override fun onKeyboardHidden() {}
		})

		val contentViewId = android.R.id.content
		KeyboardPaddingListener(this, findViewById(contentViewId))
	}

	override fun showProgress() {
		progressDialog = ProgressDialog.show(this,
				null, getString(ru.brivavia.R.string.data_loading_message), true, false)
	}

	override fun hideProgress() {
		progressDialog?.dismiss()
		progressDialog = null
	}

	private fun initParticipantsRecyclerView() {
		rvParticipants.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
		rvParticipants.adapter = participantsAdapter

		// One delegate draws participant items and the other draws the add-participant item; a tap
		// on a participant reaches onItemClick with its adapter position.
		participantsAdapter.delegatesManager
			.addDelegate(ParticipantDelegate(this, this))
			.addDelegate(AddParticipantDelegate(this, this))
	}

	// Removes the tapped item, then recalculates visibility and the count, so removing the last
	// participant brings the add label back.
	override fun onItemClick(adapterPosition: Int) {
		participantsAdapter.remove(adapterPosition)
		updateParticipantsViewGroup()
	}

	override fun onAddParticipantClick() {
		Amplitude.getInstance().logEvent("ModifyGroup: clicked on add participant")

		// The current participants are copied into a new ArrayList and sent to the picker with the
		// request code that onActivityResult checks.
		startActivityForResult(
				AddParticipantActivity.navigate(
						this, true, ArrayList(participantsAdapter.participants)),
				REQUEST_ADD_PARTICIPANTS)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only RESULT_OK for REQUEST_ADD_PARTICIPANTS is handled, so a cancelled picker leaves the
		// list as it was.
		when (resultCode) {
			Activity.RESULT_OK -> when (requestCode) {
				REQUEST_ADD_PARTICIPANTS -> {
					// Both lists are required here: if either unpack call returns null, the
					// non-null assertion throws.
					val addedParticipants = AddParticipantActivity.unpackAddedParticipants(data)!!
					val removedParticipants = AddParticipantActivity.unpackRemovedParticipants(data)!!

					onParticipantLoaded(ArrayList(addedParticipants), ArrayList(removedParticipants))
				}
			}
		}
	}

	private fun setListeners() {
		setKeyboardListener()

		ivAvatar.onClick { presenter.showPickerPhotoDialog(this) }

		tvEditAvatar.onClick { presenter.showPickerPhotoDialog(this) }

		ivGroupTypeHelp.onClick { showGroupsHelperDialog() }

		vgGroupType.onClick { showPickGroupTypeDialog() }

		btnSave.onClick { onSaveClick() }

		tvAddParticipants.onClick { onAddParticipantClick() }
	}

	fun onSaveClick() {
		Amplitude.getInstance().logEvent("ModifyGroup: clicked on save")

		var hasError = false
		// Both fields are checked before returning, so when both are empty the user sees two
		// errors at once and the presenter is not called; text that is null passes this check.
		if (etTitle.text?.isEmpty() == true) {
			tilTitle.error = getString(R.string.group_create_error_need_filling)
			hasError = true
		}

		if (etDescription.text?.isEmpty() == true) {
			tilDescription.error = getString(R.string.group_create_error_need_filling)
			hasError = true
		}

		if (hasError) {
			return
		}

		val title = etTitle.text.toString()
		val description = etDescription.text.toString()
		presenter.createGroup(title, description, groupTypeAdapter.curSelectedGroupType)
	}

	override fun onAvatarPicked(path: String?) {
		ImageLoader.loadAsCircular(ivAvatar, path, R.drawable.im_group_placeholder)
	}

	private fun onParticipantLoaded(addedParticipants: ArrayList<UserViewModel>, removedParticipants: ArrayList<UserViewModel>?) {
		// Removals are applied before additions; each removed user is matched by id against the
		// first UserViewModel item with that id.
		if ((removedParticipants != null) && (removedParticipants.size > 0)) {
			for (i in 0 until removedParticipants.size) {
				participantsAdapter.remove(participantsAdapter.items.indexOfFirst { it is UserViewModel && it.id == removedParticipants[i].id })
			}
		}
		participantsAdapter.addAll(addedParticipants)
		updateParticipantsViewGroup()
	}

	// An empty list shows the add label and hides the participants row; otherwise the row is shown
	// and its count updated, for example three participants passes 3 into the count string.
	private fun updateParticipantsViewGroup() {
		if (participantsAdapter.participants.isEmpty()) {
			tvAddParticipants.visibility = View.VISIBLE
			vgParticipants.visibility = View.GONE
		} else {
			tvAddParticipants.visibility = View.GONE
			vgParticipants.visibility = View.VISIBLE
			updateParticipantsTextCount()
		}
	}

	private fun updateParticipantsTextCount() {
		tvParticipants.text = getString(R.string.group_create_participants_count, participantsAdapter.participants.size)
	}

	override fun showError(message: String?) {
		// A null message shows nothing; otherwise the dialog is built inside runAction.
		if (message != null) {
			runAction {
				AlertDialog.Builder(this)
						.setTitle(getString(R.string.group_create_error))
						.setMessage(message)
						.show()
			}
		}
	}

	fun showGroupsHelperDialog() {
		AlertDialog.Builder(this, R.style.SecondaryTextColorMessageDialogTheme)
			.setMessage(R.string.group_type_helper_dialog)
			.setPositiveButton(android.R.string.ok, null)
			.show()
	}

	fun showPickGroupTypeDialog() {
		// The selection is saved before the dialog opens so Cancel can restore it, while tapping
		// an item applies it at once and closes the dialog.
		val curSelectedGroupType = groupTypeAdapter.curSelectedGroupType
		AlertDialog.Builder(this)
			.setTitle(R.string.group_create_group_type_label)
			.setSingleChoiceItems(groupTypeAdapter.items.map { getString(it.titleResId) }.toTypedArray(),
					groupTypeAdapter.curSelectedGroupPosition)
			{ dialog, which ->
				groupTypeAdapter.setCurSelectedGroupTypeByPosition(which)
				dialog.dismiss()
			}
			.setNegativeButton(android.R.string.cancel) { _, _ ->
				groupTypeAdapter.curSelectedGroupType = curSelectedGroupType
			}
			.show()
	}

	override fun onGroupTypeSelected(curSelectedGroupType: GroupTypeAdapter.GroupType) {
		tvGroupType.text = getString(curSelectedGroupType.titleResId)
	}

	override fun onDeniedPermission(message: String) {
		toast(message)
	}

	override fun onNeverAskedAgainPermission(message: String) {
		AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
				ContextUtils.openAppSettings(this)
			}
			.setCancelable(true)
			.show()
	}

	override fun onGroupCreated(group: Group) {
		Amplitude.getInstance().logEvent("ModifyGroup: created group")

		// When there are participants, finishing waits for onParticipantsAdded after the presenter
		// adds them; otherwise the screen finishes right after the group is created.
		if (!participantsAdapter.participants.isEmpty()) {
			presenter.addParticipants(group, participantsAdapter.participants)
		} else {
			onFinish(group)
		}
	}
	
	override fun onParticipantsAdded(group: Group) {
		onFinish(group)
	}

	private fun onFinish(group: Group) {
		// The result carries no intent data, so the caller learns only that the group was saved.
		setResult(Activity.RESULT_OK)
		finish()
	}

	companion object {
		private const val EXTRA_GROUP_ID = "ru.brivavia.extra.GROUP_ID"
		/**
		 * Matched in onActivityResult to recognise the picker's reply.
		 */
		private const val REQUEST_ADD_PARTICIPANTS = 10

		fun create(context: Context): Intent {
			return Intent(context, ModifyGroupActivity::class.java)
		}

		/**
		 * Unlike create, this puts the group id into the intent under EXTRA_GROUP_ID.
		 */
		fun edit(context: Context, groupId: Long): Intent {
			val intent = Intent(context, ModifyGroupActivity::class.java)
			intent.putExtra(EXTRA_GROUP_ID, groupId)
			return intent
		}
	}
}
