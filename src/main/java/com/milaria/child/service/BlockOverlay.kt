/*
 * Shows a full-screen block warning as a system overlay window and runs its unlock flows. show()
 * builds the view tree once and stores references to key views in fields. updateTarget() and
 * showMsg() change those views later, and remove() detaches the window and clears the references.
 * A child can send an unblock request through a callback, enter a password that is checked against
 * a stored hash with attempt lockout from UnlockManager, or go home. A one-second handler loop
 * drives the lockout countdown and stops once the overlay is removed.
 */
package com.milaria.child.service

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.milaria.child.enforcement.EventLogger
import com.milaria.child.enforcement.PasswordHash
import com.milaria.child.enforcement.UnlockManager

/**
 * Compose 없이 순수 View로 만든 차단 경고 오버레이.
 */
class BlockOverlay(private val context: Context) {

    /**
     * Handler on the main looper, so the countdown re-posts run on the UI thread that owns the
     * overlay views.
     */
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the window is attached. isShowing, the guard in show() and the
     * countdown loop all depend on it.
     */
    private var view: View? = null

    /**
     * The request click handler reads these at click time instead of capturing show()'s arguments,
     * so a later updateTarget() changes what gets reported.
     */
    private var currentPkg = ""
    private var currentLabel = ""
    /**
     * Kept so methods outside show() can reach these views. They stay null before show() and after
     * remove(), which makes the ?. updates do nothing then.
     */
    private var titleView: TextView? = null
    private var descView: TextView? = null
    private var requestBtnRef: Button? = null
    private var requestedMsgRef: TextView? = null
    private var messageRef: TextView? = null
    private var confirmRef: Button? = null

    val isShowing get() = view != null

