/*
 * Builds a form from the required-info entries that a controller leaves in PresentationHolder,
 * checks the answers on submit and hands them to the ad presenter. onCreate adds one title and one
 * input per entry, and tags each input view with its RequiredInfo object; validateAndSubmit later
 * finds each input again by that tag, in list order. Answers go into a MapParameterCollector,
 * which is merged with device, session and request-context collectors and passed to
 * completeRequiredInfo as a string. Tapping a URL shows a closeable web view, which hides the form
 * and the footer until the view is closed. The backPressed and requestSent flags decide whether
 * onDestroy still reports a dismissal.
 */
package com.draratix.android.sdk.activity

import app.footer.FooterPresenter
import app.offer.model.DateInfo
import app.offer.model.NumberInfo
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.offer.model.ValuesRequiredInfo
import app.parameters.CompositeParameterCollector
import app.parameters.MapParameterCollector
import app.parameters.RequestContextParameterCollector
import app.presentation.ActivityResultListener
import app.util.DatePickerClickListener
import app.util.PresentationHolder
import app.util.RequiredInfoClickListener
import app.util.RequiredInfoController
import app.webview.closeable.CloseableWebView
import app.webview.closeable.CloseableWebViewPresenter
import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.draratix.android.R
import com.draratix.android.sdk.footer.FooterContract
import com.draratix.android.sdk.footer.FooterFragment
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webview.CloseableWebViewContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.HashMap
import kotlin.coroutines.CoroutineContext

/**
 * Serves as the URL presenter for the footer (didTapURL) and as the parent of the closeable web
 * view (onWebViewShown/onWebViewHidden). It is also a CoroutineScope, so the launch in
 * validateAndSubmit runs on this activity's scope.
 */
