/*
 * Classifies a scanned QR text and asks the view to show a popup with buttons that fit it.
 * handleResult trims the text and passes it to getType. getType tries a tel: prefix, then a
 * mailto: prefix or an email pattern, then the web URL pattern, then the phone pattern, and falls
 * back to TEXT. A web URL goes on to getLinkType, which asks each deeplink check use case in turn.
 * The view receives string resource ids for the buttons and can look up a title with
 * getTitleByType.
 */
package ru.brivavia.qr

import android.util.Patterns

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.deeplinks.CheckDudeUseCase
import ru.brivavia.deeplinks.CheckFilesUseCase
import ru.brivavia.deeplinks.CheckFormUseCase
import ru.brivavia.deeplinks.CheckGroupUseCase
import ru.brivavia.deeplinks.CheckNoteUseCase
import ru.brivavia.deeplinks.CheckPostUseCase
import ru.brivavia.deeplinks.CheckPrivateMessageUseCase
import ru.kingdom.R

/**
 * Tells what a decoded QR text is and asks the view to offer the matching action.
 */
class QRPresenter(
        private val view: View,
        private val checkPrivateMessageUseCase: CheckPrivateMessageUseCase,
        private val checkNoteUseCase: CheckNoteUseCase,
        private val checkDudeUseCase: CheckDudeUseCase,
        private val checkGroupUseCase: CheckGroupUseCase,
        private val checkFilesUseCase: CheckFilesUseCase,
        private val checkPostUseCase: CheckPostUseCase,
        private val checkFormUseCase: CheckFormUseCase
) : SubscriptionsPresenter() {

    /**
     * Nothing is loaded up front, because all work happens in handleResult for each scan.
     */
    override fun start() {}

    /**
     * Portal links are told apart in the same order as the deeplinks screen checks them. Every
     * type but plain text also offers to copy the text.
     */
    fun handleResult(text: String) {
        // The trimmed text is used both to classify and to show. For example, " tel:123 " becomes
        // "tel:123", which is PHONE, so the buttons are call and copy.
        val type = getType(text.trim())
        val firstButton = when (type) {
            QRTypes.TEXT -> R.string.qr_action_copy
            QRTypes.EMAIL -> R.string.qr_action_write
            QRTypes.PHONE -> R.string.qr_action_call
            else -> R.string.qr_action_open
        }
        // TEXT gets no second button because its first button already copies.
        val secondButton = if (type == QRTypes.TEXT) null else R.string.qr_action_copy
        view.showPopup(text.trim(), firstButton, type, secondButton)
    }

    /**
     * The first matching branch wins, and startsWith(..., true) ignores case, so "TEL:5" is PHONE.
     * A text the URL pattern accepts never reaches the phone pattern.
     */
    private fun getType(text: String): QRTypes = when {
        text.startsWith("tel:", true) -> QRTypes.PHONE
        text.startsWith("mailto:", true) || Patterns.EMAIL_ADDRESS.matcher(text).matches() -> QRTypes.EMAIL
        Patterns.WEB_URL.matcher(text).matches() -> getLinkType(text)
        Patterns.PHONE.matcher(text).matches() -> QRTypes.PHONE
        else -> QRTypes.TEXT
    }

    /**
     * The checks stop at the first one that returns true, so their order decides a URL that more
     * than one check would accept. A URL that no check accepts is SITE.
     */
    private fun getLinkType(url: String): QRTypes = when {
        checkPostUseCase.execute(CheckPostUseCase.Params(url)) -> QRTypes.POST
        checkFormUseCase.execute(CheckFormUseCase.Params(url)) -> QRTypes.FORM
        checkFilesUseCase.execute(CheckFilesUseCase.Params(url)) -> QRTypes.FILES
        checkNoteUseCase.execute(CheckNoteUseCase.Params(url)) -> QRTypes.NOTE
        checkDudeUseCase.execute(CheckDudeUseCase.Params(url)) -> QRTypes.DUDE
        checkGroupUseCase.execute(CheckGroupUseCase.Params(url)) -> QRTypes.GROUP
        checkPrivateMessageUseCase.execute(CheckPrivateMessageUseCase.Params(url)) -> QRTypes.MESSAGE
        else -> QRTypes.SITE
    }

    /**
     * The when is exhaustive with no else, so a new QRTypes value will not compile until it gets a
     * title here.
     */
    fun getTitleByType(type: QRTypes): Int = when (type) {
        QRTypes.FORM -> R.string.qr_type_form
        QRTypes.POST -> R.string.qr_type_post
        QRTypes.DUDE -> R.string.qr_type_dude
        QRTypes.GROUP -> R.string.qr_type_group
        QRTypes.NOTE -> R.string.qr_type_note
        QRTypes.FILES -> R.string.qr_type_files
        QRTypes.MESSAGE -> R.string.qr_type_message
        QRTypes.EMAIL -> R.string.qr_type_email
        QRTypes.TEXT -> R.string.qr_type_text
        QRTypes.PHONE -> R.string.qr_type_phone
        QRTypes.SITE -> R.string.qr_type_site
    }

    interface View {
        /**
         * A null secondButton means the popup offers only the first action.
         */
        fun showPopup(text: String, firstButton: Int, qrTypes: QRTypes, secondButton: Int?)
    }
}
