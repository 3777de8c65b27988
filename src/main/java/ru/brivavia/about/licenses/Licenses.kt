/*
 * Builds a fixed, ordered list of License rows once, when the Licenses object is first used. Each
 * row pairs a library's display name with a licence label and a project page. The two shared
 * labels are constants, so every row under the same licence shows identical text, while a row with
 * mixed terms spells out its own label. Nothing here reads or changes the list while the app runs.
 */
package ru.brivavia.about.licenses

/**
 * The libraries the app is built with, in the order the licences screen lists them.
 */
object Licenses {

    /**
     * This is the label shown as the text of every row under this licence, so changing it here
     * renames it on all of those rows at once.
     */
    private const val APACHE_2 = "Apache License 2.0"
    /**
     * Like APACHE_2, this one label is shared by every row under this licence.
     */
    private const val MIT = "MIT License"

    /**
     * listOf gives a read-only list, and each entry's position is its place on screen, so
     * reordering entries here reorders the rows. A new library is one more License(title, label,
     * page) entry.
     */
    val ALL: List<License> = listOf(
            License("Android Jetpack (AndroidX)", APACHE_2, "https://developer.android.com/jetpack/androidx"),
            License("Material Components for Android", APACHE_2, "https://github.com/material-components/material-components-android"),
            License("RxJava", APACHE_2, "https://github.com/ReactiveX/RxJava"),
            License("RxAndroid", APACHE_2, "https://github.com/ReactiveX/RxAndroid"),
            License("RxKotlin", APACHE_2, "https://github.com/ReactiveX/RxKotlin"),
            License("Retrofit", APACHE_2, "https://github.com/square/retrofit"),
            License("OkHttp", APACHE_2, "https://github.com/square/okhttp"),
            License("Gson", APACHE_2, "https://github.com/google/gson"),
            License("Timber", APACHE_2, "https://github.com/JakeWharton/timber"),
            License("ThreeTenABP", APACHE_2, "https://github.com/JakeWharton/ThreeTenABP"),
            License("AdapterDelegates", APACHE_2, "https://github.com/sockeqwe/AdapterDelegates"),
            License("Glide", "BSD, part MIT and Apache 2.0", "https://github.com/bumptech/glide"),
            License("Fresco", MIT, "https://github.com/facebook/fresco"),
            License("BigImageViewer", MIT, "https://github.com/Piasy/BigImageViewer"),
            License("Anko", APACHE_2, "https://github.com/Kotlin/anko"),
            License("PermissionsDispatcher", APACHE_2, "https://github.com/permissions-dispatcher/PermissionsDispatcher"),
            License("Paper", APACHE_2, "https://github.com/pilgr/Paper"),
            License("Code Scanner", MIT, "https://github.com/yuriy-budiyev/code-scanner"),
            License("xLog", APACHE_2, "https://github.com/elvishew/xLog"),
            License("AppIntro", APACHE_2, "https://github.com/AppIntro/AppIntro"),
            License("Input Mask", MIT, "https://github.com/RedMadRobot/input-mask-android"),
            License("SiliCompressor", APACHE_2, "https://github.com/Tourenathan-G5organisation/SiliCompressor"),
            License("ExoPlayer", APACHE_2, "https://github.com/google/ExoPlayer"),
            License("SignalR Java client", MIT, "https://github.com/dotnet/aspnetcore")
    )
}
