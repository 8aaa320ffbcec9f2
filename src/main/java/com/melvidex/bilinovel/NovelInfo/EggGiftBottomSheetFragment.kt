/*
 * A bottom sheet that shows the user's egg stock and points, lets them exchange points for eggs,
 * and lets them throw eggs at one novel, with a confirmation dialog before each action. Every
 * network call goes through request, which sets busy, runs the call in the view's lifecycle scope,
 * checks the reply and stores the returned balance. render then redraws every widget from balance,
 * busy, status and the login state. Both confirm and request refuse to start while busy, so only
 * one call runs at a time. The novel's egg total is passed to the parent under the result key
 * "eggGift".
 */
package com.melvidex.bilinovel.NovelInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.EggGiftApiService
import com.melvidex.bilinovel.http.Service.EggGiftBalance
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.StateSafeBottomSheetDialogFragment
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 投掷鸡蛋底部弹窗。
 *
 * 页面只做展示、输入和按钮状态；余额读取、积分兑换、鸡蛋投掷统一由 EggGiftApiService 完成。
 */
class EggGiftBottomSheetFragment : StateSafeBottomSheetDialogFragment() {

    /**
     * Built lazily, so the service is only created when the first request runs.
     */
    private val api by lazy { EggGiftApiService.create() }
    /**
     * Last balance that passed validation; null when logged out or after any failed call, which
     * disables every action in render.
     */
    private var balance: EggGiftBalance? = null
    /**
     * True while a request coroutine runs; blocks new requests and new confirmations.
     */
    private var busy = false
    /**
     * Text for the tappable status line; null hides it, and each new request clears it.
     */
    private var status: String? = null
    /**
     * True while a confirmation dialog is open, so a double tap cannot open a second dialog.
     */
    private var confirming = false

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        FrostedSheetDialog(requireContext(), theme)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_egg_gift, container, false)

    /**
     * Reloads on every resume, so stock and points are refreshed whenever the sheet returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        loadBalance()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        // 弹窗高度固定为屏幕高度的 85%，并直接展开。
        val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        sheet?.let {
            val params = it.layoutParams
            // For example, a 2000 px tall screen gives a 1700 px sheet.
            params.height = (resources.displayMetrics.heightPixels * 0.85f).toInt()
            it.layoutParams = params
        }
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed set, dragging down hides the sheet instead of stopping at a peek
        // height.
        dialog.behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.eggGiftBookName).text = arguments?.getString(ARG_ARTICLE_NAME).orEmpty()
        view.findViewById<View>(R.id.eggGiftClose).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.eggGiftLogin).setOnClickListener { TokenUtils.checkTokenAndPrompt(requireContext()) }

        val send = view.findViewById<EditText>(R.id.eggGiftSendCount)
        view.findViewById<View>(R.id.eggGiftMinus).setOnClickListener {
            // Text that is not a number counts as 1 here and as 0 for plus, and both results are
            // clamped to 1..100: "5" becomes 4, "1" stays 1, and "100" plus one stays 100.
            send.setText(((send.text.toString().toIntOrNull() ?: 1) - 1).coerceIn(1, 100).toString())
        }
        view.findViewById<View>(R.id.eggGiftPlus).setOnClickListener {
            send.setText(((send.text.toString().toIntOrNull() ?: 0) + 1).coerceIn(1, 100).toString())
        }
        // 输入数量变化时重新计算按钮状态。
        send.doAfterTextChanged { render() }
        // The exchange quantity drives the cost text and the exchange button, so it also triggers
        // a redraw.
        view.findViewById<TextView>(R.id.eggGiftExchangeCount).doAfterTextChanged { render() }
        view.findViewById<View>(R.id.eggGiftExchangeToggle).setOnClickListener {
            view.findViewById<View>(R.id.eggGiftExchangePanel).apply {
                visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        // The status line doubles as a retry button after a failure.
        view.findViewById<View>(R.id.eggGiftStatus).setOnClickListener { loadBalance() }
        view.findViewById<View>(R.id.eggGiftExchangeConfirm).setOnClickListener { confirmExchange() }
        view.findViewById<View>(R.id.eggGiftSend).setOnClickListener { confirmSend() }
        render()
    }

    /**
     * Checks the rules again against the stored balance. The lambda captures this quantity, so
     * edits made after the dialog opens do not change what is sent.
     */
    private fun confirmExchange() {
        val current = balance ?: return
        val quantity = amount(R.id.eggGiftExchangeCount)
        if (EggGiftRules.canExchange(quantity, current.eggUnitPrice, current.score)) {
            confirm(
                title = "确认兑换",
                message = "使用 ${EggGiftRules.cost(quantity, current.eggUnitPrice)} 积分兑换 $quantity 个鸡蛋？"
            ) { request("兑换成功") { api.exchange(quantity!!) } }
        }
    }

    private fun confirmSend() {
        val current = balance ?: return
        val quantity = amount(R.id.eggGiftSendCount)
        if (EggGiftRules.canSend(quantity, current.eggStock)) {
            // The name is only used in the message; the request itself sends the integer id from
            // the arguments.
            val novel = arguments?.getString(ARG_ARTICLE_NAME)
            confirm(
                title = "确认投掷",
                message = "向《${novel.orEmpty()}》投掷 $quantity 个鸡蛋？本次只扣库存，不再扣积分。"
            ) { request("投掷成功") { api.send(requireArguments().getInt(ARG_ID), quantity!!) } }
        }
    }

    /**
     * Null when the view is gone or the field is empty or not an integer.
     */
    private fun amount(id: Int): Int? =
        view?.findViewById<EditText>(id)?.text?.toString()?.toIntOrNull()

    /**
     * The positive button checks busy again, because a request such as a resume reload can start
     * while the dialog is open. The dismiss listener clears confirming whichever way the dialog
     * closes.
     */
    private fun confirm(title: String, message: String, action: () -> Unit) {
        if (busy || confirming) return
        confirming = true
        LanguageMaterialDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ -> if (!busy) action() }
            .setOnDismissListener { confirming = false }
            .show()
    }

    private fun loadBalance() {
        if (view == null || busy) return
        // When logged out, no network call is made; balance is cleared and a login prompt goes
        // into status.
        if (!TokenUtils.isLogin(requireContext())) {
            balance = null
            status = "登录后可查看库存、兑换和投掷鸡蛋"
            render()
            return
        }
        request { api.balance() }
    }

    /**
     * successMessage is null for a plain balance load, so no toast is shown. Exchange and send
     * also reply with a full balance, so every success refreshes the display.
     */
    private fun request(successMessage: String? = null, call: suspend () -> Response<BaseResponse<EggGiftBalance>>) {
        if (busy || view == null) return
        busy = true
        status = null
        // Redraws right away to show the progress bar and disable the controls before the call
        // starts.
        render()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = call()
                val body = response.body()
                // Login state is cleared before the success check, so an expired token is dropped
                // even when the call fails.
                if (TokenUtils.shouldClearLoginState(body?.code)) TokenUtils.clearLoginState(requireContext())
                if (!response.isSuccessful || body?.code != 200) {
                    val message = body?.message.orEmpty().ifBlank { "鸡蛋服务暂不可用，请稍后重试" }
                    // Failures are thrown as IOException so one catch block sets the status text.
                    throw IOException(message)
                }
                val data = body.data ?: throw IOException("库存加载失败，请重试")
                // A positive unit price also keeps the division in render from dividing by zero.
                if (data.eggUnitPrice <= 0 || data.score < 0 || data.eggStock < 0) {
                    throw IOException("鸡蛋服务数据异常，请重试")
                }
                balance = data
                // With no stock left, the exchange panel opens so the user can buy eggs first.
                if (data.eggStock == 0) view?.findViewById<View>(R.id.eggGiftExchangePanel)?.visibility = View.VISIBLE
                // 把作品的鸡蛋总数回传给父级页面。
                data.novelAllEgg?.let { parentFragmentManager.setFragmentResult("eggGift", Bundle().apply { putInt("total", it.toInt()) }) }
                successMessage?.let {
                    val success = if (body.message.isBlank()) it else body.message
                    ToastUtils.showToast(requireContext(), success)
                }
            } catch (e: CancellationException) {
                // Cancellation, such as when the view is destroyed, is rethrown so the coroutine
                // ends instead of showing an error.
                throw e
            } catch (e: Exception) {
                // A failure clears the balance, so all actions stay disabled until a tap on the
                // status line reloads it.
                balance = null
                status = "${e.message ?: "加载失败"}，点击刷新库存"
            } finally {
                // Runs on every outcome; if the view is already gone, render returns at once.
                busy = false
                render()
            }
        }
    }

    private fun render() {
        val view = view ?: return
        val current = balance
        val loggedIn = TokenUtils.isLogin(requireContext())
        view.findViewById<View>(R.id.eggGiftProgress).visibility = if (busy) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.eggGiftLogin).visibility = if (loggedIn) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.eggGiftStatus).apply {
            text = status
            visibility = if (status == null) View.GONE else View.VISIBLE
            isEnabled = !busy
        }
        view.findViewById<TextView>(R.id.eggGiftStock).text = "鸡蛋库存\n${current?.eggStock ?: "—"}"
        view.findViewById<TextView>(R.id.eggGiftScore).text = "可用积分\n${current?.score ?: "—"}"
        val quantity = amount(R.id.eggGiftSendCount)
        val exchangeQuantity = amount(R.id.eggGiftExchangeCount)
        // Inputs and actions are usable only with a valid balance, no call running, and a
        // logged-in user.
        val ready = current != null && !busy && loggedIn
        listOf(R.id.eggGiftSendCount, R.id.eggGiftExchangeCount, R.id.eggGiftExchangeToggle)
            .forEach { view.findViewById<View>(it).isEnabled = ready }
        // These bounds match the 1..100 clamp used by the minus and plus listeners.
        view.findViewById<View>(R.id.eggGiftMinus).isEnabled = ready && (quantity ?: 1) > 1
        view.findViewById<View>(R.id.eggGiftPlus).isEnabled = ready && (quantity ?: 0) < 100
        view.findViewById<TextView>(R.id.eggGiftSend).apply {
            text = if (busy) "处理中…" else "投掷 ${quantity ?: "—"} 个鸡蛋"
            isEnabled = ready && EggGiftRules.canSend(quantity, current?.eggStock ?: 0)
        }
        view.findViewById<TextView>(R.id.eggGiftQuantityHint).text = when {
            // A null quantity also fails the range check, so empty or non-numeric input shows the
            // range hint. A quantity of 8 with a stock of 5 shows the stock hint.
            quantity !in 1..100 -> "请输入 1–100 之间的数量"
            current != null && quantity!! > current.eggStock -> "库存不足，请先兑换鸡蛋"
            else -> "从库存扣除，不会重复扣除积分"
        }
        view.findViewById<TextView>(R.id.eggGiftPrice).text = current?.let {
            "每个鸡蛋 ${it.eggUnitPrice} 积分"
        } ?: "积分兑换鸡蛋"
        // The price falls back to 0 when there is no balance, but cost is only shown when a
        // balance exists.
        val cost = EggGiftRules.cost(exchangeQuantity, current?.eggUnitPrice ?: 0)
        view.findViewById<TextView>(R.id.eggGiftExchangeCost).text =
            current?.let { "消耗 ${cost ?: "—"} 积分 · 最多可兑换 ${it.score / it.eggUnitPrice} 个" } ?: "消耗积分 —"
        view.findViewById<View>(R.id.eggGiftExchangeConfirm).isEnabled =
            ready && EggGiftRules.canExchange(exchangeQuantity, current?.eggUnitPrice ?: 0, current?.score ?: 0)
    }

    companion object {
        /**
         * Bundle keys for the novel id and name that newInstance stores and the request and dialog
         * texts read.
         */
        private const val ARG_ID = "articleId"
        private const val ARG_ARTICLE_NAME = "articleName"

        fun newInstance(articleId: Int, articleName: String): EggGiftBottomSheetFragment =
            EggGiftBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ID, articleId)
                    putString(ARG_ARTICLE_NAME, articleName)
                }
            }
    }
}
