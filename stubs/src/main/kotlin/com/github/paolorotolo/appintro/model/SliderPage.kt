// Stand-in for AppIntro's slide model (AppIntro is not served by any registry).
package com.github.paolorotolo.appintro.model

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

class SliderPage {
    var title: CharSequence? = null
    var description: CharSequence? = null
    @DrawableRes
    var imageDrawable: Int = 0
    @ColorInt
    var bgColor: Int = 0
    @ColorInt
    var titleColor: Int = 0
    @ColorInt
    var descColor: Int = 0
}