internal class DraraTixRequiredInformationActivity :
            AppCompatActivity(),
            FooterContract.URLPresenter,
            CloseableWebViewContract.ParentPresenter,
            CoroutineScope {

    /**
     * MainScope runs on the main dispatcher, so code launched here can touch views and call finish
     * directly.
     */
    private val scope: CoroutineScope = MainScope()

    private lateinit var scrollView: ScrollView
    private lateinit var formContainer: ViewGroup
    private lateinit var progressView: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var submitButton: Button
    /**
     * The order of this list sets both the order of the form rows and the order in which
     * validation stops at the first bad answer.
     */
    private lateinit var requiredInformations: List<RequiredInfo>
    /**
     * Set to today's date in onCreate. Its month comes from Calendar.MONTH and is zero-based, so
     * January is 0.
     */
    internal lateinit var datePickerDate: DatePickerDate
    internal lateinit var calendar: Calendar
    private lateinit var footerFragment: FooterFragment
    private lateinit var footerPresenter: FooterPresenter
    private lateinit var uiComponents: UiComponents
    private lateinit var closeableWebViewPresenter: CloseableWebViewContract.Presenter
    private var adPresenter: ActivityResultListener? = null
    /**
     * Set when the user cancels or the activity is recreated, either of which already sends
     * notifyRequiredInfoCancelled. onDestroy then skips notifyAdDismissed.
     */
    private var backPressed: Boolean = false
    /**
     * Set once a valid submission starts. It blocks a second submission and stops onDestroy from
     * reporting a dismissal.
     */
    private var requestSent: Boolean = false
    /**
     * Pixels per dp, used to turn the dp margins below into pixels. For example, 10 dp at density
     * 2.0 is 20 px.
     */
    private var density = 0f

    private lateinit var requiredInfoController: RequiredInfoController

    /**
     * Kept here so onStop can dismiss an open picker; it stays null until something assigns it.
     */
    internal var datePickerDialog: DatePickerDialog? = null

    /**
     * API 21 is required because the code below calls setButtonTintList and backgroundTintList.
     */
    @RequiresApi(api = 21)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null presentation means the controller that supplies this screen's data is gone, so the
        // form cannot be rebuilt.
        val presentation = PresentationHolder.requiredInfoPresentation
        if (presentation == null) {
            DraraTixLog.w("Cancelling ad. Cannot recreate DraraTixRequiredInformationActivity.")
            finish()
            return
        }

        requiredInfoController = presentation
        // May be null; every use below goes through ?. so a missing presenter just skips its
        // callbacks.
        adPresenter = requiredInfoController.adPresenter
        density = resources.displayMetrics.density

        // If the activity is being re-created, then cancel
        if (savedInstanceState != null) {
            DraraTixLog.d("Cancelling ad because activity was destroyed.")
            // Marks the cancellation as already reported, so onDestroy does not also send
            // notifyAdDismissed.
            backPressed = true
            adPresenter?.notifyRequiredInfoCancelled()
            finish()
            return
        }

        uiComponents = requiredInfoController.uiComponents
        requiredInformations = requiredInfoController.requiredInformations

        // This must come before the findViewById calls, which look up views in this layout.
        setContentView(R.layout.draratix_prequal_layout)

        calendar = Calendar.getInstance()
        datePickerDate = DatePickerDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        scrollView = findViewById<ScrollView>(R.id.draratix_scroller)
        formContainer = findViewById(R.id.draratix_form_container)
        titleView = findViewById(R.id.draratix_title_textview)
        progressView = findViewById(R.id.draratix_progress)
        submitButton = findViewById(R.id.draratix_submit_button)

        // Entries of any other RequiredInfo type add nothing, not even a title. validateAndSubmit
        // then finds no answer for them and treats them as missing.
        for (info in requiredInformations) {
            val title = TextView(this).apply {
                text = info.title
                textSize = 18f
            }
            val titleParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // toInt truncates. At density 1.5, 10 dp gives 15 px and 5 dp gives 7 px.
            val horizontalMargin = (10 * density).toInt()
            val verticalMargin = (5 * density).toInt()
            titleParams.setMargins(horizontalMargin, verticalMargin, 0, verticalMargin)
            when (info) {
                is DateInfo -> {
                    val dateView = EditText(this).apply {
                        contentDescription = info.name
                        tag = info
                        // With focus turned off no keyboard appears, so the field gets its value
                        // only through the click listener. That listener is given the activity,
                        // this field and the entry.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = true
                        setOnClickListener(
                            DatePickerClickListener(
                                this@DraraTixRequiredInformationActivity,
                                this,
                                info
                            )
                        )
                    }
                    val dateParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                    val dateHorizontalMargin = (10 * density).toInt()
                    val dateVerticalMargin = (5 * density).toInt()
                    dateParams.setMargins(
                        dateHorizontalMargin,
                        dateVerticalMargin,
                        dateHorizontalMargin,
                        dateVerticalMargin
                    )

                    formContainer.addView(title, titleParams)
                    formContainer.addView(dateView, dateParams)
                }
                is ValuesRequiredInfo -> {
                    // The group is tagged with the entry. Each button's tag holds the option value
                    // that validateAndSubmit submits; the label is only shown to the user.
                    val radioGroup = RadioGroup(this).apply {
                        tag = info
                    }
                    // Add RadioButtons to the radio group
                    info.values.forEach {
                        val radioButton = RadioButton(this).apply {
                            tag = it.value
                            text = it.label

                            setTextColor(Color.BLACK)
                            setButtonTintList(
                                this@DraraTixRequiredInformationActivity.resources
                                    .getColorStateList(R.color.draratix_prequal_radio_button)
                            )
                        }

                        radioGroup.addView(radioButton)
                    }

                    formContainer.addView(title, titleParams)
                    // The group reuses titleParams, so it wraps its content and has only the left
                    // and vertical margins.
                    formContainer.addView(radioGroup, titleParams)
                }
                is NumberInfo -> {
                    // The layout is inflated with no parent, so its root layout params from XML
                    // are not applied; addView below gives it the container's default params.
                    val layout = layoutInflater.inflate(
                        R.layout.draratix_edit_text_with_error,
                        null
                    ) as LinearLayout

                    // The tag goes on the wrapper, not on the EditText. validateAndSubmit looks up
                    // the wrapper by tag and then finds the EditText and error view inside it by
                    // id.
                    layout.tag = info
                    val input = layout.findViewById<EditText>(R.id.draratix_editText)
                    val titleView = layout.findViewById<TextView>(R.id.draratix_titleView)
                    val textView = layout.findViewById<TextView>(R.id.draratix_errorView)

                    titleView.text = info.title
                    input.apply {
                        contentDescription = info.name
                        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        hint = info.hint
                        // Only digits are accepted, so a minus sign cannot be typed.
                        keyListener = DigitsKeyListener.getInstance("0123456789")
                        // The length filter allows as many characters as maxValue has digits, and
                        // MaxValueInputFilter rejects any edit whose result exceeds maxValue. With
                        // maxValue 120, "13" followed by "0" is refused because 130 > 120.
                        filters = arrayOf(
                            MaxValueInputFilter(info.maxValue),
                            InputFilter.LengthFilter(info.maxValue.toString().length)
                        )
                    }

                    // Assign margins to the views
                    val inputParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    inputParams.setMargins(
                        (10 * density).toInt(),
                        (5 * density).toInt(),
                        (10 * density).toInt(),
                        0
                    )
                    val textParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    textParams.setMargins(
                        (14 * density).toInt(),
                        0,
                        (10 * density).toInt(),
                        (5 * density).toInt()
                    )

                    // This titleView is the local view from the inflated layout, which hides the
                    // activity's field of the same name.
                    titleView.layoutParams = titleParams
                    input.layoutParams = inputParams
                    textView.layoutParams = textParams

                    formContainer.addView(layout)
                }
            }
        }

        // On API 21 the button is tinted through a color filter on its background
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            submitButton.background.setColorFilter(resources.getColor(R.color.draratix_submit_red), PorterDuff.Mode.SRC_IN)
        } else {
            submitButton.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.draratix_submit_red))
        }

        submitButton.setTextColor(Color.WHITE)
        submitButton.setOnClickListener(RequiredInfoClickListener(this, requiredInformations))

        // The cast assumes the layout declares a FooterFragment with this id.
        footerFragment = supportFragmentManager.findFragmentById(R.id.draratix_footer_fragment) as FooterFragment

        footerPresenter = FooterPresenter(
            this,
            null,
            uiComponents.userInfoForm.footer,
            footerFragment,
            false,
            requiredInfoController.footerDependency
        )
        val webViewContainer: LinearLayout = findViewById(R.id.draratix_webview_container)
        // The web view gets its own container. This activity is passed as the presenter's parent,
        // and the shown and hidden callbacks below come back to it.
        val webView = CloseableWebView(webViewContainer)
        closeableWebViewPresenter =
            CloseableWebViewPresenter(
                webView,
                this
            )

        val userInfoForm = uiComponents.userInfoForm
        titleView.apply {
            text = userInfoForm.title
            textSize = userInfoForm.titleSize.toFloat()
        }
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        submitButton.layoutParams = params
        // Adding 0.5 before toInt rounds to the nearest pixel. At density 2.625, 26.25 + 0.5 =
        // 26.75 gives 26.
        val padding = (10 * density + 0.5f).toInt()
        submitButton.setPadding(padding, padding, padding, padding)

        // Only a complete build gets here, so the form replaces the progress bar only after every
        // row is added.
        scrollView.visibility = View.VISIBLE
        progressView.visibility = View.GONE
    }

    override fun onStop() {
        // The picker is closed while the activity stops, so it is not left attached to the window.
        datePickerDialog?.dismiss()
        super.onStop()
    }

    override fun onDestroy() {
        // Back press (or recreation) already cancelled the ad and a sent request finishes the
        // activity itself, so close is reported only when neither happened.
        if (!backPressed && !requestSent) {
            adPresenter?.notifyAdDismissed(false)
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // A true result means the web view presenter handled the back press, so the activity stays
        // and nothing is reported.
        if (closeableWebViewPresenter.onBackPressed()) {
            return
        }
        backPressed = true
        adPresenter?.notifyRequiredInfoCancelled()
        super.onBackPressed()
    }

    /**
     * On a touch-down outside the focused EditText, focus is cleared and the keyboard is hidden.
     * The event is always passed on afterwards, so the touched view still gets it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val v: View? = currentFocus
        if (ev.action == MotionEvent.ACTION_DOWN && v is EditText) {
            val coords = Rect()
            v.getGlobalVisibleRect(coords)
            if (!coords.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                v.clearFocus()
                ContextCompat.getSystemService(this, InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        ((closeableWebViewPresenter as CloseableWebViewPresenter).view as CloseableWebView).webView.destroy()
        super.onDetachedFromWindow()
    }

    /**
     * Called when a URL in the UI has been tapped.
     * @param url The URL to show.
     */
    override fun didTapURL(url: String) {
        closeableWebViewPresenter.showUrl(url)
    }

    override fun onWebViewShown() {
        // The web view and the form swap places; onWebViewHidden below restores the form and the
        // footer.
        scrollView.visibility = View.GONE
        footerPresenter.setVisible(false)
    }

    override fun onWebViewHidden() {
        scrollView.visibility = View.VISIBLE
        footerPresenter.setVisible(true)
    }

    /**
     * Checks every edit against the value the field would hold after it. Returning null keeps the
     * edit and returning "" drops the inserted text.
     */
    internal class MaxValueInputFilter(private val maxValue: Int) : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            try {
                // The prospective text is built from dest before dstart, then the new text, then
                // dest after dend. With dest "12" and "5" typed at the end, this gives "125".
                val input = (dest.subSequence(0, dstart)).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.toString().length)
                val value = input.toInt()

                if (value > maxValue) {
                    return ""
                }
            } catch (e: NumberFormatException) {
                DraraTixLog.d("NumberFormatException for EditText field input: ${e.localizedMessage}")
                return ""
            }

            return null
        }
    }

    /**
     * Reads the answers in list order and stops at the first missing or invalid one. Answers are
     * stored under each entry's name, so a repeated name keeps the later answer. The v argument
     * only places the error toast.
     */
    internal fun validateAndSubmit(requirements: List<RequiredInfo>, v: View) {
        var isValid = true

        var answers = HashMap<String, String?>()

        for (requirement in requirements) {
            var answer: String? = null
            if (requirement is DateInfo) {
                val editView = formContainer.findViewWithTag<View>(requirement)
                answer = (editView as EditText).text.toString()
            } else if (requirement is ValuesRequiredInfo) {
                val radioGroup = formContainer.findViewWithTag<RadioGroup>(requirement)
                // If no button is checked, answer stays null and the entry counts as missing.
                for (index in 0 until radioGroup.childCount) {
                    val radioButton = radioGroup.getChildAt(index) as RadioButton
                    if (radioButton.isChecked) {
                        answer = radioButton.tag as String
                        break
                    }
                }

            } else if (requirement is NumberInfo) {
                val layout = formContainer.findViewWithTag<LinearLayout>(requirement)
                val editView = layout.findViewById<EditText>(R.id.draratix_editText)
                answer = editView.text.toString()
            } else {
                DraraTixLog.e("Requirement type not supported")
            }

            // After this check the compiler treats answer as a non-null String.
            if (answer.isNullOrEmpty()) {
                DraraTixLog.v("RequiredInformation not entered: ${requirement.name}")
                isValid = false
                break
            }

            when (requirement) {
                is DateInfo, is ValuesRequiredInfo -> answers[requirement.name] = answer
                is NumberInfo -> {
                    val textView = formContainer.findViewWithTag<LinearLayout>(requirement).findViewById<TextView>(R.id.draratix_errorView)

                    try {
                        val value = answer.toInt()
                        // Both bounds are inclusive. With minValue 18 and maxValue 99, "17" fails
                        // and "18" passes. The range failure is thrown as a NumberFormatException
                        // so one catch handles it and parse errors alike.
                        if (value < requirement.minValue || value > requirement.maxValue) {
                            throw(NumberFormatException("RequiredInformation not entered: ${requirement.name}"))
                        }

                        answers[requirement.name] = answer
                    } catch (e: NumberFormatException) {
                        DraraTixLog.v(e.localizedMessage)
                        isValid = false
                        textView.text = requirement.invalidAnswerMsg
                        textView.visibility = View.VISIBLE

                        break
                    }
                }
            }
        }

        // requestSent is set before the coroutine starts, so a tap during submission gets the
        // please-wait toast instead of a second request.
        if (isValid && !requestSent) {
            requestSent = true

            val answersCollector = MapParameterCollector(answers)
            val deviceCollector = requiredInfoController.deviceCollector
            val sessionCollector = requiredInfoController.sessionCollector
            val requestContextCollector = RequestContextParameterCollector("userInfoSubmission")

            // The array is spread into the vararg constructor in the order answers, device,
            // session, request context.
            val parameterCollector =
                CompositeParameterCollector(
                    *arrayOf<ParameterCollectorIf>(
                        answersCollector,
                        deviceCollector,
                        sessionCollector,
                        requestContextCollector
                    )
                )

            // finish runs only after completeRequiredInfo returns, and it still runs if
            // adPresenter is null. Since requestSent is true, onDestroy will not report a
            // dismissal.
            launch {
                adPresenter?.completeRequiredInfo(parameterCollector.getParameters().toString())
                finish()
            }
        } else {
            // With TOP gravity, the offset top + height puts the toast just below v in its
            // parent's coordinates.
            val y = v.top
            val height = v.height

            val msg = if (requestSent) getString(R.string.draratix_MSG_PLEASE_WAIT) else getString(R.string.draratix_MSG_PLEASE_FILL_IN_ALL_FIELDS)
            val toast = Toast.makeText(applicationContext,
                    msg,
                    Toast.LENGTH_LONG)

            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, y + height)
            toast.show()
        }
    }

    /**
     * Passes date selections to delegate. delegate is a public mutable field, so setting it to
     * null makes later selections do nothing. The private constructor means instances come only
     * from wrap.
     */
    internal class DateSetListenerWrapper private constructor(
            @JvmField var delegate: DatePickerDialog.OnDateSetListener?
    ) : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(picker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
            delegate?.onDateSet(picker, year, month, dayOfMonth)
        }

        companion object {
            fun wrap(delegate: DatePickerDialog.OnDateSetListener) = DateSetListenerWrapper(delegate)
        }
    }

    /**
     * An inner class, so each instance holds a reference to its activity. It stores year,
     * zero-based month and day.
     */
    internal inner class DatePickerDate(
            var year: Int,
            var month: Int,
            var day: Int
    )

    /**
     * Routes every launch in this class to the MainScope held in scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
