// Stand-in for AppIntro's slide fragment (AppIntro is not served by any registry): a title, an
// image and a description on the slide's colour.
package com.github.paolorotolo.appintro

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.paolorotolo.appintro.model.SliderPage

/**
 * Builds the slide in code: newInstance copies the SliderPage fields into the fragment's
 * arguments, and onCreateView reads them back into a centred vertical column of title, image and
 * description on the page's colour, leaving out the image when its resource id is 0.
 */
class AppIntroFragment : Fragment() {

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_IMAGE = "image"
        private const val ARG_BG_COLOR = "bg_color"
        private const val ARG_TITLE_COLOR = "title_color"
        private const val ARG_DESC_COLOR = "desc_color"

        @JvmStatic
        fun newInstance(page: SliderPage) = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence(ARG_TITLE, page.title)
                putCharSequence(ARG_DESCRIPTION, page.description)
                putInt(ARG_IMAGE, page.imageDrawable)
                putInt(ARG_BG_COLOR, page.bgColor)
                putInt(ARG_TITLE_COLOR, page.titleColor)
                putInt(ARG_DESC_COLOR, page.descColor)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(args.getInt(ARG_BG_COLOR))
            addView(TextView(context).apply {
                text = args.getCharSequence(ARG_TITLE)
                setTextColor(args.getInt(ARG_TITLE_COLOR))
                textSize = 24f
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val image = args.getInt(ARG_IMAGE)
            if (image != 0) {
                addView(ImageView(context).apply { setImageResource(image) },
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            }
            addView(TextView(context).apply {
                text = args.getCharSequence(ARG_DESCRIPTION)
                setTextColor(args.getInt(ARG_DESC_COLOR))
                textSize = 16f
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }
}
