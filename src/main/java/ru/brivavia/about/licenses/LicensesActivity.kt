/*
 * Shows the license list and opens a tapped license's url in a browser. onCreate wires the
 * delegate, layout manager and divider into the RecyclerView before starting the presenter. The
 * presenter's start hands the list straight back through onLicensesLoaded into the shared adapter.
 * Taps arrive from LicenseDelegate as positions and are resolved against that same adapter's
 * items. The presenter is stopped in onDestroy before the activity's own teardown.
 */
package ru.brivavia.about.licenses

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_licenses.*

import org.jetbrains.anko.browse

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class LicensesActivity : BaseActivity(), LicensesPresenter.View {

    private lateinit var presenter: LicensesPresenter
    private val adapter = DelegationAdapter()

    companion object {
        fun createIntent(context: Context) : Intent {
            return Intent(context, LicensesActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licenses)

        setRecyclerView()

        Amplitude.getInstance().logEvent("Opened Licenses")

        // The presenter is created only after setRecyclerView has registered the delegate, since
        // start delivers the items at once.
        presenter = LicensesPresenter(this, Injection.uiScheduler)
        presenter.start()
    }

    override fun onLicensesLoaded(licenses: List<License>) {
        adapter.addAll(licenses)
    }

    private fun setRecyclerView() {
        adapter.delegatesManager.addDelegate(LicenseDelegate(this, {this.openItemByPosition(it)}))
        val layoutManager = LinearLayoutManager(this)
        val itemDividerDecorator = createItemDivider()
        recyclerView.addItemDecoration(itemDividerDecorator)
        recyclerView.layoutManager = layoutManager
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.adapter = adapter
    }

    private fun createItemDivider() : LineDividerDecorator {
        val lineColor = ContextCompat.getColor(this, R.color.dark_divider)
        val dp16 = DimensionUtils.getDp(16f)
        // The divider is a line of thickness 1f in the divider color, inset 16dp on the left and
        // right, with zero top and bottom.
        return LineDividerDecorator(lineColor, 1f, Rect(dp16, 0, dp16, 0))
    }

    private fun openItemByPosition(position: Int) {
        // Only License lists are added to this adapter, so the cast holds for any tapped row.
        val item = adapter.items[position] as License
        // When browse returns false, the url could not be opened, and the user sees an alert
        // instead.
        if (!browse(item.url)) showBrowserNotExistsAlert()
    }

    private fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
                .setMessage(R.string.browser_not_exist)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }
}