    /**
     * Converts dp to pixels with the display density and truncates. At density 2.0, 24f gives 48
     * px.
     */
    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            context.resources.displayMetrics).toInt()

    /**
     * With bg 0 the fill is fully transparent, since a colour int of 0 has zero alpha. The 1dp
     * stroke is drawn only when a stroke colour is given.
     */
    private fun pill(bg: Int, stroke: Int?, radiusDp: Float) =
        GradientDrawable().apply {
            setColor(bg)
            cornerRadius = dp(radiusDp).toFloat()
            if (stroke != null) setStroke(dp(1f), stroke)
        }

    /** 같은 오버레이를 유지한 채 대상 앱/문구만 부드럽게 갱신한다. */
    fun updateTarget(pkg: String, appLabel: String, title: String, desc: String) {
        // Resets the request button and hides the sent notice so the new target can be requested
        // again. The password field and message line keep their current state.
        currentPkg = pkg
        currentLabel = appLabel
        titleView?.text = title
        descView?.text = desc
        requestBtnRef?.visibility = View.VISIBLE
        requestedMsgRef?.visibility = View.GONE
    }

    fun show(
        pkg: String,
        appLabel: String,
        title: String,
        desc: String,
        onUnlocked: () -> Unit,
        onGoHome: () -> Unit,
        onRequestUnblock: (pkg: String, label: String) -> Unit
    ) {
        // A second call while shown returns early and drops its new callbacks and texts. Use
        // updateTarget() to retarget a visible overlay.
        if (view != null) return
        currentPkg = pkg
        currentLabel = appLabel

        val bg = Color.parseColor("#23304F")
        val cMuted = Color.parseColor("#B8FFFFFF")
        val cAccent = Color.parseColor("#E0A94A")

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(bg)
            setPadding(dp(24f), dp(24f), dp(24f), dp(28f))
        }

        // The ring and the glyph get identical centered square params in one FrameLayout, so the
        // glyph sits in the middle of the ring.
        val ringFrame = FrameLayout(context)
        val ringSize = dp(132f)
        ringFrame.addView(
            TimeRingView(context),
            FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER)
        )
        val heart = TextView(context).apply {
            text = "\u2665\uFE0E"
            textSize = 40f
            setTextColor(Color.parseColor("#E6FFFFFF"))
            gravity = Gravity.CENTER
        }
        ringFrame.addView(heart, FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER))

        val titleTv = TextView(context).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 28f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, dp(28f), 0, dp(8f))
        }; titleView = titleTv

        val descTv = TextView(context).apply {
            text = desc
            setTextColor(cMuted)
            textSize = 16f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        }; descView = descTv

        // Hidden until the unlock button is pressed. The input type gives a numeric keypad with
        // masked digits.
        val passwordInput = EditText(context).apply {
            hint = "해제 비밀번호"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#66FFFFFF"))
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(0, dp(16f), 0, dp(12f))
        }

        val messageTv = TextView(context).apply {
            setTextColor(cAccent)
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(0, dp(4f), 0, dp(4f))
        }; messageRef = messageTv

        // 1) 부모 요청 버튼 (흰색 카드)
        val requestBtn = Button(context).apply {
            text = "부모님께 요청 보내기"
            textSize = 16f
            setTextColor(bg)
            background = pill(Color.WHITE, null, 16f)
            isAllCaps = false
            stateListAnimator = null
        }; requestBtnRef = requestBtn

        val requestedTv = TextView(context).apply {
            text = "부모님께 요청을 보냈어요. 답이 오면 알려줄게요."
            setTextColor(Color.parseColor("#CCFFFFFF"))
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(0, dp(12f), 0, dp(4f))
        }; requestedMsgRef = requestedTv

        // 2) 비밀번호 잠시 열기 (보조)
        val unlockBtn = Button(context).apply {
            text = "비밀번호로 잠시 열기"
            textSize = 16f
            setTextColor(Color.parseColor("#EBFFFFFF"))
            background = pill(0, Color.parseColor("#3DFFFFFF"), 16f)
            isAllCaps = false
            stateListAnimator = null
        }

        // 3) 비밀번호 확인
        val confirmBtn = Button(context).apply {
            text = "확인"
            textSize = 16f
            setTextColor(bg)
            background = pill(Color.WHITE, null, 16f)
            isAllCaps = false
            stateListAnimator = null
            visibility = View.GONE
        }; confirmRef = confirmBtn

        // 4) 홈으로
        val backBtn = Button(context).apply {
            text = "홈 화면으로"
            textSize = 15f
            setTextColor(Color.parseColor("#99FFFFFF"))
            setBackgroundColor(Color.TRANSPARENT)
            isAllCaps = false
            stateListAnimator = null
        }

        // 클릭 동작
        requestBtn.setOnClickListener {
            onRequestUnblock(currentPkg, currentLabel)
            requestBtn.visibility = View.GONE
            requestedTv.visibility = View.VISIBLE
            titleView?.text = "부모님께 요청을 보냈어요"
            descView?.text = "답이 오면 알려줄게요"
        }

        // Calls refreshLockCountdown at once so a lockout left from earlier failures disables
        // confirm as soon as the field appears.
        unlockBtn.setOnClickListener {
            passwordInput.visibility = View.VISIBLE
            confirmBtn.visibility = View.VISIBLE
            unlockBtn.visibility = View.GONE
            passwordInput.requestFocus()
            refreshLockCountdown(passwordInput, confirmBtn)
        }

        // The lockout is checked before the hash, so no password is verified while locked. With no
        // stored hash the input is never checked.
        confirmBtn.setOnClickListener {
            val prefs = context.getSharedPreferences("milaria_child", Context.MODE_PRIVATE)
            val stored = prefs.getString("unlockHash", null)
            val remaining = UnlockManager.attemptLockRemainingSec(context)
            when {
                remaining > 0 ->
                    showMsg("잠시 후 다시 넣을 수 있어요 (${remaining}초)")
                stored == null ->
                    showMsg("부모님이 아직 해제 비밀번호를 정하지 않았어요")
                PasswordHash.verify(passwordInput.text.toString(), stored) -> {
                    UnlockManager.recordSuccess(context)
                    // remove() runs before onUnlocked(), so the overlay is already detached when
                    // the caller reacts.
                    UnlockManager.unlockFor5Min(context)
                    EventLogger.log(context, "unlock", "부모 비밀번호로 5분간 잠금 해제")
                    remove(); onUnlocked()
                }
                else -> {
                    // recordFailure returns the new lockout length in seconds. A value above 0
                    // starts the countdown, which disables input until it reaches 0.
                    val wait = UnlockManager.recordFailure(context)
                    EventLogger.log(context, "unlock_fail", "잘못된 해제 비밀번호 입력 (‘$currentLabel’)")
                    // The field is cleared on every failed attempt, so the next try starts empty.
                    passwordInput.setText("")
                    if (wait > 0) {
                        showMsg("여러 번 틀렸어요. ${wait}초 뒤에 다시 넣을 수 있어요")
                        refreshLockCountdown(passwordInput, confirmBtn)
                    } else {
                        showMsg("비밀번호가 맞지 않아요. 다시 넣어보세요")
                    }
                }
            }
        }

        // Detaches the overlay first, then lets the caller navigate home.
        backBtn.setOnClickListener { remove(); onGoHome() }

        // The order of addView calls sets the top-to-bottom order in the vertical layout.
        root.addView(ringFrame)
        root.addView(titleTv)
        root.addView(descTv)
        root.addView(passwordInput)
        root.addView(messageTv)
        root.addView(requestBtn, showBtnParams(28f))
        root.addView(requestedTv)
        root.addView(unlockBtn, showBtnParams(10f))
        root.addView(confirmBtn, showBtnParams(10f))
        root.addView(backBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48f)).apply { topMargin = dp(4f) })

        // TYPE_APPLICATION_OVERLAY requires the overlay permission on Android 8.0+, or addView
        // throws. Only FLAG_KEEP_SCREEN_ON is set, without FLAG_NOT_FOCUSABLE, so the window can
        // take focus and keyboard input for the password field.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            android.graphics.PixelFormat.OPAQUE
        ).apply { gravity = Gravity.CENTER }

        wm.addView(root, params)
        // Assigned only after addView succeeds, so a throwing addView leaves the overlay counted
        // as not showing.
        view = root
    }

    /**
     * Full-width 56dp-tall button slot. Only the top margin varies between calls.
     */
    private fun showBtnParams(topDp: Float) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(56f)
    ).apply { topMargin = dp(topDp) }

    private fun showMsg(text: String) {
        messageRef?.text = text
        messageRef?.visibility = View.VISIBLE
    }

    /** 1초 주기로 시도 잠금 남은 시간을 표시하고 끝나면 버튼을 복구한다. */
    private fun refreshLockCountdown(password: EditText, confirm: Button) {
        val remaining = UnlockManager.attemptLockRemainingSec(context)
        if (remaining > 0) {
            password.isEnabled = false
            confirm.isEnabled = false
            confirm.alpha = 0.4f
            showMsg("여러 번 틀렸어요. ${remaining}초 뒤에 다시 넣을 수 있어요")
            handler.postDelayed(
                { if (view != null) refreshLockCountdown(password, confirm) },
                1_000
            )
        } else {
            password.isEnabled = true
            confirm.isEnabled = true
            confirm.alpha = 1f
            // 잠금 안내가 남아 있으면 지우고, 그 외 메시지는 사용자가 읽도록 둔다.
            if (messageRef?.text?.startsWith("여러 번") == true) {
                messageRef?.visibility = View.GONE
            }
        }
    }

    fun remove() {
        // A null token removes every pending callback on this handler, which stops any running
        // countdown.
        handler.removeCallbacksAndMessages(null)
        // runCatching swallows the exception from removeView if the window is no longer attached.
        // Repeated calls do nothing further once view is null.
        view?.let { runCatching { wm.removeView(it) } }
        view = null
        // The references are dropped so later updateTarget() or showMsg() calls touch nothing.
        titleView = null; descView = null; requestBtnRef = null
        requestedMsgRef = null; messageRef = null; confirmRef = null
    }

    /**
     * Draws a faint full-circle track with a full 360° arc from 12 o'clock on top of it, so the
     * ring always looks complete.
     */
    private inner class TimeRingView(ctx: Context) : View(ctx) {
        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = Color.parseColor("#24FFFFFF")
        }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = Color.parseColor("#8FB4EE"); strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            // Sizes use width for both axes, which assumes a square view, as the 132dp square
            // layout params give. At 264 px wide the stroke is 15.84 px and the inset is 7.92 px,
            // which keeps the stroke inside the bounds.
            val strokeWidth = width * 0.06f
            track.strokeWidth = strokeWidth
            ring.strokeWidth = strokeWidth
            val inset = strokeWidth / 2f
            val oval = android.graphics.RectF(inset, inset, width - inset, width - inset)
            canvas.drawCircle(width / 2f, width / 2f, (width - strokeWidth) / 2f, track)
            canvas.drawArc(oval, -90f, 360f, false, ring)
        }

    }
}
