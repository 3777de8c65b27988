// Stand-in for AppIntro's activity (AppIntro is not served by any registry): the slides in a
// ViewPager over a bar of Skip, Next and Done buttons; Done stands in for Next on the last slide.
package com.github.paolorotolo.appintro

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Builds its screen in code: a pager over a row of three text buttons, with no page indicator.
 * Next only moves the pager on, without the slide policy check that AppIntro makes before leaving
 * a slide.
 */
abstract class AppIntro : AppCompatActivity() {

    private val slides = mutableListOf<Fragment>()

    lateinit var pager: ViewPager
        private set
    lateinit var skipButton: Button
        private set
    lateinit var nextButton: Button
        private set
    lateinit var doneButton: Button
        private set

    private val adapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = slides[position]
            override fun getCount() = slides.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pager = ViewPager(this).apply { id = View.generateViewId() }
        skipButton = Button(this).apply { text = "Пропустить" }
        nextButton = Button(this).apply { text = "Далее" }
        doneButton = Button(this).apply { text = "Готово" }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(skipButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(nextButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(doneButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateButtons()
        })
        skipButton.setOnClickListener { currentSlide()?.let { onSkipPressed(it) } }
        nextButton.setOnClickListener { pager.currentItem = pager.currentItem + 1 }
        doneButton.setOnClickListener { currentSlide()?.let { onDonePressed(it) } }
        updateButtons()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        adapter.notifyDataSetChanged()
        updateButtons()
    }

    open fun onSkipPressed(currentFragment: Fragment) {}

    open fun onDonePressed(currentFragment: Fragment) {}

    private fun currentSlide() = slides.getOrNull(pager.currentItem)

    /**
     * Only Next and Done swap here. Skip stays shown on the last slide, where AppIntro hides it.
     */
    private fun updateButtons() {
        val last = pager.currentItem >= slides.size - 1
        nextButton.visibility = if (last) View.GONE else View.VISIBLE
        doneButton.visibility = if (last) View.VISIBLE else View.GONE
    }
}
