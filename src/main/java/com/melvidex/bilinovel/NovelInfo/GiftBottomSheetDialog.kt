package com.melvidex.bilinovel.NovelInfo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.GiftApiService
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 鲜花兑换与赠送弹窗。
 */
class GiftBottomSheetDialog(
    private val context: Context,
    private val articleId: Int,
    private val articleName: String? = null,
    private val onChanged: (() -> Unit)? = null
) {
    private val dialog = FrostedSheetDialog(context)
    private val giftApi = RetrofitClient.getInstance().create(GiftApiService::class.java)

    // ===== 数据状态 =====
    private var egold: Int = 0
    private var score: Int = 0
    private var stock: Int = 0

    /** 每朵鲜花的兑换单价，默认 10 */
    private var unitPrice: Int = 10

    /** 配置底部抽屉的拖拽与展开行为 */
    private fun configureEasyDismissBehavior() {
        val behavior = dialog.behavior
        behavior.isHideable = true
        behavior.skipCollapsed = true
        behavior.peekHeight = (context.resources.displayMetrics.heightPixels * 0.45f).toInt()
        runCatching { behavior.javaClass.getMethod("setHideFriction", Float::class.javaPrimitiveType).invoke(behavior, 0.05f) }
        runCatching { behavior.javaClass.getMethod("setSignificantVelocityThreshold", Int::class.javaPrimitiveType).invoke(behavior, 300) }
    }

    /**
     * 兑换处理：币种→鲜花。
     */
    private fun doExchange(currency: String, count: Int, tvEgold: TextView, tvScore: TextView, tvStock: TextView) {
        // The request runs on IO and every view update switches to Main, because views may only be
        // touched on the main thread. Each call launches in its own new scope. The same pattern is
        // used in doSend, loadBalance and loadNovelStat.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = giftApi.exchangeFlower(currency, count)
                withContext(Dispatchers.Main) {
                    // Success requires both code 200 and non-null data. Otherwise the server
                    // message is shown, falling back to a default when it is blank.
                    if (resp.code == 200 && resp.data != null) {
                        val flowerInc = resp.data.flowerIncrement
                        egold = resp.data.egoldBalance
                        score = resp.data.scoreBalance
                        // Stock grows by the returned increment, while egold and score take the
                        // server's balances as given. For example, stock 3 plus an increment of 5
                        // shows 8.
                        stock += flowerInc
                        tvEgold.text = "$egold"
                        tvScore.text = "$score"
                        tvStock.text = "$stock"
                        ToastUtils.showToast(context, "兑换成功！+${flowerInc}朵")
                        onChanged?.invoke()
                    } else {
                        ToastUtils.showToast(context, resp.message.ifBlank { "兑换失败" })
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // The server's error is recognised only by substrings of the exception
                    // message. The first match wins, and anything else shows the raw message.
                    val customMsg = when {
                        e.message?.contains("Token无效") == true -> "Token无效，请重新登录"
                        e.message?.contains("缺少Token") == true -> "请先登录后再使用"
                        e.message?.contains("金币余额不足") == true -> "金币余额不足，无法兑换"
                        e.message?.contains("积分余额不足") == true -> "积分余额不足，无法兑换"
                        else -> "兑换失败：${e.message}"
                    }
                    ToastUtils.showToast(context, customMsg)
                }
            }
        }
    }

    /**
     * 赠送处理：鲜花→当前小说。
     */
    private fun doSend(count: Int, tvStock: TextView, tvNovelStat: TextView) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = giftApi.sendFlower(articleId, count)
                withContext(Dispatchers.Main) {
                    if (resp.code == 200 && resp.data != null) {
                        val newStock = resp.data.stock
                        stock = newStock
                        tvStock.text = "库存 $stock 朵"
                        ToastUtils.showToast(context, "赠送成功！")
                        // The stat is reloaded after a successful send so the novel's total
                        // includes this gift.
                        loadNovelStat(tvNovelStat)
                        onChanged?.invoke()
                    } else {
                        ToastUtils.showToast(context, resp.message.ifBlank { "赠送失败" })
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    val customMsg = when {
                        e.message?.contains("Token无效") == true -> "Token无效，请重新登录"
                        e.message?.contains("缺少Token") == true -> "请先登录后再使用"
                        e.message?.contains("鲜花库存不足") == true -> "鲜花库存不足，无法赠送"
                        else -> "赠送失败：${e.message}"
                    }
                    ToastUtils.showToast(context, customMsg)
                }
            }
        }
    }

    /** 获取余额并刷新界面。 */
    private fun loadBalance(tvEgold: TextView, tvScore: TextView, tvStock: TextView, refreshCost: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = giftApi.getBalance()
                withContext(Dispatchers.Main) {
                    if (resp.code == 200 && resp.data != null) {
                        egold = resp.data.egold
                        score = resp.data.score
                        stock = resp.data.stock
                        // unitPrice must be assigned before refreshCost runs, so the cost line is
                        // recomputed with the server price instead of the default 10.
                        unitPrice = resp.data.unitPrice
                        tvEgold.text = "$egold"
                        tvScore.text = "$score"
                        tvStock.text = "$stock"
                        ToastUtils.showToast(context, "数据加载成功")
                        // 刷新成本显示，但不重置用户已输入的数量
                        refreshCost()
                    } else {
                        ToastUtils.showToast(context, resp.message.ifBlank { "加载失败" })
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    val customMsg = when {
                        e.message?.contains("Token无效") == true -> "Token无效，请重新登录"
                        e.message?.contains("缺少Token") == true -> "请先登录"
                        else -> "加载失败：${e.message}"
                    }
                    ToastUtils.showToast(context, customMsg)
                }
            }
        }
    }

    /** 获取本小说累计赠送统计并刷新右侧文本。 */
    private fun loadNovelStat(tvNovelStat: TextView) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = giftApi.getNovelFlowerStat(articleId)
                withContext(Dispatchers.Main) {
                    // A failed or non-200 response leaves the stat view unchanged.
                    if (resp.code == 200 && resp.data != null) {
                        val total = resp.data.totalFlowerAmount
                        tvNovelStat.visibility = View.VISIBLE
                        tvNovelStat.text = "本书鲜花累计：$total 朵"
                    }
                }
            } catch (e: Exception) {
                // 失败不展示
            }
        }
    }

    fun show() {
        // Without a valid token the dialog is never inflated or shown.
        if (!TokenUtils.checkTokenAndPrompt(context)) return
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_gift_bottom_sheet, null)
        dialog.setContentView(view)

        // 配置底部抽屉行为
        configureEasyDismissBehavior()

        // 显示后使背景透明并展开
        dialog.setOnShowListener {
            // The window and design_bottom_sheet exist only after the dialog is shown, which is
            // why this runs in the show listener. The safe call skips the sheet if that id is not
            // found.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.background = ColorDrawable(Color.TRANSPARENT)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // ===== 视图绑定 =====
        val tvEgold = view.findViewById<TextView>(R.id.tvEgold)
        val tvScore = view.findViewById<TextView>(R.id.tvScore)
        val tvStock = view.findViewById<TextView>(R.id.tvStock)

        val rgCurrency = view.findViewById<RadioGroup>(R.id.rgCurrency)
        val rbEgold = view.findViewById<RadioButton>(R.id.rbEgold)
        val etExchangeCount = view.findViewById<EditText>(R.id.etExchangeCount)
        val tvExchangeCost = view.findViewById<TextView>(R.id.tvExchangeCost)
        val btnExchange = view.findViewById<Button>(R.id.btnExchange)

        val tvNovelName = view.findViewById<TextView>(R.id.tvNovelName)
        val etSendCount = view.findViewById<EditText>(R.id.etSendCount)
        val btnSend = view.findViewById<Button>(R.id.btnSend)
        val tvNovelStat = view.findViewById<TextView>(R.id.tvNovelStat)

        // 赠送对象文本：有书名传入则显示，否则默认“本书”
        tvNovelName.text = if (articleName.isNullOrBlank()) "本书" else "《${articleName}》"

        // ===== 更新兑换所需金币显示 =====
        val updateExchangeCost: () -> Unit = {
            val count = etExchangeCount.text.toString().toIntOrNull() ?: 0
            val totalEgold = count * unitPrice
            tvExchangeCost.text = "= ${totalEgold}"
        }
        etExchangeCount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateExchangeCost()
            }
        })

        // 首次绘制
        updateExchangeCost()

        // 初次加载
        loadBalance(tvEgold, tvScore, tvStock, updateExchangeCost)
        // A non-positive articleId means no novel is attached. The stat stays hidden here, and
        // sending is refused in the send handler.
        if (articleId > 0) {
            loadNovelStat(tvNovelStat)
        }

        btnExchange.setOnClickListener {
            val count = etExchangeCount.text.toString().toIntOrNull() ?: 0
            if (count <= 0) {
                ToastUtils.showToast(context, "请输入兑换朵数")
                return@setOnClickListener
            }
            // Any state other than the egold button being checked sends "score".
            val currency = if (rbEgold.isChecked) "egold" else "score"
            doExchange(currency, count, tvEgold, tvScore, tvStock)
        }

        btnSend.setOnClickListener {
            if (articleId <= 0) {
                ToastUtils.showToast(context, "未指定小说，无法赠送")
                return@setOnClickListener
            }
            val count = etSendCount.text.toString().toIntOrNull() ?: 0
            if (count <= 0) {
                ToastUtils.showToast(context, "请输入赠送朵数")
                return@setOnClickListener
            }
            // This checks against the locally cached stock, which stays 0 until loadBalance
            // succeeds. Any send tried before then is rejected here without calling the server.
            if (count > stock) {
                ToastUtils.showToast(context, "鲜花库存不足，当前 $stock")
                return@setOnClickListener
            }
            doSend(count, tvStock, tvNovelStat)
        }

        dialog.show()
    }
}
