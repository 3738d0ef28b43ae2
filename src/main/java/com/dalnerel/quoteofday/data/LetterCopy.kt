/*
 * Holds a fixed welcome letter as an ordered list of typed blocks, with a plain-text rendering.
 * `androidPlain` walks `android` in order and joins each block's text with a blank line between
 * blocks. Contact strings are interpolated into body text with `COPY_TOKEN` right after each one,
 * so a renderer can match them against `copyTargets`.
 */
package com.dalnerel.quoteofday.data

/**
 * The "写给初次相遇的你" letter, as a list of [Block]s with a plain-text rendering.
 */
object LetterCopy {
    /** Marker placed after a contact in body text to show that it can be copied. */
    const val COPY_TOKEN = "[点击复制]"

    /** Contacts that [COPY_TOKEN] refers to. */
    val copyTargets = listOf("qod_support", "support@quoteofday.example")

    const val TITLE = "写给初次相遇的你"

    /**
     * `copyTargets` repeats these two values as separate literals, so editing `WECHAT` or `EMAIL`
     * alone leaves `copyTargets` unchanged.
     */
    const val WECHAT = "qod_support"
    const val EMAIL = "support@quoteofday.example"

    /**
     * Because the class is sealed, the `when` in `androidPlain` is exhaustive without an `else`
     * branch, so any new subclass must get a branch there before the code compiles.
     */
    sealed class Block {
        data class Title(val text: String) : Block()
        data class Heading(val text: String) : Block()
        data class Body(val text: String) : Block()
        data class Signoff(val text: String) : Block()
    }

    /**
     * List order is reading order. The contact paragraph renders as, for example,
     * `微信：qod_support[点击复制]`, with the token right after each value.
     */
    val android: List<Block> = listOf(
        Block.Title(TITLE),
        Block.Body("你好。在你开始使用之前，我们想先和你分享一些想法："),
        Block.Body("很高兴你能使用 Quote Of Day，这是我第一个产品，经过精心打磨的几个月，正式上线。可能你也听说过单向历明年停止更新日历的事情了，如果你也是单向历的用户，那你也一定会喜欢 Quote Of Day。如果你第一次听说，没关系，Quote Of Day 也会让你爱上单向历的仪式感。"),
        Block.Heading("第一，产品的呈现"),
        Block.Body("我们从上千本书、中外各类作家的作品中摘录这些句子，结合不同的背景、字体、排版展现在你的桌面。为了保证后续句子不会重复，我们会定期迭代文库。"),
        Block.Body("另外，Quote Of Day 最特别的是，你可以在设置中打开节日、定位，以及添加纪念日，Quote Of Day 会根据这些信息，遴选出专属于你的句子。"),
        Block.Body("我们选择使用 App 内的预览作为配置工具，你能实时看到句子在不同的主题、字体和排版下的效果，而桌面小组件作为最终的呈现是无感的。"),
        Block.Heading("第二，小组件的使用"),
        Block.Body("把它添加到你的桌面小组件上。"),
        Block.Body("不同品牌的手机（如 vivo、小米、OPPO、荣耀等）桌面组件添加路径略有差异（例如部分 vivo 机型需要在桌面双指捏合或在「应用挂件」中查找）。如果你在添加时遇到困难，可以联系 Quote Of Day 的团队微信。"),
        Block.Heading("第三，关于订阅服务与平台上架"),
        Block.Body("作为一个很小、精力有限的独立团队，面对安卓生态不同手机品牌、应用商店各异的审核门槛与接入成本，我们很难在一开始就耗费巨大的时间和精力去接齐所有的支付与账号系统。我们更希望把有限的力气，先花在文字的挑选、审读，以及组件主题的呈现上——让产品本身有价值，先对用户有意义。"),
        Block.Body("因此，我们在订阅服务上选择了最基础的激活码方式。我们深知在换机、迁移时，这种方式没有常见的无缝同步那么方便。未来如果有更多的朋友支持我们，我们一定会努力把它做得更友好。"),
        Block.Body("但请你放心：只要你保留着购买凭证，无论未来换手机还是遇到激活问题，随时联系我们微信：${WECHAT}${COPY_TOKEN}，或者写邮箱到 ${EMAIL}${COPY_TOKEN}，我们都会人工为你重新签发或迁移，绝不会让你买的权益悬空。"),
        Block.Body("未来我们也会增加更多功能，欢迎你的反馈。如果你只想要简单的体验产品，每天免费呈现的句子和宜忌，会一直免费。"),
        Block.Body("愿这方寸字句，能像一枚钉子，稳稳落在你的日常里。"),
        Block.Signoff("Quote Of Day 敬上")
    )

    /** Plain-text rendering of [android], blocks separated by blank lines. */
    fun androidPlain(): String = android.joinToString("\n\n") { block ->
        when (block) {
            is Block.Title -> block.text
            is Block.Heading -> block.text
            is Block.Body -> block.text
            is Block.Signoff -> block.text
        }
    }
}
